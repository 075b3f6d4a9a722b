/*
 * Builds one NightProfileData from the PLD, SAD and EVE processors. parse() runs the PLD processor
 * first and returns null unless both its leak list and its therapy-pressure list have entries.
 * Only then are the SAD and EVE files parsed. Extra breathing and SpO2-minimum series are added
 * only when mid equals 40.
 */
package syneza.cardtocloud.nightprofile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class NightProfileProcessor {

    private NightProfilePldProcessor pldProcessor;
    private NightProfileEveProcessor eveProcessor;
    private NightProfileSadProcessor sadProcessor;
    /**
     * This is the only mid value that adds the extra series in parse().
     */
    private static final int LUMIS_MID = 40;
    private Integer mid;

    public NightProfileProcessor(List<File> pldEdfFiles, List<File> eveEdfFiles, List<File> sadEdfFiles,
            AbstractNightProfileEdfProcessor.EdfReadMode edfReadMode, Integer mid) {
        pldProcessor = new NightProfilePldProcessor(pldEdfFiles, edfReadMode);
        eveProcessor = new NightProfileEveProcessor(eveEdfFiles);
        sadProcessor = new NightProfileSadProcessor(sadEdfFiles);
        this.mid = mid;
    }

    public NightProfileProcessor(File pldFile, File eveFile, File sadFile,
            AbstractNightProfileEdfProcessor.EdfReadMode edfReadMode, Integer mid) {
        // A null SAD file becomes a null list, which the SAD processor's parse() treats as nothing
        // to read. The PLD and EVE files are always wrapped in lists.
        this(Arrays.asList(pldFile), Arrays.asList(eveFile),
            sadFile != null ? Arrays.asList(sadFile) : null, edfReadMode, mid);
    }

    public NightProfileData parse() {
        NightProfileData result = new NightProfileData();

        pldProcessor.parse();
        // Both lists are empty when no PLD file passed the CRC and record-count checks, or when
        // every file threw.
        if (pldProcessor.getLeakDownsampledData().isEmpty() || pldProcessor.getIpapDownsampledData().isEmpty()) {
            return null;
        }
        result.setLeakData(pldProcessor.getLeakDownsampledData());
        result.setIpapData(pldProcessor.getIpapDownsampledData());
        result.setEpapData(pldProcessor.getEpapDownsampledData());

        sadProcessor.parse();
        result.setOxySaturationData(sadProcessor.getOxySaturationDownsampledData());

        eveProcessor.parse();
        result.setRespiratoryEvents(eveProcessor.getRespiratoryEvents());

        // The null check must come first, because the == comparison unboxes mid and would throw on
        // null.
        if (mid != null && mid == LUMIS_MID) {
            result.setRespRateData(pldProcessor.getRespRateDownsampledData());
            result.setTidalVolumeData(pldProcessor.getTidalVolumeDownsampledData());
            result.setSpontTriggerData(pldProcessor.getSpontaneousTriggerDownsampledData());
            result.setSpontCycleData(pldProcessor.getSpontaneousCycleDownsampledData());
            result.setOxySaturationMinData(sadProcessor.getOxySaturationMinDownsampledData());
            result.setMinuteVentilationData(pldProcessor.getMinuteVentilationDownsampledData());
        }

        return result;
    }

}
