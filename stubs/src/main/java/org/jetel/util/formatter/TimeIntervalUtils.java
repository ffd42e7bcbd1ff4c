/*
 * Stand-in for the ETL engine's TimeIntervalUtils: durations written for people ("1h 5m 3s").
 */
package org.jetel.util.formatter;

public final class TimeIntervalUtils {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private TimeIntervalUtils() {
	}

	/** The interval in milliseconds as days, hours, minutes, seconds and milliseconds; zero parts are left out. */
	public static String formatInterval(long millis) {
		if (millis == 0) {
			return "0ms";
		}
		StringBuilder sb = new StringBuilder();
		long rest = millis;
		if (rest < 0) {
			sb.append('-');
			rest = -rest;
		}
		rest = append(sb, rest, DAY, "d");
		rest = append(sb, rest, HOUR, "h");
		rest = append(sb, rest, MINUTE, "m");
		rest = append(sb, rest, SECOND, "s");
		append(sb, rest, 1, "ms");
		return sb.toString().trim();
	}

	private static long append(StringBuilder sb, long rest, long unit, String suffix) {
		long count = rest / unit;
		if (count > 0) {
			sb.append(count).append(suffix).append(' ');
		}
		return rest % unit;
	}
}
