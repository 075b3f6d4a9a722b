/*
 * Downloads one device's data on its own thread: run lists the data files under root, packs them
 * into an in-memory ZIP archive and Base64-encodes it, then publishes the text and sets status to
 * COMPLETED, or stores a CardException and sets FAILED. The volatile fields are what the polling
 * thread (HSTDownloadApplet) shares with this one. Callers read getStatus first and use
 * getContent, getTotalChunks and getChunk only once it is COMPLETED, since content is null until
 * then.
 */
package syneza.cardtocloud.hst.download;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.EcoUtils;
import syneza.cardtocloud.JavascriptInvoker;
import syneza.cardtocloud.hst.common.HSTDeviceInformation;
import syneza.cardtocloud.hst.common.HSTDownloadException;
import syneza.cardtocloud.hst.common.NoxDeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.iharder.Base64;

/**
 * Downloads the data files of one device on its own thread: they are packed into one ZIP archive
 * that is kept as Base64 text and handed out in chunks.
 */
public class HSTDownloadThread extends Thread {

    public enum HSTDownloadThreadStatus {
        RUNNING, COMPLETED, FAILED
    }

    private static final List<String> NOX_DATA_FILES = Arrays.asList(NoxDeviceUtils.NOX_EVENT_LOG,
            NoxDeviceUtils.NOX_PATIENT_INFO, NoxDeviceUtils.NOX_SETTINGS, NoxDeviceUtils.NOX_TEMPLATE);
    private static final String DATA_FILE_EXTENSION = ".zip";

    private final HSTDeviceInformation deviceInfo;
    private final boolean noxDevice;
    private final File root;

    /**
     * Starts as RUNNING, so a poll made before run() begins reports the download as in progress.
     * Volatile, so a value written here on the download thread is seen by the polling thread.
     */
    private volatile HSTDownloadThreadStatus status = HSTDownloadThreadStatus.RUNNING;
    private volatile CardException error;
    private volatile String content;

    /**
     * @param root the drive whose files are downloaded: for a Nox device the files NoxDeviceUtils
     *             names at its top level, for the HID device every file under it
     */
    public HSTDownloadThread(HSTDeviceInformation deviceInfo, boolean noxDevice, File root) {
        this.deviceInfo = deviceInfo;
        this.noxDevice = noxDevice;
        this.root = root;
    }

    @Override
    public void run() {
        AppletLog.log("Downloading device files from " + root);
        try {
            // content is written before status, and both are volatile, so a reader that sees
            // COMPLETED also sees the content.
            content = Base64.encodeBytes(zip(listDataFiles()));
            status = HSTDownloadThreadStatus.COMPLETED;
            AppletLog.log("Download completed: " + getDataFileName());
        } catch (CardException e) {
            fail(e);
        } catch (Exception e) {
            fail(new HSTDownloadException("Download failed: " + e));
        }
    }

    private void fail(CardException e) {
        AppletLog.log("Download failed", e);
        // The error is set before the status for the same reason as in run: a reader that sees
        // FAILED also finds the error.
        error = e;
        status = HSTDownloadThreadStatus.FAILED;
    }

    private List<File> listDataFiles() throws HSTDownloadException {
        List<File> files = new ArrayList<File>();
        for (File file : EcoUtils.listFilesRecursively(root)) {
            // For a Nox device only files directly under root whose name is one of NOX_DATA_FILES
            // are kept. For other devices every entry the recursive listing returns is kept.
            if (!noxDevice || (root.equals(file.getParentFile()) && NOX_DATA_FILES.contains(file.getName()))) {
                files.add(file);
            }
        }
        // Finding no files fails the download instead of producing an empty archive.
        if (files.isEmpty()) {
            throw new HSTDownloadException("No data files found on " + root);
        }
        return files;
    }

    private byte[] zip(List<File> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String rootPath = root.getAbsolutePath();
        for (File file : files) {
            // The entry name is the path relative to root with '/' separators: for root
            // /media/card, the file /media/card/DATALOG/a.edf becomes "DATALOG/a.edf". The +1
            // skips the separator after the root path.
            String name = file.getAbsolutePath().substring(rootPath.length() + 1).replace(File.separatorChar, '/');
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        // Closing writes the archive's central directory, so it must happen before toByteArray, or
        // the bytes would not form a complete archive.
        zip.close();
        return bytes.toByteArray();
    }

    public HSTDownloadThreadStatus getStatus() {
        return status;
    }

    public CardException getError() {
        return error;
    }

    public HSTDeviceInformation getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isNoxDevice() {
        return noxDevice;
    }

    /**
     * Depends only on the serial number, e.g. "123" gives "123.zip". readHstNoxDataFile compares
     * the page's file name against this.
     */
    public String getDataFileName() {
        return deviceInfo.getSerialNumber() + DATA_FILE_EXTENSION;
    }

    /**
     * The downloaded data as Base64 text; null until the download has completed.
     */
    public String getContent() {
        return content;
    }

    public int getTotalChunks() {
        // Rounds up: with a limit of 100, 250 characters give (250 + 99) / 100 = 3 chunks, and
        // empty content gives 0.
        return (content.length() + JavascriptInvoker.DATA_TRANSFER_LIMIT - 1) / JavascriptInvoker.DATA_TRANSFER_LIMIT;
    }

    /**
     * Chunk number sequenceNumber, counted from 0, of at most DATA_TRANSFER_LIMIT characters.
     */
    public String getChunk(int sequenceNumber) {
        // With a limit of 100, chunk 2 of 250 characters is substring(200, 250). The last chunk
        // may be shorter than the limit.
        int start = sequenceNumber * JavascriptInvoker.DATA_TRANSFER_LIMIT;
        return content.substring(start, Math.min(start + JavascriptInvoker.DATA_TRANSFER_LIMIT, content.length()));
    }
}
