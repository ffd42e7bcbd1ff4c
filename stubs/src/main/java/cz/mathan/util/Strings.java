/*
 * Stand-in for the third-party utility library's Strings: null-safe string comparison.
 */
package cz.mathan.util;

public final class Strings {

	private Strings() {
	}

	/** Natural order with null before any string. */
	public static int compareStringsNullsFirst(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.compareTo(s2);
	}
}
