/*
 * Reads SpO2 from SAD EDF files, always locating signals by label, and keeps two per-file
 * downsampled series built from the same "SpO2.1s" samples: an average and a minimum. parse()
 * calls parseSadFile for each file, sharing the inherited currentEdf field in the same way as the
 * PLD processor. With a null or empty file list, parse() does nothing and both getters return
 * empty lists.
 */
package syneza.cardtocloud.nightprofile;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.Utils;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

public class NightProfileSadProcessor extends AbstractNightProfileEdfProcessor {

    private List<File> sadFiles;
    /**
     * 60 samples per minute is one sample per second, matching the ".1s" label.
     */
    public static final int NUMBER_SAMPLES_PER_MINUTE = 60;
    public static final float INVALID_OXY_SAT_SIGNAL_VALUE = -1;

    public enum FlowGenSadSignal implements EdfSignalInterface {
        OXY_SATURATION("SAO", "SpO2.1s", 1, 1F, SignalDownsamplingMethod.AVERAGE),
        /**
         * Both constants have the same label and order, so they read the same raw samples and
         * differ only in how each minute is reduced: AVERAGE or MIN.
         */
        OXY_SATURATION_MIN("SMO", "SpO2.1s", 1, 1F, SignalDownsamplingMethod.MIN);

        @Getter private final String shortName;
        @Getter private final String edfLabel;
        @Getter private final int order;
        @Getter private final float scaleFactor;
        @Getter private final SignalDownsamplingMethod downSamplingMethod;

        @ConstructorProperties({"shortName", "edfLabel", "order", "scaleFactor", "downSamplingMethod"})
        FlowGenSadSignal(String shortName, String edfLabel, int order, float scaleFactor,
                SignalDownsamplingMethod downSamplingMethod) {
            this.shortName = shortName;
            this.edfLabel = edfLabel;
            this.order = order;
            this.scaleFactor = scaleFactor;
            this.downSamplingMethod = downSamplingMethod;
        }
    }

    public NightProfileSadProcessor(List<File> sadFiles) {
        // The mode is fixed here, whatever mode the caller passed for the PLD files.
        super(EdfReadMode.BY_LABEL);
        this.sadFiles = sadFiles;
    }

    public NightProfileSadProcessor(File sadFile) {
        this(Arrays.asList(sadFile));
    }

    /**
     * Although declared after the constructors, this field is initialised before either
     * constructor body runs, so parse() always finds both keys.
     */
    private Map<FlowGenSadSignal, List<NightProfileSignalData>> downsampledData =
        new HashMap<FlowGenSadSignal, List<NightProfileSignalData>>() {{
            put(FlowGenSadSignal.OXY_SATURATION, new ArrayList<>());
            put(FlowGenSadSignal.OXY_SATURATION_MIN, new ArrayList<>());
        }};

    @Override
    public void parse() {
        // A null list arrives from NightProfileProcessor when no SAD file was given.
        if (sadFiles == null || sadFiles.isEmpty()) {
            return;
        }
        for (File sadFile : sadFiles) {
            parseSadFile(sadFile);
        }
    }

    public List<NightProfileSignalData> getOxySaturationDownsampledData() {
        return getDownsampledData(FlowGenSadSignal.OXY_SATURATION);
    }

    public List<NightProfileSignalData> getOxySaturationMinDownsampledData() {
        return getDownsampledData(FlowGenSadSignal.OXY_SATURATION_MIN);
    }

    private List<NightProfileSignalData> getDownsampledData(FlowGenSadSignal signal) {
        List<NightProfileSignalData> data = downsampledData.get(signal);
        // Both enum constants are keys, so the empty-list branch is reached only for a signal
        // missing from the map.
        return data != null ? Collections.unmodifiableList(data) : new ArrayList<>();
    }

    private void parseSadFile(File sadFile) {
        try {
            currentEdf = openEdfFile(sadFile);
            if (!nightProfileCrcValidated()) {
                return;
            }

            // The minute average downsampling will only work if there is at least 1
            // signal recording!
            if (currentEdf.getNbDataRecordPerSignal() <= 0) {
                return;
            }

            // Each accepted file adds one entry to the average list and one to the minimum list.
            for (FlowGenSadSignal signal : downsampledData.keySet()) {
                downsampledData.get(signal).add(
                    getNightProfileSignalValues(signal, NUMBER_SAMPLES_PER_MINUTE, INVALID_OXY_SAT_SIGNAL_VALUE));
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the remaining SAD files are still parsed.
            AppletLog.logAlways("Exception opening/validating/parsing sadFile: " + sadFile.getName(), e);
        } finally {
            // This runs on the early returns as well, so each opened file is closed.
            Utils.gracefulClose(currentEdf);
        }
    }

}
