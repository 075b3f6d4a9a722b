/*
 * Pulls two fixed-position text fields out of an EDF header held in memory: the start date at byte
 * 168 and a count at byte 236, each eight bytes long. read fills an EDFFileInfo from both fields,
 * so the array must hold at least 244 bytes or indexing fails.
 */
package syneza.cardtocloud;

public class EdfReader {
	private static final int START_DATE_OFFSET = 168;
	private static final int START_DATE_LENGTH = 8;
	private static final int NUMBER_OF_DAYS_OFFSET = 236;
	private static final int NUMBER_OF_DAYS_LENGTH = 8;
	private static final int DAY_INDEX = 0;
	private static final int MONTH_INDEX = 1;
	private static final int YEAR_INDEX = 2;
	public static final int YEAR_85 = 85;
	public static final int YEAR_99 = 99;

	public EDFFileInfo read(byte[] edfFile) {
		EDFFileInfo edfFileInfo = new EDFFileInfo();
		edfFileInfo.setStartDate(readStartDate(edfFile));
		edfFileInfo.setNumberOfDays(readNumberOfDays(edfFile));
		return edfFileInfo;
	}

	/**
	 * Expects dd.mm.yy and returns yyyy-mm-dd, or an empty string for any other shape. Years 85 to
	 * 99 get the prefix 19 and all others get 20, so "15.06.92" gives "1992-06-15" and "03.11.21"
	 * gives "2021-11-03".
	 */
	protected String readStartDate(byte[] edfFile) {
		String edfStartDate = readSection(edfFile, START_DATE_OFFSET, START_DATE_LENGTH);
		if (!edfStartDate.matches("\\d{2}\\.\\d{2}\\.\\d{2}")) {
			return "";
		} else {
			String[] dayMonthYear = edfStartDate.split("\\.");
			int yearInt = Integer.parseInt(dayMonthYear[YEAR_INDEX]);
			String yearPrefix = (YEAR_85<=yearInt && yearInt<=YEAR_99)?"19":"20";
			return String.format("%s-%s-%s", yearPrefix+dayMonthYear[YEAR_INDEX],
					dayMonthYear[MONTH_INDEX], dayMonthYear[DAY_INDEX]);
		}
	}

	/**
	 * The field is space-padded, hence the trim; a blank or non-numeric field yields null instead
	 * of throwing.
	 */
	protected Integer readNumberOfDays(byte[] edfFile) {
		String numberOfDays = readSection(edfFile, NUMBER_OF_DAYS_OFFSET, NUMBER_OF_DAYS_LENGTH).trim();
		try {
			return Integer.parseInt(numberOfDays);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Copies length bytes starting at offset, casting each byte to a char without any charset
	 * decoding.
	 */
	private String readSection(byte[] edfFile, int offset, int length) {
		char[] charArray = new char[length];
		for (int i = 0; i < length; i++) {
			charArray[i] = (char) edfFile[offset + i];
		}
		return new String(charArray);
	}
}
