/*
 * Lets FlowGenCard vary, by device family, how DATALOG is listed, whether CRCs are checked and how
 * EDF files are read.
 */
package syneza.cardtocloud;

import syneza.cardtocloud.nightprofile.AbstractNightProfileEdfProcessor;

import java.io.File;
import java.security.PrivilegedActionException;

public interface FlowGenCardHelper {

    File[] listFiles(CardFileReader cardFileReader, File directory) throws PrivilegedActionException;

    boolean shouldCheckCrcs();

    AbstractNightProfileEdfProcessor.EdfReadMode getEdfReadMode();

}
