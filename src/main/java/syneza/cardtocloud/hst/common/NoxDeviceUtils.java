/*
 * Reads and prepares the card volume of a recorder. getNoxDeviceInfo scans DEVICE.INI at the
 * volume root for the serial number and builds the device information from it. deviceSetup runs
 * three steps in order: it removes root entries whose names end in neither .INI nor .NCF, writes
 * COMMAND.NCF with the current clock and the scheduled start, and writes SETUP.INI with the
 * recording and channel lines. Both writers read the same JavaScript object and share the two
 * static date formats. Each stream is released through the logging close helper.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardVolumeLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import netscape.javascript.JSObject;

public final class NoxDeviceUtils {

    private NoxDeviceUtils() {
    }

    protected static CardVolumeLocator cardVolumeLocator = new CardVolumeLocator();

    /**
     * Output format for every time written to the card: a 24-hour clock after a literal T, so
     * 11:30 PM becomes the time part 233000 and 12:05 AM becomes 000500.
     */
    private static final SimpleDateFormat NOX_DEVICE_DATE_TIME_FORMAT =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    /**
     * Input format for the form values: recordingDate and recordingTime are joined with a space
     * and read with a 12-hour clock and an AM/PM marker, such as "11:30 PM" for the time part.
     */
    private static final SimpleDateFormat NOX_FORM_DATE_TIME_FORMAT =
            new SimpleDateFormat("MM/dd/yyyy hh:mm a");
    public static final String NOX_IDENTIFIER = "DEVICE.INI";
    public static final String LINE1 = "[DeviceInfo]";
    public static final String LINE2 = "Type=T3";
    public static final String NOX_DEVICE_DISPLAY_STRING = "Nox-T3";
    public static final String SERIAL_NUMBER = "SerialNumber=";
    /**
     * Length of the "SerialNumber=" prefix, which is 13 characters, used to cut the value off the
     * matching line.
     */
    public static final Integer SERIAL_COUNT = 13;
    protected static final String INI = ".INI";
    protected static final String NCF = ".NCF";
    protected static final String SEMICOLON = ";";


    public static final String NOX_COMMAND = "COMMAND.NCF";

    protected static final String NOX_COMMAND_FIRST_LINE = "$CMD$";
    protected static final String NOX_COMMAND_LAST_LINE = "#";
    protected static final String NOX_COMMAND_DEVICE_CLOCK = "DeviceClock=";
    protected static final String NOX_COMMAND_SCHEDULE_RECORDING =
            "ScheduleRecording=";

    public static final String NOX_SETUP = "SETUP.INI";

    protected static final String NOX_SETUP_RECORDING = "Recording=2;";
    protected static final String NOX_SETUP_RECORDING_NUMBER_OF_NIGHTS = "1";
    protected static final String NOX_SETUP_RECORDING_DURATION =
            "RecordingDuration=36000";
    protected static final String NOX_SETUP_LANGUAGE = "Language=";
    protected static final String NOX_SETUP_OPERATION_MODE =
            "AdvancedOperationMode";
    protected static final String NOX_SETUP_BATTERY_TYPE = "BatteryType=";
    protected static final String NOX_SETUP_ABDOMEN =
            "Abdomen=Abdomen;Resp.Movement-Inductive.Abdomen;20;V";
    protected static final String NOX_SETUP_ACTIVITY_X =
            "Activity_X=X Axis;Gravity.X-Thorax;10;g";
    protected static final String NOX_SETUP_ACTIVITY_Y =
            "Activity_Y=Y Axis;Gravity.Y-Thorax;10;g";
    protected static final String NOX_SETUP_ACTIVITY_Z =
            "Activity_Z=Z Axis;Gravity.Z-Thorax;10;g";
    protected static final String NOX_SETUP_THERMISTOR =
            "EXG1=Thermocouple;Resp.FlowTemp-Thermocouple.NasalOral;200;;Slow";
    protected static final String NOX_SETUP_PRESSURE =
            "Pressure=Nasal Pressure;Resp.Pressure-Cannula.Nasal;200;cmH2O";
    protected static final String NOX_SETUP_SNORING =
            "Snoring=Audio Volume;Snore.Envelope-Audio;20;";
    protected static final String NOX_SETUP_THORAX =
            "Thorax=Thorax;Resp.Movement-Inductive.Thorax;20;V";
    protected static final String NOX_SETUP_SPO2 =
            "SpO2=SpO2;SpO2.Averaged-Probe;3;%;";
    protected static final String NOX_SETUP_SPO2BB =
            "SpO2BB=SpO2 B-B;SpO2.BeatBeat-Probe;3;%;";
    protected static final String NOX_SETUP_PULSE =
            "Pulse=Pulse;Pulse.Averaged-Probe;3;bpm;";
    protected static final String NOX_SETUP_PLETH = "Pleth=Pleth;Pleth;75;;";


    public static final String NOX_EVENT_LOG = "EVENTLOG.TXT";
    public static final String NOX_PATIENT_INFO = "PATIENTINFO.NPF";
    public static final String NOX_SETTINGS = "SETTINGS.NSF";
    public static final String NOX_TEMPLATE = "TEMPLATE.XML";

    /**
     * Only the first line starting with the prefix counts. A missing DEVICE.INI surfaces as the
     * IOException from opening it, and a file without that line ends in
     * HSTDeviceNotFoundException.
     */
    public static HSTDeviceInformation getNoxDeviceInfo(File root) throws IOException, HSTExceptionBase {
        FileInputStream fs = null;
        String serialNumber = null;
        File iniFile = new File(root, NOX_IDENTIFIER);
        try {
            fs = new FileInputStream(iniFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));
            String line;
            while ((line = br.readLine()) != null) {
                if(line.startsWith(SERIAL_NUMBER)) {
                    // For the line "SerialNumber=ABC", substring(13) keeps "ABC"; an empty
                    // remainder is still non-null and counts as found.
                    serialNumber = line.substring(SERIAL_COUNT);
                    break;
                }
            }
        } finally {
            // Runs even when reading fails, so the file handle is released before any exception
            // leaves the method.
            close(fs);
        }
        if (serialNumber != null) {
            // Uses the MID and the first VID declared on NoxDevice, so the information carries the
            // values NoxDevice.isSupported compares against.
            return new HSTDeviceInformation.Builder().withSerialNumberAndProductName(serialNumber, NOX_DEVICE_DISPLAY_STRING)
                    .withMIDAndVID(NoxDevice.NOX_MID, NoxDevice.NOX_VID_LIST.get(0)).build();
        } else {
            throw new HSTDeviceNotFoundException("Invalid Nox device found");
        }
    }

    /**
     * Deletion runs first, so stray files are already gone even if a later parse or write fails.
     * Each of the two files is then fully rewritten, because FileWriter truncates any existing
     * copy.
     */
    public static void deviceSetup(File rootFile, JSObject noxDeviceSetup, Date currentDate) throws IOException, ParseException {
        deleteFiles(rootFile);
        updateCommand(rootFile, noxDeviceSetup, currentDate);
        updateSetup(rootFile, noxDeviceSetup);
    }

    /**
     * Null-safe. Any failure on close is logged by its message and swallowed, so it cannot replace
     * an exception already leaving a try block.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            AppletLog.log(e.getMessage());
        }
    }

    /**
     * Keeps DEVICE.INI, COMMAND.NCF, SETUP.INI and any other entry ending in .INI or .NCF, matched
     * case-sensitively; other root entries are deleted without checking the result. A null
     * listing, as for a root that is not a readable directory, deletes nothing.
     */
    private static void deleteFiles(File rootFile) throws IOException {
        File[] files = rootFile.listFiles();
        if(files != null) {
            for(File file : files) {
                if(!file.getName().endsWith(INI) && !file.getName().endsWith(NCF)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Produces four lines: $CMD$, DeviceClock=<now>;, ScheduleRecording=<start>; and #. The start
     * is parsed before the file is opened, so a ParseException leaves any existing COMMAND.NCF
     * untouched.
     */
    private static void updateCommand(File rootFile, JSObject noxDeviceSetup, Date currentDate) throws IOException, ParseException {
        List<String> lines = new ArrayList<String>();
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            lines.add(NOX_COMMAND_FIRST_LINE);
            lines.add(NOX_COMMAND_DEVICE_CLOCK
                    + NOX_DEVICE_DATE_TIME_FORMAT.format(currentDate) + SEMICOLON);

            Date recordingDate = NOX_FORM_DATE_TIME_FORMAT.parse(noxDeviceSetup.getMember("recordingDate").toString()
            + " " + noxDeviceSetup.getMember("recordingTime").toString());
            lines.add(NOX_COMMAND_SCHEDULE_RECORDING
                    + NOX_DEVICE_DATE_TIME_FORMAT.format(recordingDate) + SEMICOLON);
            lines.add(NOX_COMMAND_LAST_LINE);
            File file = new File(rootFile, NOX_COMMAND);
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            // Separators go only between lines, so the file ends without a trailing line break;
            // newLine writes the platform line separator.
            for (int i = 0; i < lines.size(); i++) {
                bufferedWriter.write(lines.get(i));
                if (i != lines.size() - 1) {
                    bufferedWriter.newLine();
                }
            }
            bufferedWriter.flush();
        } finally {
            // Closing the buffered writer flushes it and closes the FileWriter beneath it, so the
            // second call repeats a close.
            close(bufferedWriter);
            close(fileWriter);
        }
    }

    /**
     * Parses the start time again on its own; SETUP.INI and COMMAND.NCF agree on the start only
     * because both read the same two members with the same format.
     */
    private static void updateSetup(File rootFile, JSObject noxDeviceSetup) throws IOException, ParseException {
        List<String> lines = new ArrayList<String>();
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            Date recordingDate = NOX_FORM_DATE_TIME_FORMAT.parse(noxDeviceSetup.getMember("recordingDate").toString()
                    + " " + noxDeviceSetup.getMember("recordingTime").toString());
            // The first line has the shape Recording=2;<random UUID>;<start as
            // yyyyMMdd'T'HHmmss>;1, so each setup run gets a new identifier.
            lines.add(NOX_SETUP_RECORDING + UUID.randomUUID().toString()
                    + SEMICOLON
                    + NOX_DEVICE_DATE_TIME_FORMAT.format(recordingDate)
                    + SEMICOLON + NOX_SETUP_RECORDING_NUMBER_OF_NIGHTS);
            lines.add(NOX_SETUP_RECORDING_DURATION);
            lines.add(NOX_SETUP_LANGUAGE + noxDeviceSetup.getMember("languageCode").toString());
            lines.add(NOX_SETUP_OPERATION_MODE);
            int batteryType = 0; //0 - Primary 2 - Rechargeable
            // Only the exact string "rechargeable" selects 2; any other value, or none, keeps 0.
            if(String.valueOf(noxDeviceSetup.getMember("batteryType")).equals("rechargeable")){
               batteryType = 2;
            }
            lines.add(NOX_SETUP_BATTERY_TYPE + batteryType);
            lines.add(NOX_SETUP_ABDOMEN);
            lines.add(NOX_SETUP_ACTIVITY_X);
            lines.add(NOX_SETUP_ACTIVITY_Y);
            lines.add(NOX_SETUP_ACTIVITY_Z);
            // The EXG1 thermistor line is added only when the member's text is exactly "true"; any
            // other value leaves it out.
            if(noxDeviceSetup.getMember("thermistor").toString().equals("true")){
                lines.add(NOX_SETUP_THERMISTOR);
            }
            lines.add(NOX_SETUP_PRESSURE);
            lines.add(NOX_SETUP_SNORING);
            lines.add(NOX_SETUP_THORAX);
            // Each oximeter constant ends in a semicolon, and Pleth ends in two, so the PIN
            // becomes the last field of all four lines.
            final String oximeterPIN = noxDeviceSetup.getMember("oximeterPIN").toString();
            lines.add(NOX_SETUP_SPO2 + oximeterPIN);
            lines.add(NOX_SETUP_SPO2BB + oximeterPIN);
            lines.add(NOX_SETUP_PULSE + oximeterPIN);
            lines.add(NOX_SETUP_PLETH + oximeterPIN);
            File file = new File(rootFile, NOX_SETUP);
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            // Joined the same way as the command file, with no line break after the last line.
            for (int i = 0; i < lines.size(); i++) {
                bufferedWriter.write(lines.get(i));
                if (i != lines.size() - 1) {
                    bufferedWriter.newLine();
                }
            }
            bufferedWriter.flush();
        } finally {
            close(bufferedWriter);
            close(fileWriter);
        }
    }

}
