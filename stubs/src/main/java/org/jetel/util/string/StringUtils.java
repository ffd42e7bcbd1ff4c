/*
 * Stand-in for the ETL engine's StringUtils: the string helpers the server calls (quoting,
 * name normalisation, splitting and joining, hex conversion, variable replacement, table
 * formatting). Work is handed to commons-lang3 where it does the same.
 */
package org.jetel.util.string;

import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

	/** Characters that a normalised name may not hold. */
	private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[^_A-Za-z0-9]+");

	/** A valid object name: a letter or underscore followed by letters, digits and underscores. */
	private static final Pattern OBJECT_NAME = Pattern.compile("[_A-Za-z][_A-Za-z0-9]*");

	/** ${name} references replaced by {@link #replaceVariables(String, Map)}. */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StringUtils() {
	}

	/** True for null and empty sequences. */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** The string form of the value, or the default for null. */
	public static String toString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	/** Encloses the text in apostrophes: {@code 'text'}. */
	public static String apostrophe(String s) {
		return "'" + s + "'";
	}

	/** Encloses the text in double quotes: {@code "text"}. */
	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	public static String backslashToSlash(String s) {
		return s == null ? null : s.replace('\\', '/');
	}

	/** Removes accents and other combining marks, e.g. "Žluťoučký" becomes "Zlutoucky". */
	public static String removeDiacritic(String s) {
		if (s == null) {
			return null;
		}
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/**
	 * Makes a name usable as an identifier: diacritics are removed and every run of characters
	 * matching the pattern becomes one underscore; a leading digit gets an underscore before it.
	 */
	public static String normalizeName(String name, Pattern invalidChars) {
		if (name == null) {
			return null;
		}
		String result = invalidChars.matcher(removeDiacritic(name)).replaceAll("_");
		if (result.isEmpty()) {
			return "_";
		}
		if (Character.isDigit(result.charAt(0))) {
			result = "_" + result;
		}
		return result;
	}

	/** {@link #normalizeName(String, Pattern)} keeping only letters, digits and underscores. */
	public static String normalizeName(String name) {
		return normalizeName(name, INVALID_NAME_CHARS);
	}

	/** Whether the name starts with a letter or underscore and holds only letters, digits and underscores. */
	public static boolean isValidObjectName(String name) {
		return name != null && OBJECT_NAME.matcher(name).matches();
	}

	public static String join(Collection<?> items, String separator) {
		return org.apache.commons.lang3.StringUtils.join(items, separator);
	}

	/** Joins the items with the separator, null items written as "null". */
	public static String stringArraytoString(Object[] items, String separator) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** Splits the text at each occurrence of the separator (taken literally); empty parts are kept. */
	public static String[] split(String s, String separator) {
		return split(s, Pattern.compile(Pattern.quote(separator)));
	}

	/** Splits the text at each match of the pattern; empty parts are kept, an empty text gives no part. */
	public static String[] split(String s, Pattern separator) {
		if (s == null || s.isEmpty()) {
			return new String[0];
		}
		return separator.split(s, -1);
	}

	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(out);
	}

	/** The bytes of the text in the charset, as hexadecimal digits. */
	public static String stringToHexString(String s, Charset charset) {
		return s == null ? null : bytesToHexString(s.getBytes(charset));
	}

	public static String stringToHexString(String s, String charset) {
		return stringToHexString(s, Charset.forName(charset));
	}

	/**
	 * Replaces each {@code ${name}} whose name is a key of the map with its value; references to
	 * unknown names stay as written.
	 */
	public static String replaceVariables(String s, Map<?, ?> variables) {
		if (s == null || variables == null) {
			return s;
		}
		Matcher m = VARIABLE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Formats the values into one line of fixed-width columns. A positive width pads on the
	 * right (left aligned), a negative one on the left (right aligned); longer values are cut.
	 */
	public static String formatString(Object[] values, int[] widths) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			String value = String.valueOf(values[i]);
			int width = i < widths.length ? widths[i] : value.length();
			int abs = Math.abs(width);
			if (value.length() > abs) {
				value = value.substring(0, abs);
			}
			if (width < 0) {
				sb.append(org.apache.commons.lang3.StringUtils.leftPad(value, abs));
			} else {
				sb.append(org.apache.commons.lang3.StringUtils.rightPad(value, abs));
			}
			if (i < values.length - 1) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}
}
