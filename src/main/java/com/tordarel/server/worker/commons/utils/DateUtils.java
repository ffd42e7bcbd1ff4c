/*
 * Static helpers for measuring and formatting durations and for converting among Date, Instant and
 * LocalDateTime. A duration is taken in milliseconds, with a missing start or end replaced by the
 * current time. It is then rendered as short text that shows at most the two largest units.
 */
package com.tordarel.server.worker.commons.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {
	
	public static long getDurationMs(Date start, Date end) {
		// If only end is null, the duration runs up to now. If only start is null, it is end minus
		// now.
		if (start == null && end == null) {
			return 0;
		}
		return (end != null ? end : new Date()).getTime() - (start != null ? start : new Date()).getTime();
	}
	
	public static String getDurationString(Date start, Date end) {
		return getDurationString(getDurationMs(start, end));
	}
	
	public static String getDurationString(long durationMs) {
		String result;
		long days = 0, hours = 0, mins = 0, secs = 0;
		
		// Negative durations also take this branch, giving text such as "-5 ms".
		if (durationMs < 1000) {
			result = durationMs + " ms";
		} else {
			secs = durationMs / 1000;

			// Carries are strict, so exactly 60000 ms stays "60 secs". For example, 3725000 ms
			// gives 3725 secs, then 62 mins 5 secs, then 1 hr 2 mins.
			if (secs > 60) {
				mins = secs / 60;
				secs %= 60;

				if (mins > 60) {
					hours = mins / 60;
					mins %= 60;
					if (hours > 24) {
						days = hours / 24;
						hours %= 24;
					}
				}
			}

			result = getTimeString(days, hours, mins, secs);
		}
		
		return result;
	}
	
	private static String getTimeString(long days, long hours, long mins, long secs) {
		StringBuilder result = new StringBuilder();
		if (days > 0) {
			result.append(days);
			if (days == 1) {
				result.append(" day");
			} else {
				result.append(" days");
			}
		}
		if (hours > 0) {
			if (result.length() != 0) {
				result.append(" ");
			}
			result.append(hours);
			if (hours == 1) {
				result.append(" hr");
			} else {
				result.append(" hrs");
			}
		}
		// Minutes are dropped once days appear, and seconds once hours or days appear. So 3725000
		// ms prints "1 hr 2 mins".
		if (mins > 0 && days == 0) {
			if (result.length() != 0) {
				result.append(" ");
			}
			result.append(mins);
			if (mins == 1) {
				result.append(" min");
			} else {
				result.append(" mins");
			}
		}
		if (secs > 0 && days == 0 && hours == 0) {
			if (result.length() != 0) {
				result.append(" ");
			}
			result.append(secs);
			if (secs == 1) {
				result.append(" sec");
			} else {
				result.append(" secs");
			}
		}
		
		return result.toString();
	}
	
	public static Date getCurrentTime() {
		return new Date();
	}
	
	public static Date instantToDate(Instant instant) {
		if (instant == null) {
			return null;
		}
		return Date.from(instant);
	}
	
	public static Instant dateToInstant(Date date) {
		if (date == null) {
			return null;
		}
		
		return date.toInstant();
	}
	
	/**
	 * @param year
	 * @param month
	 * @param dayOfMonth
	 * @param hour
	 * @param minute
	 * @param second
	 * @param milis
	 * @return {@link LocalDateTime}
	 */
	public static LocalDateTime getLocalDateTime(int year, int month, int dayOfMonth, int hour, int minute, int second, int milis) {
		// milis is scaled to nanoseconds, so only 0 to 999 fits; LocalDateTime.of rejects larger
		// results.
		return LocalDateTime.of(year, month, dayOfMonth, hour, minute, second, milis * 1000000);
	}
	
	/**
	 * @param msec
	 * @return nanoseconds representation of given milliseconds
	 */
	public static int msToNano(int msec) {
		// int multiplication overflows for inputs above 2147 ms in magnitude.
		return msec * 1000000;
	}
	
	public static Instant localDateTimeToInstant(LocalDateTime dateTime) {
		// Uses the JVM default time zone, so the same local time gives different instants on hosts
		// configured differently.
		return dateTime != null ? dateTime.atZone(ZoneId.systemDefault()).toInstant() : null;
		
	}
}
