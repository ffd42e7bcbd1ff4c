/*
 * Stand-in for the shared commons library's Comparators: null-safe and chained comparisons.
 */
package com.tordarel.commons;

import java.util.Comparator;

public final class Comparators {

	private Comparators() {
	}

	/** Nulls sort first. */
	public static <T extends Comparable<? super T>> int nullSafeCompare(T o1, T o2) {
		return nullSafeCompare(o1, o2, false);
	}

	/**
	 * @param nullGreater true to sort nulls after all other values
	 */
	public static <T extends Comparable<? super T>> int nullSafeCompare(T o1, T o2, boolean nullGreater) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return nullGreater ? 1 : -1;
		}
		if (o2 == null) {
			return nullGreater ? -1 : 1;
		}
		return o1.compareTo(o2);
	}

	/** Case-insensitive string comparison, nulls first. */
	public static int caseInsensitiveCompare(String s1, String s2) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
	}

	/** The first comparator that tells the objects apart decides. */
	@SafeVarargs
	public static <T> Comparator<T> chained(Comparator<? super T>... comparators) {
		return (o1, o2) -> {
			for (Comparator<? super T> comparator : comparators) {
				int c = comparator.compare(o1, o2);
				if (c != 0) {
					return c;
				}
			}
			return 0;
		};
	}
}
