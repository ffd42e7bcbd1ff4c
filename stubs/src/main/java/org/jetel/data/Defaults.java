// Stand-in for the ETL engine's engine defaults: settings every component falls back to, each overridable by a system
// property of the same name (e.g. -DRecord.RECORD_LIMIT_SIZE=...).
package org.jetel.data;

import java.util.Locale;
import java.util.Properties;

public final class Defaults {

	private Defaults() {
	}

	private static final Properties snapshot = new Properties();

	private static String get(String key, String defaultValue) {
		String value = System.getProperty(key, defaultValue);
		snapshot.setProperty(key, value);
		return value;
	}

	private static int getInt(String key, int defaultValue) {
		String value = System.getProperty(key, String.valueOf(defaultValue));
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static final String DEFAULT_LOCALE = get("DEFAULT_LOCALE", Locale.getDefault().toString());

	/** Separates several paths given in one text (file URL lists). */
	public static final String DEFAULT_PATH_SEPARATOR_REGEX = get("DEFAULT_PATH_SEPARATOR_REGEX", "[;\\n]");

	public static final class Record {
		private Record() {
		}

		public static final int RECORD_INITIAL_SIZE = getInt("Record.RECORD_INITIAL_SIZE", 65536);

		public static final int RECORD_LIMIT_SIZE = getInt("Record.RECORD_LIMIT_SIZE", 268435456);
	}

	public static final class DataFormatter {
		private DataFormatter() {
		}

		public static final String DEFAULT_CHARSET_ENCODER = get("DataFormatter.DEFAULT_CHARSET_ENCODER", "UTF-8");

		/** Separates alternative delimiters written in one delimiter text. */
		public static final String DELIMITER_DELIMITERS = get("DataFormatter.DELIMITER_DELIMITERS", "\\|");

		/** DELIMITER_DELIMITERS quoted for String.split. */
		public static final String DELIMITER_DELIMITERS_REGEX = java.util.regex.Pattern.quote(DELIMITER_DELIMITERS);
	}

	public static final class DataFieldMetadata {
		private DataFieldMetadata() {
		}

		public static final int DECIMAL_LENGTH = getInt("DataFieldMetadata.DECIMAL_LENGTH", 12);

		public static final int DECIMAL_SCALE = getInt("DataFieldMetadata.DECIMAL_SCALE", 2);
	}

	/** The current values of all defaults, by key. */
	public static Properties getPropertiesSnapshot() {
		Properties copy = new Properties();
		copy.putAll(snapshot);
		copy.setProperty("Record.RECORD_INITIAL_SIZE", String.valueOf(Record.RECORD_INITIAL_SIZE));
		copy.setProperty("Record.RECORD_LIMIT_SIZE", String.valueOf(Record.RECORD_LIMIT_SIZE));
		copy.setProperty("DataFormatter.DEFAULT_CHARSET_ENCODER", DataFormatter.DEFAULT_CHARSET_ENCODER);
		copy.setProperty("DataFormatter.DELIMITER_DELIMITERS", DataFormatter.DELIMITER_DELIMITERS);
		copy.setProperty("DataFieldMetadata.DECIMAL_LENGTH", String.valueOf(DataFieldMetadata.DECIMAL_LENGTH));
		copy.setProperty("DataFieldMetadata.DECIMAL_SCALE", String.valueOf(DataFieldMetadata.DECIMAL_SCALE));
		return copy;
	}
}
