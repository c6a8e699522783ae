package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Date, time and scheduling helpers for profiles.
 *
 * Stored formats: a time is "hour:minute" and a date is "monthDay,month,year" (month 0-based, as
 * in android.text.format.Time and Calendar), both without padding; parsing also accepts padded
 * values.
 *
 * A run of a profile is one window on one day: from its start time to its end time, on the next
 * day when the end time is earlier than the start time, and of zero length when both are equal
 * (senders). Weekday flags (0 = Sunday ... 6 = Saturday) choose the days; monthly, yearly and
 * weekly repeats keep the day of month, the day and month, or the weekday of the start date;
 * without any of them every day qualifies. A profile that repeats by weekdays but not weekly runs
 * on its days until its end date, which is set to the last of those days within one week.
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Longest search for the next run: a yearly repeat on 29 February needs up to four years.
	 */
	private static final int MAX_SEARCH_DAYS = 4 * 366 + 2;

	private static final int DAYS_IN_WEEK = 7;

	// ////////////////////////////////////////
	// FORMAT / PARSE
	// ////////////////////////////////////////

	public static String getDateString(int monthDay, int month, int year) {
		// Month is 0-based: monthDay 5 with month 2 is 5 March. No padding is added.
		return monthDay + UiConst.DAY_DELIM + month + UiConst.DAY_DELIM + year;
	}

	public static String getTimeString(int hour, int minute) {
		// Not padded: 9 and 5 give "9" + TIME_DELIM + "5".
		return hour + UiConst.TIME_DELIM + minute;
	}

	/**
	 * "09:05" in 24-hour format, "9:05 AM" otherwise.
	 */
	public static String getShowTimeString(int hour, int min, boolean is24) {
		if (is24) {
			return UiUtils.pad(hour) + UiConst.TIME_DELIM + UiUtils.pad(min);
		}
		// 0 shows as 12 AM, 12 as 12 PM, 13 as 1 PM.
		int hour12 = hour % 12 == 0 ? 12 : hour % 12;
		// AM/PM words come from the default locale.
		String[] amPm = new DateFormatSymbols().getAmPmStrings();
		return hour12 + UiConst.TIME_DELIM + UiUtils.pad(min) + UiConst.SPACE_STR + (hour < 12 ? amPm[0] : amPm[1]);
	}

	/**
	 * {hour, minute} of "H:M" (padded or not), or null.
	 */
	public static int[] parseTime(String timeStr) {
		if (TextUtils.isEmpty(timeStr)) {
			return null;
		}
		// split takes a regular expression. Parts after the second are ignored, and "09" parses as
		// 9.
		String[] parts = timeStr.split(UiConst.TIME_DELIM);
		if (parts.length < 2) {
			return null;
		}
		try {
			int[] result = new int[2];
			// Values are not range-checked. Calendar is lenient, so 25:70 rolls over into the next
			// day.
			result[UiConst.IND_TIME_HOUR] = Integer.parseInt(parts[0].trim());
			result[UiConst.IND_TIME_MIN] = Integer.parseInt(parts[1].trim());
			return result;
		} catch (NumberFormatException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "parseTime wrong time " + timeStr);
			}
			return null;
		}
	}

	/**
	 * {monthDay, month (0-based), year} of "D,M,Y" (padded or not), or null.
	 */
	public static int[] parseDate(String dateStr) {
		if (TextUtils.isEmpty(dateStr)) {
			return null;
		}
		String[] parts = dateStr.split(UiConst.DAY_DELIM);
		if (parts.length < 3) {
			return null;
		}
		try {
			int[] result = new int[3];
			result[UiConst.IND_DAY_MONTH_DAY] = Integer.parseInt(parts[0].trim());
			result[UiConst.IND_DAY_MONTH] = Integer.parseInt(parts[1].trim());
			result[UiConst.IND_DAY_YEAR] = Integer.parseInt(parts[2].trim());
			return result;
		} catch (NumberFormatException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "parseDate wrong date " + dateStr);
			}
			return null;
		}
	}

	/**
	 * {monthDay, month (0-based), year} of millis.
	 */
	public static int[] getDateArr(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		int[] result = new int[3];
		result[UiConst.IND_DAY_MONTH_DAY] = cal.get(Calendar.DAY_OF_MONTH);
		result[UiConst.IND_DAY_MONTH] = cal.get(Calendar.MONTH);
		result[UiConst.IND_DAY_YEAR] = cal.get(Calendar.YEAR);
		return result;
	}

	public static Date getDate(int hour, int min, int monthDay, int month, int year) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes milliseconds and the other fields. Without it the current millisecond
		// would leak into the result and break minute comparisons.
		cal.clear();
		cal.set(year, month, monthDay, hour, min, 0);
		return cal.getTime();
	}

	/**
	 * Millis of timeStr on dateStr; a null date means today. -1 when the time can't be read.
	 */
	public static long getTimeMillisec(String timeStr, String dateStr) {
		int[] time = parseTime(timeStr);
		if (time == null) {
			// -1 marks an unreadable time.
			return UiConst.NO_LONG_VALUE;
		}
		int[] date = parseDate(dateStr);
		if (date == null) {
			// A null or unreadable date means today.
			return getTimeMillisecInDay(time, System.currentTimeMillis());
		}
		return getDate(time[UiConst.IND_TIME_HOUR], time[UiConst.IND_TIME_MIN],
				date[UiConst.IND_DAY_MONTH_DAY], date[UiConst.IND_DAY_MONTH], date[UiConst.IND_DAY_YEAR]).getTime();
	}

	/**
	 * Millis of hourMin on the day of dayMillis; the start of that day when hourMin is null.
	 */
	public static long getTimeMillisecInDay(int[] hourMin, long dayMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayMillis);
		setTimeOfDay(cal, hourMin);
		return cal.getTimeInMillis();
	}

	private static void setTimeOfDay(Calendar cal, int[] hourMin) {
		cal.set(Calendar.HOUR_OF_DAY, hourMin != null ? hourMin[UiConst.IND_TIME_HOUR] : 0);
		cal.set(Calendar.MINUTE, hourMin != null ? hourMin[UiConst.IND_TIME_MIN] : 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	// ////////////////////////////////////////
	// NOW
	// ////////////////////////////////////////

	/**
	 * True when time falls in the same minute as now.
	 */
	public static boolean isNow(long time, long now) {
		// Compares whole minutes since the epoch: 10:00:01 and 10:00:59 match, but 10:00:59.999
		// and 10:01:00 do not.
		return time / UiConst.MIN_TO_MILISEC == now / UiConst.MIN_TO_MILISEC;
	}

	/**
	 * Same as isNow(long, long); without start millis, the start time today is used.
	 */
	public static boolean isNow(String startTimeStr, long startMillis, long now) {
		// A start of 0 or less means none is stored.
		long start = startMillis > 0 ? startMillis : getTimeMillisec(startTimeStr, null);
		return start > 0 && isNow(start, now);
	}

	/**
	 * True when now lies between start (or its minute) and end. Without millis, the times today are
	 * used, the end on the next day when it is earlier than the start.
	 */
	public static boolean isRunNow(String startTimeStr, String endTimeStr, long startMillis, long endMillis, long now) {
		long start = startMillis > 0 ? startMillis : getTimeMillisec(startTimeStr, null);
		long end = endMillis;
		if (end <= 0) {
			end = getTimeMillisec(endTimeStr, null);
			// An overnight window such as 22:00 to 06:00 ends the next morning.
			if (end > 0 && end < start) {
				end = addDays(end, 1);
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "isRunNow start=" + new Date(start) + " end=" + new Date(end) + " now=" + new Date(now));
		}
		// A zero-length run (end equal to start) is never running here.
		if (start <= 0 || end <= 0 || end <= start) {
			return false;
		}
		// A start later in the current minute already counts as running.
		return (start <= now || isNow(start, now)) && now < end;
	}

	// ////////////////////////////////////////
	// RUN WINDOWS
	// ////////////////////////////////////////

	/**
	 * {start, end} of the profile's run on the day of dayMillis.
	 */
	private static long[] getRunOnDay(int[] startTime, int[] endTime, long dayMillis) {
		long start = getTimeMillisecInDay(startTime, dayMillis);
		long end = getTimeMillisecInDay(endTime, dayMillis);
		// Only a strictly earlier end moves to the next day. Equal times stay a zero-length run.
		if (end < start) {
			end = addDays(end, 1);
		}
		return new long[] { start, end };
	}

	private static long addDays(long millis, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		// Adding calendar days keeps the wall-clock time across daylight-saving changes, unlike
		// adding 24 hours.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}

	private static boolean isRepeating(Profile profile) {
		return profile.hasRepeat() || profile.getRepeateWeekly() || profile.getRepeatMonthly() || profile.getRepeatYearly();
	}

	/**
	 * Whether the profile may run on the day in cal. refDate is the start date {monthDay, month,
	 * year} the weekly, monthly and yearly repeats keep; null when there is none.
	 */
	private static boolean isRunDay(Profile profile, Calendar cal, int[] refDate) {
		if (profile.hasRepeatByDays()) {
			// DAY_OF_WEEK runs 1 (Sunday) to 7, so minus 1 gives the 0-6 flag index. Weekday flags
			// override the other repeats.
			return profile.getRepeatByDay(cal.get(Calendar.DAY_OF_WEEK) - 1);
		}
		if (refDate == null) {
			return true;
		}
		// Checked in order monthly, yearly, weekly, and the first one set wins. A monthly repeat
		// on day 31 skips shorter months.
		if (profile.getRepeatMonthly()) {
			return cal.get(Calendar.DAY_OF_MONTH) == refDate[UiConst.IND_DAY_MONTH_DAY];
		}
		if (profile.getRepeatYearly()) {
			return cal.get(Calendar.DAY_OF_MONTH) == refDate[UiConst.IND_DAY_MONTH_DAY]
					&& cal.get(Calendar.MONTH) == refDate[UiConst.IND_DAY_MONTH];
		}
		if (profile.getRepeateWeekly()) {
			Calendar ref = Calendar.getInstance();
			// clear() keeps the time fields of now out of the weekday calculation.
			ref.clear();
			ref.set(refDate[UiConst.IND_DAY_YEAR], refDate[UiConst.IND_DAY_MONTH], refDate[UiConst.IND_DAY_MONTH_DAY]);
			return cal.get(Calendar.DAY_OF_WEEK) == ref.get(Calendar.DAY_OF_WEEK);
		}
		return true;
	}

	/**
	 * The first run that is still on at from (or starts later), not before the start date's day.
	 * With limitByEndDate, a profile that does not repeat weekly, monthly or yearly gets no run that
	 * ends after its end date and end time. {-1, -1} when none is found.
	 */
	private static long[] findRun(Profile profile, long from, boolean limitByEndDate) {
		long[] notFound = { UiConst.NO_LONG_VALUE, UiConst.NO_LONG_VALUE };
		int[] startTime = profile.getStartTimeArr();
		if (startTime == null) {
			return notFound;
		}
		int[] endTime = profile.getEndTimeArr();
		if (endTime == null) {
			// A missing end time makes every run zero-length at the start time.
			endTime = startTime;
		}
		int[] startDate = parseDate(profile.getStartDate());

		long bound = UiConst.NO_LONG_VALUE;
		// Repeating profiles are never bounded by their end date.
		if (limitByEndDate && !isRepeating(profile) && profile.getEndDate() != null) {
			bound = getTimeMillisec(profile.getEndTimeStr(), profile.getEndDate());
		}

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		// Midnight of the day of from.
		setTimeOfDay(day, null);
		if (startDate != null) {
			long startDay = getDate(0, 0, startDate[UiConst.IND_DAY_MONTH_DAY], startDate[UiConst.IND_DAY_MONTH],
					startDate[UiConst.IND_DAY_YEAR]).getTime();
			if (startDay > day.getTimeInMillis()) {
				day.setTimeInMillis(startDay);
			} else {
				// a run that began yesterday may still be on
				day.add(Calendar.DAY_OF_MONTH, -1);
			}
		} else {
			// Steps back one day so an overnight run that began yesterday is found.
			day.add(Calendar.DAY_OF_MONTH, -1);
		}

		for (int i = 0; i < MAX_SEARCH_DAYS; i++) {
			if (isRunDay(profile, day, startDate)) {
				long[] run = getRunOnDay(startTime, endTime, day.getTimeInMillis());
				// a zero-length run (sender) still counts during its own minute
				boolean notPassed = run[0] == run[1] ? (run[0] > from || isNow(run[0], from)) : run[1] > from;
				if (notPassed) {
					// Runs are found in time order, so once one ends past the bound no later run
					// can fit.
					if (bound > 0 && run[1] > bound) {
						return notFound;
					}
					return run;
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return notFound;
	}

	/**
	 * Next run {start, end} of the profile from its time of day and repeat rules: the run that is
	 * on at from, or the next one. {-1, -1} when there is none.
	 */
	public static long[] getProfileNextRunTime(Profile profile, long from) {
		long[] result = findRun(profile, from, true);
		if (Log.IS_LOG) {
			Log.i(TAG, "getProfileNextRunTime from=" + new Date(from) + " start=" + new Date(result[0]) + " end="
					+ new Date(result[1]));
		}
		return result;
	}

	/**
	 * {start, end} of the next valid run from now (the run on now included). For weekday repeats
	 * that don't repeat weekly, the end is the end of the last of those days within a week.
	 * {-1, -1} when there is none.
	 */
	public static long[] getCorrectStartAndEndStatusDay(Profile profile, long now) {
		long[] result = findRun(profile, now, false);
		// Only weekday profiles with no repeat get the end widened to the end of their week.
		if (result[0] > 0 && profile.hasRepeatByDays() && !isRepeating(profile)) {
			// The run's own start decides which week is scanned.
			result[1] = getCorrectEndStatusDay(profile, result[0], result[0]);
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "getCorrectStartAndEndStatusDay start=" + new Date(result[0]) + " end=" + new Date(result[1]));
		}
		return result;
	}

	/**
	 * End of the last weekday run within the week that begins on the day of startMillis (or of
	 * startTimeMillis when startMillis is not set); the end of that first day's run when no weekday
	 * is chosen.
	 */
	public static long getCorrectEndStatusDay(Profile profile, long startTimeMillis, long startMillis) {
		long dayMillis = startMillis > 0 ? startMillis : startTimeMillis;
		int[] startTime = profile.getStartTimeArr();
		int[] endTime = profile.getEndTimeArr();
		if (endTime == null) {
			endTime = startTime;
		}
		// This is the end of the first day's run, kept when no weekday flag matches.
		long end = getRunOnDay(startTime, endTime, dayMillis)[1];
		if (profile.hasRepeatByDays()) {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(dayMillis);
			// The last flagged day of the seven wins. From a Monday with Monday and Wednesday
			// flagged, the end is Wednesday's run end, or Thursday morning for an overnight
			// window.
			for (int i = 0; i < DAYS_IN_WEEK; i++) {
				if (profile.getRepeatByDay(day.get(Calendar.DAY_OF_WEEK) - 1)) {
					end = getRunOnDay(startTime, endTime, day.getTimeInMillis())[1];
				}
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return end;
	}

	// ////////////////////////////////////////
	// PROFILE DATES
	// ////////////////////////////////////////

	/**
	 * Sets the start date to the day of millis; none for millis <= 0.
	 */
	public static void setStartDayToProfile(Profile profile, long millis) {
		// 0 or less clears the date.
		profile.setStartDate(millis > 0 ? getDateString(millis) : null);
	}

	/**
	 * Sets the end date to the day of millis; none for millis <= 0.
	 */
	public static void setEndDayToProfile(Profile profile, long millis) {
		profile.setEndDate(millis > 0 ? getDateString(millis) : null);
	}

	public static void setStartEndDaysToProfile(Profile profile, long[] startEnd) {
		if (startEnd == null || startEnd.length < 2) {
			return;
		}
		setStartDayToProfile(profile, startEnd[0]);
		setEndDayToProfile(profile, startEnd[1]);
	}

	private static String getDateString(long millis) {
		int[] date = getDateArr(millis);
		return getDateString(date[UiConst.IND_DAY_MONTH_DAY], date[UiConst.IND_DAY_MONTH], date[UiConst.IND_DAY_YEAR]);
	}

	/**
	 * {start, end} millis from the profile's times and dates. Without an end date the end falls on
	 * the start day, or on the next day when the end time is earlier than the start time.
	 */
	private static long[] getProfileStartEnd(Profile profile) {
		long start = getTimeMillisec(profile.getStartTimeStr(), profile.getStartDate());
		long end;
		if (profile.getEndDate() != null) {
			end = getTimeMillisec(profile.getEndTimeStr(), profile.getEndDate());
		} else {
			// Without an end date, the end time is placed on the start date.
			end = getTimeMillisec(profile.getEndTimeStr(), profile.getStartDate());
			if (end > 0 && end < start) {
				end = addDays(end, 1);
			}
		}
		return new long[] { start, end };
	}

	/**
	 * For a profile with explicit dates: when its end falls before its start, moves the end to the
	 * start day (the next day when the end time is earlier than the start time). True if changed.
	 */
	public static boolean correctEndDay(Profile profile) {
		if (profile.getStartDate() == null) {
			return false;
		}
		long start = getTimeMillisec(profile.getStartTimeStr(), profile.getStartDate());
		long end = profile.getEndDate() != null ? getTimeMillisec(profile.getEndTimeStr(), profile.getEndDate())
				: UiConst.NO_LONG_VALUE;
		// Nothing changes when the start is unreadable or the end is not before it. A missing end
		// date counts as before the start.
		if (start <= 0 || (end > 0 && end >= start)) {
			return false;
		}
		long newEnd = getTimeMillisec(profile.getEndTimeStr(), profile.getStartDate());
		if (newEnd > 0 && newEnd < start) {
			newEnd = addDays(newEnd, 1);
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "correctEndDay end=" + new Date(end) + " -> " + new Date(newEnd));
		}
		// Falls back to the start day when the end time is unreadable.
		setEndDayToProfile(profile, newEnd > 0 ? newEnd : start);
		return true;
	}

	// ////////////////////////////////////////
	// DURATIONS
	// ////////////////////////////////////////

	/**
	 * Where the profile's start stands against now: -1 passed, 0 on now, 1 later (then the wait is
	 * appended to durationOut). With useNow false the current time is taken instead of now.
	 */
	public static int getStartInString(Context context, StringBuilder durationOut, Profile profile, boolean useNow, long now) {
		if (!useNow) {
			now = System.currentTimeMillis();
		}
		long[] startEnd = getProfileStartEnd(profile);
		long start = startEnd[0];
		long end = startEnd[1];
		int result;
		// An unreadable start counts as passed.
		if (start <= 0) {
			result = -1;
		} else if (isNow(start, now)) {
			result = 0;
		} else if (start > now) {
			result = 1;
			durationOut.append(getDurationText(context, start - now));
		} else if (end > now) {
			result = 0;
		} else {
			result = -1;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "getStartInString start=" + new Date(start) + " end=" + new Date(end) + " now=" + new Date(now)
					+ " result=" + result + " duration=" + durationOut);
		}
		return result;
	}

	/**
	 * Time left until endTime, or null when there is no end time (-1).
	 */
	public static String getDurationString(Context context, long endTime) {
		if (endTime <= 0) {
			return null;
		}
		// Clamped at 0, so an end already past shows as 0 minutes.
		return getDurationText(context, Math.max(0, endTime - System.currentTimeMillis()));
	}

	/**
	 * "1 d 2 h 5 min", rounded up to whole minutes; parts that are 0 are left out except minutes
	 * when everything is 0.
	 */
	private static String getDurationText(Context context, long millis) {
		// Rounds up: 61 s gives 2 min. 90,061,000 ms gives 1502 min, which is 1 d 1 h 2 min.
		long minutes = (millis + UiConst.MIN_TO_MILISEC - 1) / UiConst.MIN_TO_MILISEC;
		long days = minutes / (24 * 60);
		minutes -= days * 24 * 60;
		long hours = minutes / 60;
		minutes -= hours * 60;
		StringBuilder buf = new StringBuilder();
		if (days > 0) {
			buf.append(context.getString(R.string.duration_days, days));
		}
		if (hours > 0) {
			if (buf.length() > 0) buf.append(UiConst.SPACE_STR);
			buf.append(context.getString(R.string.duration_hours, hours));
		}
		// Everything 0 still shows "0 min".
		if (minutes > 0 || buf.length() == 0) {
			if (buf.length() > 0) buf.append(UiConst.SPACE_STR);
			buf.append(context.getString(R.string.duration_minutes, minutes));
		}
		return buf.toString();
	}

	// ////////////////////////////////////////
	// NETWORK
	// ////////////////////////////////////////

	/**
	 * Whether mobile data is switched on (not whether it is the active network).
	 */
	public static boolean isMobileDataEnabled(Context context) {
		boolean enabled;
		// From API 26 TelephonyManager answers this directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			enabled = tm != null && tm.isDataEnabled();
		} else {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				// Before API 26 only a hidden ConnectivityManager method gives the setting, so it
				// is called through reflection.
				Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
				method.setAccessible(true);
				enabled = (Boolean) method.invoke(cm);
			} catch (Exception e) {
				// no such hidden method: fall back to a connected mobile network
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				enabled = info != null && info.isConnected();
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "isMobileDataEnabled " + enabled);
		}
		return enabled;
	}
}
