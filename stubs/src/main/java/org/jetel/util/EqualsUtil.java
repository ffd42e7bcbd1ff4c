/*
 * Stand-in for the ETL engine's EqualsUtil: null-safe equality for objects and primitives.
 */
package org.jetel.util;

public final class EqualsUtil {

	private EqualsUtil() {
	}

	public static boolean areEqual(boolean a, boolean b) {
		return a == b;
	}

	public static boolean areEqual(char a, char b) {
		return a == b;
	}

	public static boolean areEqual(long a, long b) {
		return a == b;
	}

	public static boolean areEqual(double a, double b) {
		return Double.doubleToLongBits(a) == Double.doubleToLongBits(b);
	}

	/** Equal when both are null or the first equals the second. */
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
