package com.dorvedor.java.edf.header.properties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class represents the start time and date of recording (dd.mm.yy hh.mm.ss)<br>
 * 
 * To get the formated value, use this type of call : <b><code>	EDFDate edfDate;<br>
 *	....<br>
 * 	String startDateOfRecord = edfDate.getEDFDateValue();</code></b>
 * 
 */
public class EDFDate {

	/**
	 * A date formater
	 */
	public final static SimpleDateFormat EDF_DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");

	/**
	 * A time formater
	 */
	public final static SimpleDateFormat EDF_TIME_FORMAT = new SimpleDateFormat("HH.mm.ss");

	/**
	 * A date formater
	 */
	public final static SimpleDateFormat EDF_PLUS_FULL_DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

	/**
	 * The associated Date
	 */
	protected final Date mDate;

	/*=============================================================================================*/

	/**
	 * Use the current date for this.
	 */
	public EDFDate() {
		mDate = new Date();
	}

	/**
	 * Build a representation of a date.
	 * @param date - the date
	 */
	public EDFDate(Date date) {
		mDate = date;
	}

	/**
	 * Build a EDF date from an European style.
	 * @param dateValue - a date of this form "dd.mm.yy"
	 * @param timeValue - a time of this form "hh.mm.ss"
	 */
	public EDFDate(String dateValue, String timeValue) {
		//String[ dd, mm, yy]
		String[] date = dateValue.split("\\.");
		//String[ HH, mm, ss]
		String[] time = timeValue.split("\\.");

		// Starts at the current time in the default time zone. set() then overrides every field
		// except milliseconds.
		GregorianCalendar cal = new GregorianCalendar();
		// Months are zero-based in Calendar, hence the minus one. Two-digit years 85 to 99 are
		// read as 19yy and the others as 20yy, so "05.03.24" becomes 5 March 2024 and "05.03.95"
		// 5 March 1995. Milliseconds are not set and keep the current time's value. Fewer than
		// three dot-separated parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException.
		int year = Integer.parseInt(date[2]);
		cal.set(year + (year >= 85 ? 1900 : 2000), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]),
				Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));

		mDate = cal.getTime();
	}

	/*=============================================================================================*/

	@Override
	public String toString() {
		return mDate.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = o instanceof EDFDate;
		if (equal) {
			EDFDate other = (EDFDate) o;

			equal &= this.getClass().equals(other.getClass());
			// Compares the second-precision text of each date, so two dates that differ only in
			// milliseconds are equal.
			equal &= (this.mDate.toString().compareTo(other.mDate.toString()) == 0);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * @return the edf date (dd.MM.yy) of this object.
	 */
	public byte[] getEDFDateValue() {
		// Formats in the default time zone, giving eight characters such as "05.03.24".
		return EDF_DATE_FORMAT.format(mDate).getBytes();
	}

	/**
	 * @return the edf time (HH.mm.ss) of this object.
	 */
	public byte[] getEDFTimeValue() {
		return EDF_TIME_FORMAT.format(mDate).getBytes();
	}

	/**
	 * @return the edf plus date (dd-MMM-yyyy) of this object.
	 */
	public byte[] getEDFPlusDateValue() {
		// The month abbreviation is English. Upper-casing gives text such as "05-MAR-2024".
		return EDF_PLUS_FULL_DATE_FORMAT.format(mDate).toUpperCase().getBytes();
	}

	public Date getDate() {
		return mDate;
	}
}
