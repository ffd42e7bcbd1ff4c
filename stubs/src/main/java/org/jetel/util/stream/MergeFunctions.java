/*
 * Stand-in for the ETL engine's MergeFunctions: merge functions for Collectors.toMap.
 */
package org.jetel.util.stream;

public final class MergeFunctions {

	private MergeFunctions() {
	}

	/** Keeps the value that came first when two values meet under one key. */
	public static <T> T useFirstElement(T first, T second) {
		return first;
	}
}
