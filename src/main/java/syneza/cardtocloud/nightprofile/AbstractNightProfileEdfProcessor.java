/*
 * Reads night profile signals from an EDF file and reduces each one to a single value per group of
 * samples. A subclass sets currentEdf (for example from openEdfFile) and must call
 * nightProfileCrcValidated before reading any signal, because that call creates the checker whose
 * per-record CRC results getAllValuesForSignal consults. getNightProfileSignalValues then combines
 * the start time, its offset in minutes from the session date, the downsampled series and the full
 * scaled series. Signals are found by header label or by list position, depending on edfReadMode,
 * and only label mode validates headers and body.
 */
package syneza.cardtocloud.nightprofile;

import com.dorvedor.java.edf.EDFFile;
import com.dorvedor.java.edf.EDFPosition;
import com.dorvedor.java.edf.datarecord.EDFNumericalDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;
import com.dorvedor.java.edf.signals.EDFNumericSignal;
import com.dorvedor.java.edf.signals.EDFSignal;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.EcoUtils;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Setter;

public abstract class AbstractNightProfileEdfProcessor {
    /**
     * All header and record reads go through this file; only classes in the package can set it,
     * and it must be set before any method that reads the header.
     */
    @Setter(AccessLevel.PACKAGE)
    protected EDFFile currentEdf;
    protected final EdfReadMode edfReadMode;
    /**
     * Null until nightProfileCrcValidated builds it for the current file; getAllValuesForSignal
     * dereferences it whenever the signal resolves.
     */
    protected NightProfileValidationChecker nightProfileValidationChecker;
    public enum EdfReadMode {
        BY_POSITION, BY_LABEL
    }

    public enum SignalDownsamplingMethod {
        MIN, AVERAGE
    }

    public AbstractNightProfileEdfProcessor(EdfReadMode edfReadMode) {
        this.edfReadMode = edfReadMode;
    }

    public abstract void parse() throws PrivilegedActionException, IOException, EDFComplianceException, EDFParseException;

    /**
     * Reads the full series first and then downsamples it, so the signal's total sample count must
     * be a multiple of samplesPerMin. The offset is the minutes between the session date derived
     * from the EDF start and the start itself.
     */
    protected NightProfileSignalData getNightProfileSignalValues(EdfSignalInterface signal, int samplesPerMin, float invalidSignalValue) throws
            EDFComplianceException,
            IOException,
            EDFParseException {
        final Calendar edfStartDate = EcoUtils.edfStartDateToCalendar(currentEdf.getHeader().getStartDate());
        final Calendar sessionDate = EcoUtils.edfStartDateToSessionDate(edfStartDate);
        final float[] detailedData = getAllValuesForSignal(signal, invalidSignalValue);
        return new NightProfileSignalData(edfStartDate, EcoUtils.differenceInMinutes(sessionDate, edfStartDate),
                downsampleSignalValues(signal, detailedData, samplesPerMin, invalidSignalValue), detailedData);
    }

    protected float[] getAllValuesForSignal(EdfSignalInterface flowGenEdfSignal, float invalidSignalValue)
            throws IOException, EDFParseException, EDFComplianceException {
        // A null entry marks a sample from a record that failed its CRC check; toPrimitiveArray
        // turns it into invalidSignalValue.
        List<Float> result = new ArrayList<>();
        EDFNumericSignal edfSignal = toEdfSignal(flowGenEdfSignal);
        // When toEdfSignal finds no signal it returns null, and the result is an empty array
        // rather than an exception.
        if(edfSignal != null) {
            Map<Long, Boolean> crcValidationResults = nightProfileValidationChecker.getCrcValidationResults();
            for (EDFPosition pos : currentEdf) {
                // A record with no CRC entry counts as valid; only a stored false marks it bad.
                boolean crcValidationSuccessful = true;
                long filePosition = pos.getFilePosition();
                if(crcValidationResults.containsKey(filePosition)) {
                    crcValidationSuccessful = crcValidationResults.get(filePosition);
                }

                // A bad record is still read so that later samples keep their positions in time;
                // each of its values becomes null.
                EDFNumericalDataRecord dataRecord = currentEdf.read(edfSignal, pos);
                for (float v : dataRecord.getValues()) {
                    if(!crcValidationSuccessful) {
                        result.add(null);
                    } else {
                        // Scales the stored value; for example, 12 with a scale factor of 0.5
                        // gives 6.0.
                        result.add(v * flowGenEdfSignal.getScaleFactor());
                    }
                }
            }
        }

        return toPrimitiveArray(result, invalidSignalValue);
    }
    protected float[] downsampleSignalValues(EdfSignalInterface signal, float[] detailedData, int samplesPerMin, float invalidSignalValue) {
        EDFNumericSignal edfSignal = toEdfSignal(signal);
        // For example, 1440 samples at 2 per minute give 720 outputs, while 1441 samples throw.
        if (detailedData.length % samplesPerMin != 0) {
            throw new RuntimeException(String.format("Expected number of data samples for signal='%s' to be divisible by %d, but actual total samples is %d", edfSignal.getLabel(),
                samplesPerMin, detailedData.length));
        }
        float[] downsampled = new float[detailedData.length / samplesPerMin];

        // Formats with US symbols so that the '.' separator always parses back through
        // Float.valueOf; at most three decimals are kept, so 12.34567 becomes 12.346.
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        int downsampledIndex = 0;
        for (int detailedDataIndex = 0; detailedDataIndex < detailedData.length; detailedDataIndex += samplesPerMin) {
            try {
                // The valid range is the header's physical min and max times the scale factor.
                // Samples replaced by invalidSignalValue are excluded only if that value falls
                // outside the range. Any method other than MIN averages.
                switch (signal.getDownSamplingMethod()) {
                case MIN:
                    downsampled[downsampledIndex] =
                            getMinimum(detailedData, detailedDataIndex, samplesPerMin,
                                    getPhysicalMin(edfSignal) * signal.getScaleFactor(), getPhysicalMax(edfSignal) * signal.getScaleFactor());
                    break;
                case AVERAGE:
                default:
                    downsampled[downsampledIndex] =
                            getAverage(detailedData, detailedDataIndex, samplesPerMin,
                                    getPhysicalMin(edfSignal) * signal.getScaleFactor(), getPhysicalMax(edfSignal) * signal.getScaleFactor());
                    break;
                }
            } catch (AllDataIsOutOfRangeException e) {
                // got all invalid values for this minute-interval, use value that indicates a gap
                downsampled[downsampledIndex] = invalidSignalValue;
            }

            // Runs after the catch too, so the gap value is rounded the same way as real results.
            downsampled[downsampledIndex] = Float.valueOf(df.format(downsampled[downsampledIndex]));

            downsampledIndex++;
        }

        return downsampled;
    }

    /**
     * Uses two passes: the first stops at the first in-range value and the second looks after it
     * for smaller in-range values. For example, [-5, 3, 1, 7] with range 0..10 skips -5, starts at
     * 3 and ends at 1. If nothing is in range, the second loop never runs and the method throws.
     */
    protected static float getMinimum(float[] data, int from, int count, float minValueInclusive, float maxValueInclusive) {
        float minimum = 0;
        boolean foundFirstValidMinimumValue = false;

        // loop to find first valid minimum value, but keep track of last position, so loop below can re-use it
        int i;
        for (i = 0; i < count; i++) {
            float value = data[from + i];
            if (value >= minValueInclusive && value <= maxValueInclusive) {
                minimum = value;
                foundFirstValidMinimumValue = true;
                break;
            }
        }

        // Now that the first valid minimum value has been found, loop to find lower values that are still in bounds
        for (int j = i + 1; j < count; j++) {
            float value = data[from + j];
            if (value >= minValueInclusive && value <= maxValueInclusive && value < minimum) {
                minimum = value;
            }
        }

        if (!foundFirstValidMinimumValue) {
            throw new AllDataIsOutOfRangeException(String.format("No values were found in the array to find a minimum value; from=%d, count=%d, " + "minValueInclusive=%f, maxValueInclusive=%f", from, count, minValueInclusive, maxValueInclusive));
        }

        return minimum;
    }

    /**
     * Averages only in-range values, summing in a double. For example, [2, 4, 99] with range 0..10
     * gives 3.0. With no value in range it throws instead of dividing by zero.
     */
    protected static float getAverage(float[] data, int from, int count, float minValueInclusive, float maxValueInclusive) {
        double sum = 0;
        int sampleCount = 0;
        for (int i = 0; i < count; i++) {
            float value = data[from + i];
            if (value < minValueInclusive || value > maxValueInclusive) {
                // outside of boundaries, ignore and keep finding valid samples to average together
                continue;
            }

            ++sampleCount;
            sum += value;
        }

        if (sampleCount == 0) {
            throw new AllDataIsOutOfRangeException(String.format(
                "No values were found in the array to create an average with; from=%d, count=%d, minValueInclusive=%f, maxValueInclusive=%f, sampleCount=%d",
                from, count, minValueInclusive, maxValueInclusive, sampleCount));
        }

        return (float) (sum / sampleCount);
    }

    /**
     * In label mode the header lookup decides the result. In position mode an order outside the
     * signal list returns null. Either way the result is cast to a numeric signal.
     */
    protected EDFNumericSignal toEdfSignal(EdfSignalInterface signal) {
        switch (edfReadMode) {
        case BY_LABEL:
            return (EDFNumericSignal) currentEdf.getHeader().getSignal(signal.getEdfLabel());
        case BY_POSITION:
        default:
            EDFSignal<?>[] signals = currentEdf.getHeader().getSignals();
            if (0 <= signal.getOrder() && signal.getOrder() < signals.length) {
                return (EDFNumericSignal) signals[signal.getOrder()];
            }

            return null;
        }
    }

    /**
     * The physical bounds are stored as header text; a non-numeric value throws
     * NumberFormatException.
     */
    private float getPhysicalMax(EDFNumericSignal signal) {
        return Float.parseFloat(signal.getProperty(EDFHeaderProperties.PHYSICAL_MAX));
    }


    private float getPhysicalMin(EDFNumericSignal signal) {
        return Float.parseFloat(signal.getProperty(EDFHeaderProperties.PHYSICAL_MIN));
    }

    /**
     * Keeps the list order and replaces each null; for example, [1.0, null] with replacement -1
     * gives [1.0, -1.0].
     */
    protected float[] toPrimitiveArray(List<Float> values, float nullReplacement) {
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            Float value = values.get(i);
            result[i] = value == null ? nullReplacement : value;
        }
        return result;
    }

    /**
     * Parse and I/O failures while opening reach the caller wrapped in PrivilegedActionException.
     */
    protected EDFFile openEdfFile(File edf) throws PrivilegedActionException {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<EDFFile>() {
            @Override
            public EDFFile run() throws EDFParseException, IOException {
                return new EDFFile(edf);
            }
        });
    }

    /**
     * Position mode skips both header and body validation.
     */
    protected boolean validateEdfContents() {
        return edfReadMode == EdfReadMode.BY_LABEL;
    }

    /**
     * Always replaces the checker so its CRC results belong to currentEdf. Returns false only when
     * header validation fails; nothing thrown by validateBody is caught here.
     */
    protected boolean nightProfileCrcValidated() throws IOException, PrivilegedActionException, EDFComplianceException, EDFParseException {
        nightProfileValidationChecker = new NightProfileValidationChecker(currentEdf);

        if (validateEdfContents()) {
            try {
                nightProfileValidationChecker.validateHeaders();
            } catch (NightProfileValidationException e) {
                AppletLog.log(String.format("nightProfileCrcValidated() - Header validation failed for %s file: %s", this.getClass().getSimpleName(),
                    currentEdf.getFile().getCanonicalPath()), e);
                return false;
            }

            nightProfileValidationChecker.validateBody();
        }

        return true;
    }

    /**
     * This interface contains all of the information needed to read and process a specific signal in a card's EDF file.
     */
    public interface EdfSignalInterface {
        /**
         * Returns the signal's label string from the EDF header.
         */
        String getEdfLabel();

        /**
         * Returns the position in the signal list that this signal resides in.
         */
        int getOrder();

        /**
         * Returns the scale factor that the detailed data should be multiplied by. Optional, can return {@code 1.0f}.
         */
        float getScaleFactor();

        /**
         * Returns the preferred method for how this {@link syneza.cardtocloud.nightprofile.AbstractNightProfileEdfProcessor.EdfSignalInterface} should downsample or "minutize" the
         * signal values.
         */
        SignalDownsamplingMethod getDownSamplingMethod();
    }
}
