/*
 * Stand-in for the shared commons library's ObjectUtils: null-safe equality.
 */
package com.tordarel.commons.utils;

import java.util.Objects;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	public static boolean equals(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}

	public static int hashCode(Object o) {
		return Objects.hashCode(o);
	}
}
