/*
 * Locates a card volume, works out which identification file to trust, and reads card information
 * from it that selects a helper for the device family. That helper decides how the DATALOG
 * directory is listed, whether CRC files are checked and how EDF files are read. The constructor
 * groups night-profile EDF and CRC files by session date and keeps at most the 30 most recent
 * sessions. checkNightProfileEdfCrcs then flags sessions whose files fail CRC checks, and
 * parseNightProfileEdfs parses the rest. The Base64 accessors package the summary, identification
 * and settings files for upload.
 */
package syneza.cardtocloud;

import syneza.cardtocloud.edf.CrcDoesNotMatchException;
import syneza.cardtocloud.edf.EdfCrc;
import syneza.cardtocloud.nightprofile.AbstractNightProfileEdfProcessor;
import syneza.cardtocloud.nightprofile.NightProfileData;
import syneza.cardtocloud.nightprofile.NightProfileProcessor;
import syneza.cardtocloud.nightprofile.NightProfileSessionFiles;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.Getter;

import net.iharder.Base64;

public final class FlowGenCard {
    /**
     * Static and non-final, so locateFlowGenCard uses whichever locator this field holds at the
     * moment of the call.
     */
    protected static CardVolumeLocator cardVolumeLocator = new CardVolumeLocator();

    public static final String IDENTIFICATION_TGT = "Identification.tgt";
    public static final String IDENTIFICATION_JSON = "Identification.json";
    public static final String ID_CRC_NAME = "Identification.crc";

    public static final String SUMMARY_DATA_FILE_NAME = "STR.edf";
    public static final String SUMMARY_DATA_CRC_NAME = "STR.crc";
    public static final String SUMMARY_ASTRAL_DATA_FILE_NAME = "STR1.edf";
    public static final String SUMMARY_ASTRAL_DATA_CRC_NAME = "STR1.crc";

    static final String SETTINGS_DATA_FILE_NAME = "SETTINGS/CurrentSettings.json";
    static final String SETTINGS_DATA_CRC_NAME = "SETTINGS/CurrentSettings.crc";

    private static final String DATALOG_DIR = "DATALOG";
    /**
     * Compared with cardInformation.metaDataId: this value selects the S9 helper and makes the
     * summary CRC file required and uploaded.
     */
    private static final int S9_MID = 26;
    /**
     * Compared with cardInformation.metaDataId: only this value makes the two settings files
     * required and uploaded by getCurrentSettings.
     */
    private static final int PACIFIC_MID = 46;
    /**
     * Cap applied by getMostRecentNightProfileSessions; with 35 sessions, only the 30 latest
     * session dates survive.
     */
    private static final int MAX_NIGHT_PROFILE_SESSIONS = 30;

    private final File volume;
    private final File idFile;
    private final File idFileCrc;
    private final File summaryDataFile;
    private final File summaryDataFileCrc;
    private final File dataLogDir;
    private final CardFileReader cardFileReader = new CardFileReader();
    /**
     * Chosen once in the constructor, with a fallback to the S9 helper when the card information
     * cannot be read.
     */
    private FlowGenCardHelper helper;
    private File settingsDataFile;
    private File settingsDataFileCrc;
    private @Getter CardInformation cardInformation;
    /**
     * Keyed by session dates taken from PLD file names; a HashMap, so iteration order is not
     * chronological. Stays null when the constructor returns early.
     */
    private @Getter Map<Calendar, NightProfileSessionFiles> npFilesBySession;

    public FlowGenCard(File volumeName) {
        volume = volumeName;
        // Decided first because idFile depends on it; this already lists the volume and reads the
        // identification CRC and JSON files.
        String identificationFile = getIdentificationFile();
        idFile = new File(volume, identificationFile);
        idFileCrc = new File(volume, ID_CRC_NAME);
        summaryDataFile = new File(volume, SUMMARY_DATA_FILE_NAME);
        summaryDataFileCrc = new File(volume, SUMMARY_DATA_CRC_NAME);
        // Unlike the other paths, this one is built from the absolute path of the volume.
        dataLogDir = new File(getPath(), DATALOG_DIR);
        settingsDataFile = new File (volume, SETTINGS_DATA_FILE_NAME);
        settingsDataFileCrc = new File (volume, SETTINGS_DATA_CRC_NAME);
        try {
            // Parsing can throw for unreadable or unknown identification data, and the catch below
            // then leaves cardInformation null.
            cardInformation = readCardInformation(identificationFile, idFile, summaryDataFile);
            if(cardInformation.metaDataId == S9_MID) {
                helper = new FlowGenCardS9Helper();
            } else {
                helper = new FlowGenCardS10Helper();
            }
        } catch (Exception e){
            helper = new FlowGenCardS9Helper();
            return;
        }
        // Needs helper, which both paths above set, and must run before containsNightProfileData,
        // which walks the map this fills.
        initListOfNightProfileFiles();
        cardInformation.nightProfileEnabled = containsNightProfileData();
    }

    /**
     * Chooses the JSON identification file only when one exists and its checksum equals the value
     * stored at the start of Identification.crc; in every other case the TGT file is used. Names
     * are matched with contains, so any name that includes either string counts, and when several
     * match, the last one listed wins.
     */
    private String getIdentificationFile() {
        File idJson = null;
        long idCrcValue = 0;
        try {
            File[] files = cardFileReader.listFilesInDir(volume);
            for (File file : files) {
                if (file.getName().contains(ID_CRC_NAME)) {
                    idCrcValue = EdfCrc.getExpectedCrcByteArrayAsLong(cardFileReader.read(file), 0);
                } else  if (file.getName().contains(IDENTIFICATION_JSON)){
                    idJson = file;
                }
            }
            if (idJson == null || idCrcValue != EdfCrc.getCheckSum(cardFileReader.read(idJson))) {
                return IDENTIFICATION_TGT;
            } else {
                return IDENTIFICATION_JSON;
            }
        } catch (PrivilegedActionException e) {
            // Read failures surface as unchecked exceptions, which the constructor does not catch
            // because this call comes before its try block.
            throw new RuntimeException(e);
        }
    }

    private CardInformation readCardInformation(String identificationFile, File metaFile, File summaryFile) throws PrivilegedActionException, InvalidMidVidException {
        // The name returned by getIdentificationFile picks the parser, and both parsers also
        // receive the summary file.
        return identificationFile.equals(IDENTIFICATION_TGT) ? new IdentificationFileTgt(metaFile, summaryFile) :
                new IdentificationFileJson(metaFile, summaryFile);
    }

    /**
     * Lists DATALOG through the helper, splits the files by name suffix and groups each kind by
     * session date.
     */
    private void initListOfNightProfileFiles() {
        try {
            File[] allFilesArray = helper.listFiles(cardFileReader, dataLogDir);

            // A null listing is treated as an empty directory, which gives an empty session map.
            if (allFilesArray == null) {
                allFilesArray = new File[0];
            }

            List<File> allFiles = Arrays.asList(allFilesArray);
            List<File> nightProfilePldEdfFiles = Utils.filter(".*PLD\\.edf$", allFiles);
            List<File> nightProfilePldCrcFiles = Utils.filter(".*PLD\\.crc$", allFiles);
            List<File> nightProfileEveEdfFiles = Utils.filter(".*EVE\\.edf$", allFiles);
            List<File> nightProfileEveCrcFiles = Utils.filter(".*EVE\\.crc$", allFiles);
            List<File> nightProfileSadEdfFiles = Utils.filter(".*SAD\\.edf$", allFiles);

            //sort lists to make sure EDF files align with CRC files
            Collections.sort(nightProfilePldEdfFiles);
            Collections.sort(nightProfilePldCrcFiles);
            Collections.sort(nightProfileEveEdfFiles);
            Collections.sort(nightProfileEveCrcFiles);
            Collections.sort(nightProfileSadEdfFiles);

            // Grouping appends files in list order, so each session's EDF and CRC lists keep the
            // sorted order that validateEdfCrcs pairs by index.
            npFilesBySession = getNightProfileFilesBySession(nightProfilePldEdfFiles, nightProfilePldCrcFiles,
                    nightProfileEveEdfFiles, nightProfileEveCrcFiles, nightProfileSadEdfFiles);
        } catch (PrivilegedActionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true as soon as any session reports night-profile data, and false for an empty map.
     */
    private boolean containsNightProfileData() {
        for (Calendar nightProfileSession : npFilesBySession.keySet()) {
            NightProfileSessionFiles nightProfileSessionFiles = npFilesBySession.get(nightProfileSession);
            if(nightProfileSessionFiles.containsNightProfileData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The missing-file check runs before the retry below, so a card without its files reports that
     * problem rather than a read failure. A card that passes is returned before any CRC check or
     * parsing has run.
     */
    public static FlowGenCard locateFlowGenCard() throws CardMissingAnyOfTheRequiredFilesException, PrivilegedActionException, ParseException, InvalidMidVidException {
        File cardVolume = cardVolumeLocator.locateCardVolume();
        FlowGenCard card = new FlowGenCard(cardVolume);
        if (card.isCardMissingAnyOfTheRequiredFiles()) {
            throw new CardMissingAnyOfTheRequiredFilesException("The SD card contains missing or invalid files, so no data could be uploaded.");
        }
        if (card.cardInformation == null) {
            // The files are there but the card information could not be read: reading it again
            // hands its cause to the caller.
            card.readCardInformation(card.getIdentificationFile(), card.idFile, card.summaryDataFile);
        }
        return card;
    }

    public String getPath () {
        return volume.getAbsolutePath();
    }

    /**
     * Reads the whole summary EDF into memory; an IOException from the encoding is rethrown as
     * RuntimeIOException.
     */
    public String getCompressedSummaryDataInBase64() throws PrivilegedActionException {
        try {
            return Base64.encodeBytes(cardFileReader.read(summaryDataFile), 2);
        } catch (IOException e) {
            throw new RuntimeIOException("Failed to read bytes from card", e);
        }
    }

    /**
     * Only cards whose metadata id equals S9_MID upload a summary CRC; all other cards get an
     * empty string.
     */
    public String getSummaryDataCrcInBase64() throws PrivilegedActionException {
       if (cardInformation.metaDataId == S9_MID) {
           return encodeDataToBase64(summaryDataFileCrc);
       }
       return "";
    }

    /**
     * Reads the whole file before encoding; read failures arrive as PrivilegedActionException.
     */
    private String encodeDataToBase64(File dataFile) throws PrivilegedActionException {
        return Base64.encodeBytes(cardFileReader.read(dataFile));
    }

    /**
     * Arguments follow the constructor's order: summary, summary CRC, identification file and
     * identification CRC. The identification file is whichever of TGT or JSON was chosen at
     * construction.
     */
    public FlowGenCardFilesContent getCardContents() throws PrivilegedActionException {
        return new FlowGenCardFilesContent(
                getCompressedSummaryDataInBase64(),
                getSummaryDataCrcInBase64(),
                encodeDataToBase64(idFile),
                encodeDataToBase64(idFileCrc)
                );
    }

    /**
     * Only the PACIFIC_MID id reads the settings files; other cards get a settings object from the
     * no-argument constructor.
     */
    public FlowGenCardSettings getCurrentSettings() throws PrivilegedActionException {
        if (cardInformation.metaDataId == PACIFIC_MID) {
            return new FlowGenCardSettings(
                    encodeDataToBase64(settingsDataFile),
                    encodeDataToBase64(settingsDataFileCrc)
            );
        }
        return new FlowGenCardSettings();
    }

    /**
     * Counts the flags set by checkNightProfileEdfCrcs, so it returns 0 before that method has run
     * or when the helper skips CRC checks.
     */
    public int getNumNightProfileSessionsWithBadCrc() {
        int result = 0;
        for (final NightProfileSessionFiles npFiles : npFilesBySession.values()) {
            if(npFiles.isInvalidSession()) {
                result++;
            }
        }

        return result;
    }

    /**
     * Does nothing for helpers that skip CRC checks. A count mismatch or a failing CRC only marks
     * that session invalid and the loop goes on, so parseNightProfileEdfs later skips the session;
     * a PrivilegedActionException from a file read stops the loop and propagates.
     */
    public void checkNightProfileEdfCrcs() throws PrivilegedActionException {
        if (!helper.shouldCheckCrcs()) {
            return;
        }
        AppletLog.log("checkNightProfileEdfCrcs(): Now checking CRC of Night Profile data files");
        for (NightProfileSessionFiles npFiles : npFilesBySession.values()) {
            try {
                // Counts are checked first so the index pairing in validateEdfCrcs never runs past
                // the shorter list.
                validateEqualNumberEdfsToCrcs(npFiles);
                validateEdfCrcs(npFiles.getPldFiles(), npFiles.getPldCrcFiles());
                validateEdfCrcs(npFiles.getEveFiles(), npFiles.getEveCrcFiles());
            } catch (NightProfileCrcException e) {
                npFiles.setInvalidSession(true);
            }
        }
        AppletLog.log("checkNightProfileEdfCrcs(): Night Profile data CRC validation completed. All files passed.");
    }

    /**
     * Reads both files fully and lets EdfCrc.checkCrc compare them. A mismatch is logged with its
     * actual and expected values and rethrown as NightProfileCrcException, which
     * checkNightProfileEdfCrcs turns into an invalid-session flag.
     */
    public void validateEdfCrc(File edf, File crc) throws PrivilegedActionException, NightProfileCrcException {
        AppletLog.log(String.format("Validating CRC for edfFile='%s', crcFile='%s'", edf, crc));
        try {
            EdfCrc.checkCrc(cardFileReader.read(edf), cardFileReader.read(crc));
        } catch (CrcDoesNotMatchException e) {
            String errorMessage = String.format("CRC file does not match for edfFile='%s', crcFile='%s'. Actual CRC='%s', expected='%s'",
                    edf, crc, e.getActualCrc(), e.getExpectedCrc());
            AppletLog.log(errorMessage);
            throw new NightProfileCrcException(errorMessage);
        }
        AppletLog.log(String.format("CRC for edfFile='%s', crcFile='%s' passed validation", edf, crc));
    }

    /**
     * Parses every session not flagged invalid, using the helper's EDF read mode and the card's
     * metadata id. A null result skips that session, but any exception aborts the whole parse as
     * NightProfileEdfException.
     */
    public List<NightProfileData> parseNightProfileEdfs() {
        AppletLog.log("parseNightProfileEdfs(): number of night profile sessions:" + npFilesBySession.size());
        List<NightProfileData> result = new ArrayList<>();

        for(final NightProfileSessionFiles npFiles : npFilesBySession.values()) {
            if(npFiles.isInvalidSession()) {
                AppletLog.log("parseNightProfileEdfs():Night profile session is invalid..Skipping: " + npFiles.getSessionDate());
                continue;
            }
            try {
                AbstractNightProfileEdfProcessor.EdfReadMode edfReadMode = helper.getEdfReadMode();
                NightProfileProcessor p = new NightProfileProcessor(npFiles.getPldFiles(), npFiles.getEveFiles(), npFiles.getSadFiles(), edfReadMode, cardInformation.metaDataId);

                NightProfileData npData = p.parse();

                if (npData == null) {
                    AppletLog.log("Night profile session data was null for session: " + npFiles.getSessionDate());
                    continue;
                }
                result.add(npData);
            } catch (Exception e) {
                String message = String.format("parseNightProfileEdfs() -Exception while converting detailed data into Night Profile data; pldFiles='%s', eveFiles='%s'",
                        npFiles.getPldFiles(), npFiles.getEveFiles());
                AppletLog.log(message, e);
                throw new NightProfileEdfException(message, e);
            }
        }
        // Sessions come out of a HashMap in no set order, so this sort fixes the result order by
        // NightProfileData's natural ordering.
        Collections.sort(result);
        return result;
    }

    /**
     * This method parses from a list of "_PLD.edf", "_PLD.crc", "_EVE.edf", "_EVE.crc" and "_SAD.edf" files to a map of sessions
     * in which sessionDate is the key to the object containing those files.
     */
    protected Map<Calendar, NightProfileSessionFiles> getNightProfileFilesBySession(
            List<File> pldFiles,
            List<File> pldCrcFiles,
            List<File> eveFiles,
            List<File> eveCrcFiles,
            List<File> sadEdfFiles ) {
        final Map<Calendar, NightProfileSessionFiles> result = new HashMap<Calendar, NightProfileSessionFiles>();

        final Map<Calendar, List<File>> pldFilesBySession = aggregateEdfsBySessionDate(pldFiles);
        final Map<Calendar, List<File>> pldCrcFilesBySession = aggregateEdfsBySessionDate(pldCrcFiles);
        final Map<Calendar, List<File>> eveFilesBySession = aggregateEdfsBySessionDate(eveFiles);
        final Map<Calendar, List<File>> eveCrcFilesBySession = aggregateEdfsBySessionDate(eveCrcFiles);
        final Map<Calendar, List<File>> sadEdfFilesBySession = aggregateEdfsBySessionDate(sadEdfFiles);

        // Only PLD session dates create sessions: EVE, SAD and CRC files whose session has no PLD
        // file are dropped, and each file type missing for a session gets an empty list.
        for (final Calendar pldStartDate : pldFilesBySession.keySet()) {
            result.put(pldStartDate, new NightProfileSessionFiles(pldStartDate,
                    emptyListIfNull(pldFilesBySession.get(pldStartDate)),
                    emptyListIfNull(pldCrcFilesBySession.get(pldStartDate)),
                    emptyListIfNull(eveFilesBySession.get(pldStartDate)),
                    emptyListIfNull(eveCrcFilesBySession.get(pldStartDate)),
                    emptyListIfNull(sadEdfFilesBySession.get(pldStartDate))
                    ));
        }

        return getMostRecentNightProfileSessions(result);
    }

    /**
     * Sorts the dates ascending in a TreeSet and keeps the tail; for 35 sessions, subList(5, 35)
     * keeps the 30 latest, and retainAll on the key set removes the older entries from the map
     * itself. Maps with 30 or fewer entries are returned unchanged.
     */
    private Map<Calendar, NightProfileSessionFiles> getMostRecentNightProfileSessions(Map<Calendar, NightProfileSessionFiles> result) {
        final int sessionCount = result.size();
        /*
         * Keep at most MAX_NIGHT_PROFILE_SESSIONS of the most recent sessions
         */
        if (sessionCount > MAX_NIGHT_PROFILE_SESSIONS) {
            final SortedSet<Calendar> sortedDates = new TreeSet<>(result.keySet());
            final List<Calendar> mostRecentSessionDates = new ArrayList<>(sortedDates)
                    .subList(sessionCount - MAX_NIGHT_PROFILE_SESSIONS, sessionCount);

            result.keySet().retainAll(mostRecentSessionDates);
        }
        return result;
    }

    /**
     * Return sessions in a map where sessionDate is the key pointing to a list of files able to produce a night profile object
     */
    protected Map<Calendar, List<File>> aggregateEdfsBySessionDate(List<File> edfFiles) {
        final Map<Calendar, List<File>> result = new HashMap<Calendar, List<File>>();
        final String fileNamePrefix = "yyyyMMdd_HHmmss";
        final SimpleDateFormat df = new SimpleDateFormat(fileNamePrefix);

        for (File edfFile : edfFiles) {
            Calendar edfFileNameStartDate = null;
            try {
                // The pattern is 15 characters long, so the substring takes 16;
                // SimpleDateFormat.parse(String) stops at the end of the pattern and ignores the
                // extra character. A name shorter than 16 characters makes substring throw.
                edfFileNameStartDate = EcoUtils.edfStartDateToCalendar(
                        df.parse(edfFile.getName().substring(0, fileNamePrefix.length() + 1)));
            } catch (ParseException e) {
                // An unparseable name aborts the whole scan with an unchecked exception, which the
                // constructor's try block does not cover.
                throw new RuntimeException(e);
            }

            // Files whose start times map to the same session date land in one list, in input
            // order.
            Calendar sessionDate = EcoUtils.edfStartDateToSessionDate(edfFileNameStartDate);

            if (result.containsKey(sessionDate)) {
                result.get(sessionDate).add(edfFile);
            } else {
                // Wrapped in an ArrayList because Arrays.asList alone is fixed-size and the add
                // above would fail on it.
                result.put(sessionDate, new ArrayList<File>(Arrays.asList(edfFile)));
            }
        }

        return result;
    }

    /**
     * A file counts as missing when it is absent, a directory or empty; the check runs inside
     * doPrivileged.
     */
    protected static boolean isFileMissing(final File file) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                return !file.exists() || file.isDirectory() || file.length() == 0;
            }
        }).booleanValue();
    }

    /**
     * Compares only PLD and EVE counts, because SAD files have no CRC list here; for example, 2
     * PLD files with 1 PLD CRC throws.
     */
    private void validateEqualNumberEdfsToCrcs(NightProfileSessionFiles npFiles) throws NightProfileCrcException {
        if (npFiles.getEveCrcFiles().size() != npFiles.getEveFiles().size()
                || npFiles.getPldCrcFiles().size() != npFiles.getPldFiles().size()) {
            String errorMessage = new StringBuilder()
            .append("Number of EDF to CRC files do not match for session")
            .append(npFiles.getSessionDate())
            .append("; cannot verify CRC. ")
            .append("File counts: PLD.crc=").append(npFiles.getPldCrcFiles().size())
            .append(", PLD.edf=").append(npFiles.getPldFiles().size())
            .append(", EVE.crc=").append(npFiles.getEveCrcFiles().size())
            .append(", EVE.edf=").append(npFiles.getEveFiles().size())
            .toString();

            AppletLog.log(errorMessage);
            throw new NightProfileCrcException(errorMessage);
        }
    }

    /**
     * The assert runs only when assertions are enabled; validateEqualNumberEdfsToCrcs has already
     * ensured equal sizes. The first failing pair throws, so later pairs in that list go
     * unchecked.
     */
    private void validateEdfCrcs(List<File> edfs, List<File> crcs) throws PrivilegedActionException, NightProfileCrcException {
        assert edfs.size() == crcs.size();
        for (int i=0; i<edfs.size(); i++) {
            validateEdfCrc(edfs.get(i), crcs.get(i));
        }
    }

    /**
     * Because && binds tighter than ||, the identification and summary files are always required,
     * the identification CRC only when the helper checks CRCs, the summary CRC only for the S9_MID
     * id, and the settings files only for PACIFIC_MID. With no card information, only the first
     * three checks apply, and evaluation stops at the first missing file.
     */
    private boolean isCardMissingAnyOfTheRequiredFiles() {
        AppletLog.log("Looking for the required files on card '" + volume + "'");
        return isFileMissing(idFile)
                || isFileMissing(summaryDataFile)
                || helper.shouldCheckCrcs() && isFileMissing(idFileCrc)
                || cardInformation != null && cardInformation.metaDataId == S9_MID && isFileMissing(summaryDataFileCrc)
                || isSettingsFilesMissing();
    }

    private boolean isSettingsFilesMissing() {
        return cardInformation != null && cardInformation.metaDataId == PACIFIC_MID
                && (isFileMissing(settingsDataFile) || isFileMissing(settingsDataFileCrc));
    }

    /**
     * Returns a new mutable list for null, so every session receives usable lists.
     */
    private static List<File> emptyListIfNull(List<File> files) {
        if (files == null) {
            return new ArrayList<File>();
        } else {
            return files;
        }
    }
}
