/*
 * Checks the CRCs stored in a Night Profile EDF file against ones computed from its bytes.
 * validateHeaders reads the file once, takes the header and signal-header CRCs as hex text at
 * fixed offsets, and throws NightProfileValidationException on a mismatch; a CRC that is absent or
 * zero skips its check. validateBody compares each data record's Crc16 value with a CRC of the
 * record's other signals and records pass or fail per record.
 */
package syneza.cardtocloud.nightprofile;

import com.dorvedor.java.edf.EDFFile;
import com.dorvedor.java.edf.EDFPosition;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.signals.EDFSignal;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardFileReader;
import syneza.cardtocloud.common.CRC16;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@SuppressWarnings("deprecation")
public class NightProfileValidationChecker {
	// Header starts at 0, so 16 is the 17th character, etc..
	private static final int HEADER_CRC_LENGTH = 4;
	/**
	 * The header CRC is the four hex characters at indexes 16 to 19; the signal-header CRC is the
	 * four at 21 to 24.
	 */
	private static final int HEADER_CRC_START_INDEX = 16; 
	private static final int SIGNAL_HEADER_CRC_START_INDEX = 21;
	/**
	 * The header CRC covers bytes 25 up to 255, since 25 + 231 = 256, where the signal headers
	 * begin.
	 */
	private static final int HEADER_START_INDEX = 25;
	private static final int HEADER_BUFFER_LENGTH = 231;
	private static final int SIGNAL_HEADER_START_INDEX = 256;
	/**
	 * Each signal has 256 bytes of signal header, so with 3 signals the signal-header CRC covers
	 * bytes 256 to 1023.
	 */
	private static final int SIGNAL_LENGTH_IN_HEADER = 256;
	private static final String CRC_SIGNAL_LABEL = "Crc16";
	private static final int CRC_SIGNAL_LENGTH = 2;
	/**
	 * Masks the signed short so a stored 0xFFFF compares as 65535, not -1.
	 */
	private static final int SHORT_MASK = 0xFFFF;

	/**
	 * Keyed by record file position; emptied at the start of every validateBody call.
	 */
	@Getter private Map<Long, Boolean> crcValidationResults = new HashMap<>();

	private CardFileReader fileReader = new CardFileReader();
	private final EDFFile edf;

	public NightProfileValidationChecker(EDFFile currentEdf) {
		this.edf = currentEdf;
	}

	private long getCheckSum(byte[] data, int start, int length) {
		CRC16 crc16 = new CRC16();
		crc16.update(data, start, length);
		return crc16.getValue();
	}

	private long getCheckSum(byte[] data) {
		return getCheckSum(data, 0, data.length);
	}


	public void validateHeaders() throws NightProfileValidationException, IOException, PrivilegedActionException {
		if (edf == null) {
			AppletLog.log("validateHeaders()- edf file is null");
			return;
		}
		byte[] buffer = fileReader.read(edf.getFile());
		String contents = new String(buffer);

		// A header mismatch throws before the signal header is checked; both checks read this one
		// buffer.
		validateHeader(buffer, contents);

		validateSignalHeader(buffer, contents);
	}

	/**
	 * Returns 0 for text that is not hex, which the callers treat as no CRC to check.
	 */
	private long getCrcFromHex(String hexString) {
		long rv = 0;
		try {
			rv = Long.parseLong(hexString, 16);
		} catch ( NumberFormatException e) {
			AppletLog.log("No header CRC: " + hexString);
		}
		return rv;
	}


	private void validateHeader(byte[] buffer, String contents) throws NightProfileValidationException {
		String headerCrc = contents.substring(HEADER_CRC_START_INDEX, HEADER_CRC_START_INDEX + HEADER_CRC_LENGTH);
		long expectedCrc = getCrcFromHex(headerCrc);
		AppletLog.log("validateHeader()- headerCrc/expectedCrc:" + headerCrc + "/"
		+ expectedCrc);

		if (expectedCrc == 0) {
			return;
		}

		long actualCrc = getCheckSum(buffer, HEADER_START_INDEX, HEADER_BUFFER_LENGTH);
		AppletLog.log("validateHeader()- actual crc:" + actualCrc);

		if (actualCrc != expectedCrc) {
			String error = String.format("EDF file CRC does not match for Night Profile header. expectedCrc=%X actualCrc=%X", expectedCrc, actualCrc);
			AppletLog.log(error);
			throw new NightProfileValidationException(error);
		}

	}

	private void validateSignalHeader(byte[] buffer, String contents) throws NightProfileValidationException {
		String signalHeaderCrc = contents.substring(SIGNAL_HEADER_CRC_START_INDEX, SIGNAL_HEADER_CRC_START_INDEX + HEADER_CRC_LENGTH);
		long expectedCrc = getCrcFromHex(signalHeaderCrc);
		AppletLog.log("validateSignalHeader()- signalHeaderCrc/expectedCrc:" + signalHeaderCrc + "/" + expectedCrc);

		if (expectedCrc == 0) {
			return;
		}

		// The signal count comes from the parsed EDF header, not from the raw bytes.
		int numberOfSignals = edf.getHeader().getSignals().length;
		long actualCrc = getCheckSum(buffer, SIGNAL_HEADER_START_INDEX, (numberOfSignals * SIGNAL_LENGTH_IN_HEADER));
		AppletLog.log("validateSignalHeader()- actualCrc " + actualCrc);

		if (actualCrc != expectedCrc) {
			String error = String.format("EDF file CRC does not match for Night Profile signal header. expectedCrc=%X actualCrc=%X", expectedCrc, actualCrc);
			AppletLog.log(error);
			throw new NightProfileValidationException(error);
		}

	}

	/**
	 * Leaves the result map empty when there is no EDF or no signal labelled Crc16.
	 */
	public void validateBody() throws EDFComplianceException, IOException, EDFParseException {
		crcValidationResults.clear();

		if (edf == null) {
			return;
		}

		EDFSignal<?> crcSignal = edf.getHeader().getSignal(CRC_SIGNAL_LABEL);
		if (crcSignal == null) {
			return;
		}

		// Twice the summed sample count, less the 2 CRC bytes: a sum of 101 gives 200 bytes, and
		// more non-CRC bytes in a record make put throw BufferOverflowException.
		ByteBuffer signalBuffer = ByteBuffer.allocate((edf.getHeader().getSumSignalDataSample() * 2) - CRC_SIGNAL_LENGTH);

		EDFPosition position = null;

		while ((position = edf.next(position)) != null) {

			long expectedCrc = 0;

			for (EDFSignal<?> signal : edf.getHeader().getSignals()) {

				if (!signal.getLabel().equals(CRC_SIGNAL_LABEL)) {
					signalBuffer.put(edf.readBytes(signal, position));
				}
				else {
					// The CRC is stored little-endian, so bytes 0x34 0x12 read as 0x1234.
					ByteBuffer crcBuffer = ByteBuffer.wrap(edf.readBytes(signal, position));
					crcBuffer.order(ByteOrder.LITTLE_ENDIAN);
					expectedCrc = crcBuffer.getShort() & SHORT_MASK;
				}
			}

			// The CRC runs over the whole backing array; clear resets only the position for the
			// next record and leaves the old bytes in place.
			long actualCrc = getCheckSum(signalBuffer.array());
			signalBuffer.clear();

			crcValidationResults.put(position.getFilePosition(), actualCrc == expectedCrc);
		}
	}
}
