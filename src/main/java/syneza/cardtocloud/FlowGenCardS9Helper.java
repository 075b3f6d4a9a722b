/*
 * Helper that FlowGenCard uses for the S9_MID id and whenever card information cannot be read. It
 * lists only the top level of DATALOG, enables night-profile and identification CRC checks, and
 * reads EDF signals by position.
 */
package syneza.cardtocloud;

import syneza.cardtocloud.nightprofile.AbstractNightProfileEdfProcessor;

import java.io.File;
import java.security.PrivilegedActionException;

public class FlowGenCardS9Helper implements FlowGenCardHelper {

    @Override
    public File[] listFiles(CardFileReader cardFileReader, File directory) throws PrivilegedActionException
    {
        return cardFileReader.listFilesInDir(directory);
    }

    @Override
    public boolean shouldCheckCrcs() {
        return true;
    }

    @Override
    public AbstractNightProfileEdfProcessor.EdfReadMode getEdfReadMode() {
        return AbstractNightProfileEdfProcessor.EdfReadMode.BY_POSITION;
    }

}
