/*
 * Reads one or more EDF+ event files and turns their annotations into NightProfileEvent objects
 * that accumulate across files. parse must run before getRespiratoryEvents yields anything. For
 * each file, parse opens it under a privileged action, validates its headers and body, and reads
 * every data record not flagged as failing its CRC. Each annotation offset is shifted by the
 * seconds between the most recent noon and the file's start, so events from different files share
 * a noon-based time axis. Failures are logged per file and never stop the loop.
 */
package syneza.cardtocloud.nightprofile;

import com.dorvedor.java.edf.EDFFile;
import com.dorvedor.java.edf.EDFPlusFile;
import com.dorvedor.java.edf.EDFPosition;
import com.dorvedor.java.edf.annotations.EDFAnnotationList;
import com.dorvedor.java.edf.datarecord.EDFAnnotationDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.EcoUtils;
import syneza.cardtocloud.Utils;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NightProfileEveProcessor {
    private List<File> eveFiles;
    /**
     * Grows with every parse call, so calling parse twice appends the same events again.
     */
    private List<NightProfileEvent> respiratoryEvents = new ArrayList<NightProfileEvent>();

    public NightProfileEveProcessor(List<File> eveFiles) {
        this.eveFiles = eveFiles;
    }

    public List<NightProfileEvent> getRespiratoryEvents() {
        // A read-only view over the live list, so it also shows events added by later parse calls.
        return Collections.unmodifiableList(respiratoryEvents);
    }

    public NightProfileEveProcessor(File eveFile) {
        // Arrays.asList yields a fixed-size single-element list, which parse only iterates.
        this(Arrays.asList(eveFile));
    }

    public void parse() {
        for (File eveFile : eveFiles) {
            EDFFile edf = null;
            try {
                edf = openEdfFile(eveFile);
                NightProfileValidationChecker edfValidationChecker = new NightProfileValidationChecker(edf);
                try {
                    edfValidationChecker.validateHeaders();
                } catch (NightProfileValidationException eve) {
                    AppletLog.log("Skipping night profile event EDF file: " + edf.getFile().getCanonicalPath(), eve);
                    continue;
                }
                edfValidationChecker.validateBody();
                // A file with no data records contributes no events.
                if (edf.getNbDataRecordPerSignal() <= 0) {
                    continue;
                }
                // Events are added only after the whole file has been read. An exception from
                // getAllEvents, such as an unknown event name, discards all of that file's events.
                respiratoryEvents.addAll(getAllEvents(edf, edfValidationChecker));
            } catch (Exception e) {
                AppletLog.logAlways("Exception opening/validating/parsing eveFile: " + eveFile.getName(), e);
            } finally {
                // Runs on every path, including the continue statements above, and also when
                // opening failed and edf is still null.
                Utils.gracefulClose(edf);
            }
        }
    }

    private List<NightProfileEvent> getAllEvents(EDFFile edf, NightProfileValidationChecker edfValidationChecker)
            throws IOException, EDFParseException, EDFComplianceException {
        List<NightProfileEvent> result = new ArrayList<NightProfileEvent>();
        EDFAnnotationSignal signal = (EDFAnnotationSignal) edf.getHeader().getSignal(EDFAnnotationSignal.LABEL);
        Date edfStartDate = edf.getHeader().getStartDate();
        Calendar startDateToCalendar = EcoUtils.edfStartDateToCalendar(edfStartDate);
        // Computed once per file and added to every annotation offset in it.
        int secondsSinceNoon = secondsSinceSessionDate(edfStartDate);
        Map<Long, Boolean> crcValidationResults = edfValidationChecker.getCrcValidationResults();

        for (EDFPosition pos : edf) {
            long filePosition = pos.getFilePosition();
            // Positions missing from the CRC map are read normally; only positions explicitly
            // mapped to false are skipped.
            if (crcValidationResults.containsKey(filePosition) && !crcValidationResults.get(filePosition)) {
                AppletLog.log("Omitted event for position: " + filePosition);
                continue;
            }

            EDFAnnotationDataRecord record = edf.read(signal, pos);
            EDFAnnotationList[] annotationLists = record.getAnnotationLists();
            for (EDFAnnotationList annotationList : annotationLists) {
                for (String annotation : annotationList.getAnnotations()) {
                    // Empty annotations and the 'Recording starts' marker, in any letter case,
                    // produce no event. Any other text must match a Type name or the event
                    // constructor throws.
                    if (!annotation.isEmpty() && !annotation.equalsIgnoreCase("Recording starts")) {
                        // Duration and offset are cast to int. For example, a file starting at
                        // 23:00:00 gives 39600, so an annotation at offset 120 gets a noon offset
                        // of 39720.
                        result.add(new NightProfileEvent(startDateToCalendar, annotation, (int) annotationList.getDuration(), (int) annotationList.getOffset() + secondsSinceNoon));
                    }
                }
            }
        }
        return result;
    }

    private EDFFile openEdfFile(final File eveFile) throws PrivilegedActionException {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<EDFFile>() {
            @Override
            public EDFFile run() throws Exception {
                // A checked exception from loading comes back wrapped in
                // PrivilegedActionException, and parse catches it through its generic Exception
                // handler.
                return EDFPlusFile.loadEDFPlus(eveFile);
            }
        });
    }
    /**
     * Finds the number of seconds since the 'session date'. The 'session date' starts at the most recent noon.
     * @param date
     * @return number of seconds since session start date (noon)
     */
    protected int secondsSinceSessionDate(Date date) {
        final int secondsInOneMinute = 60;
        final int secondsInOneHour = 3600;
        final int secondsInTwelveHours = 43200;
        final int noon = 12; // Noon in 24-hour clock

        Calendar cal = EcoUtils.edfStartDateToCalendar(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);

        int secondsSinceNoon, secondsSinceMidnight;
        // A time before noon belongs to the session that began the previous noon, so twelve hours
        // are added: 03:15:20 gives 43200 + 11720 = 54920. From noon on, 14:30:00 gives 9000, and
        // 12:00:00 gives 0.
        if (hour < noon) {
            secondsSinceNoon = secondsInTwelveHours;
            secondsSinceMidnight = (hour * secondsInOneHour) + (minute * secondsInOneMinute) + seconds;
        } else {
            secondsSinceNoon = (hour - noon) * secondsInOneHour + minute * secondsInOneMinute + seconds;
            secondsSinceMidnight = 0;
        }
        return (secondsSinceNoon + secondsSinceMidnight);
    }

}
