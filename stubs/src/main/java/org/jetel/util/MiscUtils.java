/*
 * Stand-in for the ETL engine's MiscUtils: locales, the default time zone and safe reads of
 * environment variables and system properties.
 */
package org.jetel.util;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class MiscUtils {

	private MiscUtils() {
	}

	/**
	 * The locale of a locale string such as "en", "en.US", "en_US" or "en-US"; null or an empty
	 * string give the JVM's default locale.
	 */
	public static Locale createLocale(String localeStr) {
		if (localeStr == null || localeStr.trim().isEmpty()) {
			return Locale.getDefault();
		}
		String[] parts = localeStr.trim().split("[._\\-]", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/** The string form of a locale as {@link #createLocale(String)} reads it: "en.US". */
	public static String localeToString(Locale locale) {
		if (locale == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(locale.getLanguage());
		if (!locale.getCountry().isEmpty()) {
			sb.append('.').append(locale.getCountry());
			if (!locale.getVariant().isEmpty()) {
				sb.append('.').append(locale.getVariant());
			}
		}
		return sb.toString();
	}

	/** All locales of the JVM keyed by their string form, sorted by it. */
	public static Map<String, Locale> getAvailableLocales() {
		Map<String, Locale> result = new TreeMap<>();
		for (Locale locale : Locale.getAvailableLocales()) {
			if (!locale.getLanguage().isEmpty()) {
				result.put(localeToString(locale), locale);
			}
		}
		return result;
	}

	/** The id of the JVM's default time zone. */
	public static String getDefaultTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** The environment variable, or null when it is not set or may not be read. */
	public static String getEnvSafe(String name) {
		try {
			return System.getenv(name);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The system property, or null when it is not set or may not be read. */
	public static String getSystemPropertySafe(String name) {
		try {
			return System.getProperty(name);
		} catch (SecurityException e) {
			return null;
		}
	}
}
