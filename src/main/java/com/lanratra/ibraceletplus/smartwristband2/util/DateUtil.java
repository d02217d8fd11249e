package com.lanratra.ibraceletplus.smartwristband2.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic for the history screens. Weeks run Monday to Sunday, and week 1 of a year is the
 * week holding its first Thursday, so a week's Sunday always lies in the year of its number.
 */
public class DateUtil {

	private static Calendar weekCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// A first week needs at least four of its days inside the year, which is the
		// first-Thursday rule.
		cal.setMinimalDaysInFirstWeek(4);
		cal.setTime(date);
		return cal;
	}

	public static Date dateAddDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * Calendar.add clamps the day to the target month's length: 31 January plus one month gives
	 * the last day of February.
	 */
	public static Date dateAddMonth(Date date, int months) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
	}

	/**
	 * Around New Year the week number can belong to the neighbouring year: a late-December date
	 * may be week 1, and an early-January one week 52 or 53. getYear gives the calendar year, not
	 * this week's year.
	 */
	public static int getYearWeek(Date date) {
		return weekCalendar(date).get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Monday of the date's week, at the date's time of day.
	 */
	public static Date getFirstOFWeek(Date date) {
		Calendar cal = weekCalendar(date);
		// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7; Sunday is the last day of its week.
		int back = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -back);
		return cal.getTime();
	}

	/**
	 * Sunday of the date's week.
	 */
	public static Date getLastWeekday(Date date) {
		return dateAddDay(getFirstOFWeek(date), 6);
	}

	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	public static String toDateYYYYMMDD(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}

	public static String toDateYYYYMM(Date date) {
		return new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(date);
	}

	/**
	 * Elapsed seconds as "HH:mm:ss"; hours go past 24 instead of wrapping.
	 */
	public static String getTime(long seconds) {
		// For example, 3725 gives "01:02:05" and 90000 gives "25:00:00".
		return String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * Minutes as "HH:MM".
	 */
	public static String getHM(int minutes) {
		// For example, 125 gives "02:05" and 1500 gives "25:00".
		return String.format(Locale.getDefault(), "%1$02d:%2$02d", minutes / 60, minutes % 60);
	}
}
