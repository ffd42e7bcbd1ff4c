/*
 * Stand-in for the shared commons library's Assert: argument checks that fail with an
 * IllegalArgumentException carrying the given message.
 */
package com.tordarel.commons;

public final class Assert {

	private Assert() {
	}

	public static void isTrue(boolean condition, String message) {
		org.apache.commons.lang3.Validate.isTrue(condition, message);
	}

	public static <T> T notNull(T object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
		return object;
	}
}
