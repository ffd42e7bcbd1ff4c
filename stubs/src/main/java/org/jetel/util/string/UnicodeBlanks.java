/*
 * Stand-in for the ETL engine's UnicodeBlanks: blank tests and trimming that treat every
 * Unicode white space and space separator (no-break space, ideographic space, ...) as blank,
 * not only the ASCII characters String.trim() removes.
 */
package org.jetel.util.string;

public final class UnicodeBlanks {

	private UnicodeBlanks() {
	}

	/** Whether the character is a Unicode blank: white space, a space separator or a control below 0x20. */
	public static boolean isBlank(char c) {
		return c <= ' ' || Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u200B' || c == '\uFEFF';
	}

	/** True for null, the empty sequence and sequences made of blanks only. */
	public static boolean isBlank(CharSequence s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!isBlank(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	/** Removes leading and trailing blanks; null stays null. */
	public static String trim(String s) {
		if (s == null) {
			return null;
		}
		int start = 0;
		int end = s.length();
		while (start < end && isBlank(s.charAt(start))) {
			start++;
		}
		while (end > start && isBlank(s.charAt(end - 1))) {
			end--;
		}
		return (start == 0 && end == s.length()) ? s : s.substring(start, end);
	}
}
