/*
 * Stand-in for the ETL engine's DateFormatterFactory: a date format for a format string, a
 * locale and a time zone. Format strings may carry the "java:" prefix; the pattern follows
 * java.text.SimpleDateFormat. Invalid patterns, locales or time zones give an
 * IllegalArgumentException.
 */
package org.jetel.util.formatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

import org.jetel.util.MiscUtils;

public final class DateFormatterFactory {

	private static final String JAVA_PREFIX = "java:";

	private DateFormatterFactory() {
	}

	public static DateFormat getFormatter(String format, String locale, String timeZone) {
		String pattern = format == null ? "yyyy-MM-dd HH:mm:ss" : format;
		if (pattern.startsWith(JAVA_PREFIX)) {
			pattern = pattern.substring(JAVA_PREFIX.length());
		}
		Locale loc = MiscUtils.createLocale(locale);
		SimpleDateFormat result = new SimpleDateFormat(pattern, loc);
		result.setLenient(false);
		if (timeZone != null && !timeZone.trim().isEmpty()) {
			String zone = timeZone.startsWith(JAVA_PREFIX) ? timeZone.substring(JAVA_PREFIX.length()) : timeZone;
			try {
				result.setTimeZone(TimeZone.getTimeZone(ZoneId.of(zone.trim())));
			} catch (java.time.DateTimeException e) {
				throw new IllegalArgumentException("Invalid time zone '" + timeZone + "'", e);
			}
		}
		return result;
	}
}
