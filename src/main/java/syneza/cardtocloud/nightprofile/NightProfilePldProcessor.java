/*
 * Reads one or more PLD EDF files in order and, for each file that passes the inherited CRC check
 * and has at least one data record, appends one downsampled block per tracked signal to that
 * signal's list. parse() calls parsePldFile for each file. The inherited currentEdf field carries
 * the open file from openEdfFile through nightProfileCrcValidated to getNightProfileSignalValues,
 * and is closed in the finally block. The public getters expose the accumulated lists read-only,
 * so they should be read after parse(). Only the eight signals keyed in downsampledData are
 * extracted; the other enum constants are not read by this class.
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

public class NightProfilePldProcessor extends AbstractNightProfileEdfProcessor {

    /**
     * Passed to the downsampling as raw samples per minute; 30 per minute is one sample every 2
     * seconds, matching the ".2s" labels.
     */
    public static final int NUMBER_SAMPLES_PER_MINUTE = 30;
    /**
     * This marker is shared by every PLD signal, not just leak and therapy pressure, because
     * parsePldFile passes it for each key.
     */
    public static final float INVALID_LEAK_OR_IPAP_SIGNAL_VALUE = -1;

    /**
     * Each constant carries two ways to locate the signal, an EDF label and an order. Some
     * constants have a null label, and the last two have order -1, so each of those constants has
     * only one locator set.
     */
    public enum FlowGenPldSignal implements EdfSignalInterface {
        FILT_MASK_PRESS("MKF", null, 0, 1F, SignalDownsamplingMethod.AVERAGE),
        THERAPY_PRESSURE("MKT", "Press.2s", 1, 1F, SignalDownsamplingMethod.AVERAGE),
        EPR_PRESSURE("MKE", "EprPress.2s", 2, 1F, SignalDownsamplingMethod.AVERAGE),
        /**
         * Example: a raw leak of 0.5 l/s is scaled to 0.5 × 60 = 30 l/min.
         */
        FILT_MASK_LEAK("LKF", "Leak.2s", 3, 60F, SignalDownsamplingMethod.AVERAGE), // *** MULTIPLY x 60 to convert from l/s to l/min
        HI_RES_RR("RRR", "RespRate.2s", 4, 1F, SignalDownsamplingMethod.AVERAGE),
        TIDAL_VOL_5B("ATI", "TidVol.2s", 5, 1F, SignalDownsamplingMethod.AVERAGE),
        BREATHS5_MV("MV5", "MinVent.2s", 6, 1F, SignalDownsamplingMethod.AVERAGE),
        SNORE_IDX("SNI", null, 7, 1F, SignalDownsamplingMethod.AVERAGE),
        FUZZY_FLOW_LIM("FFL", null, 8, 1F, SignalDownsamplingMethod.AVERAGE),
        ABS_ADMITTANCE("CYP", null, 9, 1F, SignalDownsamplingMethod.AVERAGE),
        ARG_ADMITTANCE("CYA", null, 10, 1F, SignalDownsamplingMethod.AVERAGE),
        REC_SPT_CL_RATIO("RCR", "CLRatio.2s", -1, 1F, SignalDownsamplingMethod.AVERAGE),
        REC_SPT_TR_RATIO("RTR", "TRRatio.2s", -1, 1F, SignalDownsamplingMethod.AVERAGE);

        @Getter private final String shortName;
        @Getter private final String edfLabel;
        @Getter private final int order;
        @Getter private final float scaleFactor;
        @Getter private final SignalDownsamplingMethod downSamplingMethod;

        @ConstructorProperties({"shortName", "edfLabel", "order", "scaleFactor", "downSamplingMethod"})
        FlowGenPldSignal(String shortName, String edfLabel, int order, float scaleFactor,
                SignalDownsamplingMethod downSamplingMethod) {
            this.shortName = shortName;
            this.edfLabel = edfLabel;
            this.order = order;
            this.scaleFactor = scaleFactor;
            this.downSamplingMethod = downSamplingMethod;
        }
    }

    private final List<File> pldFiles;
    /**
     * The keys decide which signals parsePldFile extracts. Each list gains one entry per accepted
     * file. HashMap iteration order is unspecified, but every list is filled independently, so
     * that order does not affect the results.
     */
    private Map<FlowGenPldSignal, List<NightProfileSignalData>> downsampledData =
        new HashMap<FlowGenPldSignal, List<NightProfileSignalData>>() {{
            put(FlowGenPldSignal.THERAPY_PRESSURE, new ArrayList<>());
            put(FlowGenPldSignal.EPR_PRESSURE, new ArrayList<>());
            put(FlowGenPldSignal.FILT_MASK_LEAK, new ArrayList<>());
            put(FlowGenPldSignal.HI_RES_RR, new ArrayList<>());
            put(FlowGenPldSignal.TIDAL_VOL_5B, new ArrayList<>());
            put(FlowGenPldSignal.REC_SPT_CL_RATIO, new ArrayList<>());
            put(FlowGenPldSignal.REC_SPT_TR_RATIO, new ArrayList<>());
            put(FlowGenPldSignal.BREATHS5_MV, new ArrayList<>());
        }};

    public NightProfilePldProcessor(List<File> pldFiles, EdfReadMode edfReadMode) {
        super(edfReadMode);
        this.pldFiles = pldFiles;
    }

    public NightProfilePldProcessor(File pldFile, EdfReadMode edfReadMode) {
        this(Arrays.asList(pldFile), edfReadMode);
    }

    @Override
    public void parse() {
        for (File pldFile : pldFiles) {
            parsePldFile(pldFile);
        }
    }

    public List<NightProfileSignalData> getIpapDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.THERAPY_PRESSURE);
    }

    public List<NightProfileSignalData> getEpapDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.EPR_PRESSURE);
    }

    public List<NightProfileSignalData> getLeakDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.FILT_MASK_LEAK);
    }

    public List<NightProfileSignalData> getRespRateDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.HI_RES_RR);
    }

    public List<NightProfileSignalData> getTidalVolumeDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.TIDAL_VOL_5B);
    }

    public List<NightProfileSignalData> getSpontaneousTriggerDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.REC_SPT_TR_RATIO);
    }

    public List<NightProfileSignalData> getSpontaneousCycleDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.REC_SPT_CL_RATIO);
    }

    public List<NightProfileSignalData> getMinuteVentilationDownsampledData() {
        return getDownsampledData(FlowGenPldSignal.BREATHS5_MV);
    }

    /**
     * The getters pass only keys present in the map, so get never returns null here. The returned
     * view reflects entries added by later parse calls.
     */
    private List<NightProfileSignalData> getDownsampledData(FlowGenPldSignal signal) {
        return Collections.unmodifiableList(downsampledData.get(signal));
    }

    private void parsePldFile(File pldFile) {
        try {
            // Stored in the inherited field because the CRC check and the signal extraction both
            // read the current file from it.
            currentEdf = openEdfFile(pldFile);
            // A file that fails the check adds no entry to any list.
            if (!nightProfileCrcValidated()) {
                return;
            }

            // The minute average downsampling will only work if there is at least 1
            // signal recording!
            if (currentEdf.getNbDataRecordPerSignal() <= 0) {
                return;
            }

            // If extraction throws partway through this loop, the signals already processed keep
            // their entry for this file and the rest get none.
            for (FlowGenPldSignal signal : downsampledData.keySet()) {
                downsampledData.get(signal).add(
                    getNightProfileSignalValues(signal, NUMBER_SAMPLES_PER_MINUTE, INVALID_LEAK_OR_IPAP_SIGNAL_VALUE));
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the remaining files in pldFiles are still
            // parsed.
            AppletLog.logAlways("Exception opening/validating/parsing pldFile: " + pldFile.getName(), e);
        } finally {
            // This runs on the early returns as well, so each opened file is closed.
            Utils.gracefulClose(currentEdf);
        }
    }

}
