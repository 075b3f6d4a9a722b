/*
 * Helper that FlowGenCard uses for any metadata id other than S9_MID. It lists DATALOG
 * recursively, skips all CRC checks (which also drops the identification CRC requirement) and
 * reads EDF signals by label.
 */
package syneza.cardtocloud;

import syneza.cardtocloud.nightprofile.AbstractNightProfileEdfProcessor;

import java.io.File;
import java.security.PrivilegedActionException;

public class FlowGenCardS10Helper implements FlowGenCardHelper {

    @Override
    public File[] listFiles(CardFileReader cardFileReader, File directory) throws PrivilegedActionException
    {
        return cardFileReader.listFilesRecursively(directory);
    }

    @Override
    public boolean shouldCheckCrcs() {
        return false;
    }

    @Override
    public AbstractNightProfileEdfProcessor.EdfReadMode getEdfReadMode() {
        return AbstractNightProfileEdfProcessor.EdfReadMode.BY_LABEL;
    }

}
