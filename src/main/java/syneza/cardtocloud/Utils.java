package syneza.cardtocloud;

import com.dorvedor.java.edf.EDFFile;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class Utils {

    private Utils() {
    }

    /**
     * The files whose name matches the regular expression, in their given order.
     */
    public static List<File> filter(String regex, List<File> files) {
        List<File> result = new ArrayList<File>();
        for (File file : files) {
            if (file.getName().matches(regex)) {
                result.add(file);
            }
        }
        return result;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Closes the file; a null file and a failing close are ignored.
     */
    public static void gracefulClose(EDFFile edf) {
        if (edf == null) {
            return;
        }
        try {
            edf.close();
        } catch (Exception e) {
            AppletLog.log("Failed to close EDF file: " + e.getMessage());
        }
    }
}
