/*
 * Stand-in for the shared commons library's ExceptionUtils: messages of exception chains, search
 * of causes and rethrowing of ThreadDeath.
 */
package com.tordarel.commons.utils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * Rethrows a ThreadDeath, so code catching Throwable does not swallow it; anything else is
	 * ignored.
	 */
	@SuppressWarnings("deprecation")
	public static void handleThreadDeath(Throwable t) {
		if (t instanceof ThreadDeath) {
			throw (ThreadDeath) t;
		}
	}

	/**
	 * @return the messages of the exception and its causes, one per line, leaving out empty and
	 *         repeated ones (a cause's message that its wrapper already shows); the class name
	 *         stands in for an exception without message
	 */
	public static String getMessage(Throwable t) {
		return getMessage(null, t);
	}

	/**
	 * @param message leading message, may be null
	 */
	public static String getMessage(String message, Throwable t) {
		List<String> lines = new ArrayList<>();
		if (message != null && !message.isEmpty()) {
			lines.add(message);
		}
		for (Throwable e : chain(t)) {
			String m = e.getMessage();
			if (m == null || m.trim().isEmpty()) {
				if (lines.isEmpty() && e.getCause() == null) {
					lines.add(e.getClass().getName());
				}
				continue;
			}
			boolean shown = false;
			for (String line : lines) {
				if (line.contains(m)) {
					shown = true;
					break;
				}
			}
			if (!shown) {
				lines.add(m);
			}
		}
		return String.join("\n", lines);
	}

	/** @return the direct cause, or null */
	public static Throwable getCause(Throwable t) {
		return t == null ? null : t.getCause();
	}

	/** @return the first exception of the chain (the exception itself included) of the given type, or null */
	public static <T> T getCause(Throwable t, Class<T> type) {
		for (Throwable e : chain(t)) {
			if (type.isInstance(e)) {
				return type.cast(e);
			}
		}
		return null;
	}

	/** @return true when the chain (the exception itself included) holds an exception of the type */
	public static boolean isCausedBy(Throwable t, Class<?> type) {
		return getCause(t, type) != null;
	}

	/** @return true when the chain (the exception itself included) holds the very given exception */
	public static boolean isCausedBy(Throwable t, Throwable cause) {
		if (cause == null) {
			return false;
		}
		for (Throwable e : chain(t)) {
			if (e == cause) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param checkMessage when true, only an exception of the type whose message matches
	 *        messageRegex counts
	 */
	public static boolean isCausedBy(Throwable t, Class<?> type, boolean checkMessage, String messageRegex) {
		Pattern pattern = checkMessage && messageRegex != null ? Pattern.compile(messageRegex, Pattern.DOTALL) : null;
		for (Throwable e : chain(t)) {
			if (type.isInstance(e) && (pattern == null || (e.getMessage() != null && pattern.matcher(e.getMessage()).matches()))) {
				return true;
			}
		}
		return false;
	}

	private static List<Throwable> chain(Throwable t) {
		List<Throwable> result = new ArrayList<>();
		Map<Throwable, Boolean> seen = new IdentityHashMap<>();
		for (Throwable e = t; e != null && seen.put(e, Boolean.TRUE) == null; e = e.getCause()) {
			result.add(e);
		}
		return result;
	}
}
