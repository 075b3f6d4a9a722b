/*
 * Groups one session date's file lists; Lombok @Data supplies getters and a constructor for the
 * six final fields, and only invalidSession can change after construction.
 */
package syneza.cardtocloud.nightprofile;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import lombok.Data;
import lombok.Setter;

/**
 * Holds the FlowGen session files of one session date.
 */

@Data
public class NightProfileSessionFiles {
    private final Calendar sessionDate;
    private final List<File> pldFiles;
    private final List<File> pldCrcFiles;
    private final List<File> eveFiles;
    private final List<File> eveCrcFiles;
    private final List<File> sadFiles;
    @Setter private boolean invalidSession = false;

    /**
     * The SAD list is not checked, so SpO2 files are optional.
     */
    public boolean containsNightProfileData() {
        return !pldFiles.isEmpty() && !eveFiles.isEmpty();
    }
}
