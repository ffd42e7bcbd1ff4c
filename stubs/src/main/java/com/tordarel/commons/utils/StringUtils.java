/*
 * Stand-in for the shared commons library's StringUtils: the string helpers the server calls;
 * hands on to commons-lang3 where it does the work.
 */
package com.tordarel.commons.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.regex.Pattern;

public final class StringUtils {

	/**
	 * Order of names shown to users: case-insensitive, ties broken case-sensitively; nulls first.
	 */
	public static final Comparator<String> DEFAULT_COMPARATOR = Comparator.nullsFirst(
			String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));

	/** Finds a line end that is a bare "\n" (not part of "\r\n"). */
	public static final Pattern UNIX_LINE_ENDING = Pattern.compile("(?<!\r)\n");

	private static final Pattern DEFAULT_NAME_PATTERN = Pattern.compile("[^_A-Za-z0-9]+");

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** @return true for null or a string of whitespace only */
	public static boolean isTrimedEmpty(CharSequence s) {
		return org.apache.commons.lang3.StringUtils.isBlank(s);
	}

	public static String toNotNullString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** Nulls first. */
	public static int nullSafeCompare(String s1, String s2) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.compareTo(s2);
	}

	/** Case-insensitive comparison, nulls first. */
	public static int compareIgnoreCaseNullCheck(String s1, String s2) {
		return org.apache.commons.lang3.StringUtils.compareIgnoreCase(s1, s2, true);
	}

	/** Line ends become "\r\n". */
	public static String convertUnixToDos(String s) {
		if (s == null) {
			return null;
		}
		return convertDosToUnix(s).replace("\n", "\r\n");
	}

	/** Line ends ("\r\n" or "\r") become "\n". */
	public static String convertDosToUnix(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Strips accents and replaces each run of characters matching the pattern with '_'.
	 */
	public static String normalizeName(String name, Pattern disallowed) {
		if (name == null) {
			return null;
		}
		String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return disallowed.matcher(plain).replaceAll("_");
	}

	/** normalizeName with everything but letters, digits and '_' disallowed. */
	public static String normalizeName(String name) {
		return normalizeName(name, DEFAULT_NAME_PATTERN);
	}

	public static String[] split(String s, char separator) {
		return org.apache.commons.lang3.StringUtils.split(s, separator);
	}

	public static String[] stripAll(String... strings) {
		return org.apache.commons.lang3.StringUtils.stripAll(strings);
	}

	/**
	 * @return the longest prefix of s whose encoding in the charset takes at most maxBytes
	 *         bytes; never splits a character
	 */
	public static String truncateToMaxBytes(String s, int maxBytes, Charset charset) {
		if (s == null) {
			return null;
		}
		if (maxBytes <= 0) {
			return "";
		}
		CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer out = ByteBuffer.allocate(maxBytes);
		CharBuffer in = CharBuffer.wrap(s);
		encoder.encode(in, out, true);
		return s.substring(0, in.position());
	}

	/**
	 * @return the bytes of the text in the given encoding as hex pairs separated by spaces,
	 *         16 per line
	 */
	public static String stringToHexString(String s, Charset encoding) {
		if (s == null) {
			return null;
		}
		byte[] bytes = s.getBytes(encoding);
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(i % 16 == 0 ? '\n' : ' ');
			}
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return sb.toString().toUpperCase();
	}
}
