/*
 * Stand-in for the ETL engine's CloverBooleanFormatter: reads boolean values in the forms the
 * engine accepts ("true"/"false", "T"/"F", "yes"/"no", "Y"/"N", "1"/"0", any case).
 */
package org.jetel.util.formatter;

import java.util.regex.Pattern;

public class CloverBooleanFormatter {

	private static final Pattern TRUE_PATTERN = Pattern.compile("(?i)true|t|yes|y|1");
	private static final Pattern FALSE_PATTERN = Pattern.compile("(?i)false|f|no|n|0");

	public CloverBooleanFormatter() {
	}

	public boolean parseBoolean(CharSequence value) throws ParseBooleanException {
		if (value != null) {
			String text = value.toString().trim();
			if (TRUE_PATTERN.matcher(text).matches()) {
				return true;
			}
			if (FALSE_PATTERN.matcher(text).matches()) {
				return false;
			}
		}
		throw new ParseBooleanException("Value '" + value + "' is not a boolean value");
	}
}
