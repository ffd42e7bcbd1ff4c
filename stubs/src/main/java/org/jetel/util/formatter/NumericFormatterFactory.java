/*
 * Stand-in for the ETL engine's NumericFormatterFactory: a number format for a format string
 * (java.text.DecimalFormat pattern, optionally with the "java:" prefix) and a locale. Invalid
 * patterns give an IllegalArgumentException.
 */
package org.jetel.util.formatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.jetel.util.MiscUtils;

public final class NumericFormatterFactory {

	private static final String JAVA_PREFIX = "java:";

	private NumericFormatterFactory() {
	}

	public static NumberFormat getFormatter(String format, String locale) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(MiscUtils.createLocale(locale));
		if (format == null || format.isEmpty()) {
			return NumberFormat.getInstance(MiscUtils.createLocale(locale));
		}
		String pattern = format.startsWith(JAVA_PREFIX) ? format.substring(JAVA_PREFIX.length()) : format;
		DecimalFormat result = new DecimalFormat(pattern, symbols);
		result.setParseBigDecimal(true);
		return result;
	}
}
