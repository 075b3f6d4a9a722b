/*
 * Static helpers for card data: mapping an EDF start time onto the noon-anchored session it
 * belongs to, building calendars from dates, measuring minute gaps and flattening a directory tree
 * into its files. The class holds no state and cannot be instantiated.
 */
package syneza.cardtocloud;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class EcoUtils {
	private EcoUtils() {}

	/**
	 * The calendar is cloned so the caller's copy is untouched. A start before noon belongs to the
	 * previous day's session: 02:30 on the 5th gives 12:00 on the 4th, while 14:00 on the 5th
	 * gives 12:00 on the 5th.
	 */
	public static Calendar edfStartDateToSessionDate(Calendar edfStartDate) {
		Calendar result = (Calendar) edfStartDate.clone();
		int hour = 12;
		if (result.get(Calendar.HOUR_OF_DAY) < hour) {
			result.add(Calendar.DATE, -1);
		}

		result.set(Calendar.HOUR_OF_DAY, hour);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	public static Calendar edfStartDateToCalendar(Date d) {
		Calendar result = Calendar.getInstance();
		result.setTime(d);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	/**
	 * Integer division truncates before the absolute value is taken, so a gap of 90 seconds in
	 * either direction yields 1.
	 */
	public static long differenceInMinutes(Calendar obj1, Calendar obj2) {
		long millis1 = obj1.getTimeInMillis();
		long millis2 = obj2.getTimeInMillis();
		int millisInOneMinute = 1000 * 60;
		long result = (millis1 - millis2) / millisInOneMinute;
		return Math.abs(result);
	}

	public static File[] listFilesRecursively(File dir) {
		Collection<File> files = listFiles(dir);
		return files.toArray(new File[files.size()]);
	}

	/**
	 * Works depth-first and returns only non-directory entries. A null listing, as for a plain
	 * file or an unreadable directory, yields an empty list.
	 */
	private static List<File> listFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return Collections.emptyList();
		} else {
			List<File> list = new ArrayList<>();
			for (File file : files) {
				if (file.isDirectory()) {
					list.addAll(listFiles(file));
				} else {
					list.add(file);
				}
			}
			return list;
		}
	}
}
