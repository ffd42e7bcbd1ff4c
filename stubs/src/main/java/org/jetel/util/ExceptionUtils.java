/*
 * Stand-in for the ETL engine's ExceptionUtils: readable messages of exception chains, root
 * causes, type tests along the cause chain, stack traces as text and IOException wrapping.
 */
package org.jetel.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class ExceptionUtils {

	/** Engine messages wrap the inner exception text in this form: "... Caused by: inner". */
	private static final String CAUSED_BY = "Caused by: ";

	private ExceptionUtils() {
	}

	/** The exception and its causes, outermost first, each once (cycles are cut). */
	private static List<Throwable> chain(Throwable t) {
		List<Throwable> result = new ArrayList<>();
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		while (t != null && seen.add(t)) {
			result.add(t);
			t = t.getCause();
		}
		return result;
	}

	/** The message of one exception: its own message, or its class name when it has none. */
	private static String ownMessage(Throwable t) {
		String message = t.getMessage();
		if (message == null || message.trim().isEmpty()) {
			return t.getClass().getName();
		}
		return message;
	}

	/**
	 * The distinct messages of the exception and its causes, outermost first. A message that only
	 * repeats the cause's toString() (what the Throwable(Throwable) constructor sets) is skipped.
	 */
	public static List<String> getMessages(Throwable t) {
		List<String> messages = new ArrayList<>();
		for (Throwable e : chain(t)) {
			String message = e.getMessage();
			if (e.getCause() != null && message != null && message.equals(e.getCause().toString())) {
				continue;
			}
			message = ownMessage(e);
			if (!messages.contains(message)) {
				messages.add(message);
			}
		}
		return messages;
	}

	/** All messages of the exception chain, one a line, each cause indented below its outer one. */
	public static String getMessage(Throwable t) {
		return getMessage(null, t);
	}

	/** The given message (if any) followed by the messages of the exception chain, one a line. */
	public static String getMessage(String message, Throwable t) {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		if (message != null && !message.isEmpty()) {
			sb.append(message);
			depth++;
		}
		if (t != null) {
			for (String m : getMessages(t)) {
				if (m.equals(message)) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('\n');
				}
				for (int i = 0; i < depth; i++) {
					sb.append(' ');
				}
				sb.append(m.replace("\n", "\n" + " ".repeat(depth)));
				depth++;
			}
		}
		return sb.toString();
	}

	/** The innermost cause of the exception (the exception itself when it has no cause). */
	public static Throwable getRootCause(Throwable t) {
		List<Throwable> chain = chain(t);
		return chain.isEmpty() ? null : chain.get(chain.size() - 1);
	}

	/** Whether the exception or one of its causes is of the given type. */
	public static boolean instanceOf(Throwable t, Class<? extends Throwable> type) {
		for (Throwable e : chain(t)) {
			if (type.isInstance(e)) {
				return true;
			}
		}
		return false;
	}

	/** Like {@link #instanceOf} but also searches the suppressed exceptions of the whole chain. */
	public static boolean instanceOfRecursive(Throwable t, Class<? extends Throwable> type) {
		return !getAllExceptions(t, type).isEmpty();
	}

	/** Every exception of the given type among the exception, its causes and suppressed exceptions. */
	public static <T extends Throwable> List<T> getAllExceptions(Throwable t, Class<T> type) {
		List<T> result = new ArrayList<>();
		collect(t, type, result, Collections.newSetFromMap(new IdentityHashMap<>()));
		return result;
	}

	private static <T extends Throwable> void collect(Throwable t, Class<T> type, List<T> result, Set<Throwable> seen) {
		if (t == null || !seen.add(t)) {
			return;
		}
		if (type.isInstance(t)) {
			result.add(type.cast(t));
		}
		for (Throwable s : t.getSuppressed()) {
			collect(s, type, result, seen);
		}
		collect(t.getCause(), type, result, seen);
	}

	/** Adds the second exception to the first one as suppressed and returns the first one. */
	public static <T extends Throwable> T addSuppressed(T t, Throwable suppressed) {
		if (t != null && suppressed != null && t != suppressed) {
			t.addSuppressed(suppressed);
		}
		return t;
	}

	/**
	 * The exception as an IOException: an IOException is returned as it is, an interruption as an
	 * InterruptedIOException (the thread's interrupt flag is set again), anything else wrapped.
	 */
	public static IOException getIOException(Throwable t) {
		if (t instanceof IOException) {
			return (IOException) t;
		}
		if (t instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			InterruptedIOException e = new InterruptedIOException(t.getMessage());
			e.initCause(t);
			return e;
		}
		return new IOException(t != null ? getMessage(t) : null, t);
	}

	/** The full stack trace with causes, as printed by printStackTrace(). */
	public static String stackTraceToString(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * The innermost message of a message that wraps others ("... Caused by: inner"), or the
	 * message itself when it wraps none.
	 */
	public static String parseInnerMessage(String message) {
		if (message == null) {
			return null;
		}
		int idx = message.lastIndexOf(CAUSED_BY);
		if (idx < 0) {
			return message.trim();
		}
		return message.substring(idx + CAUSED_BY.length()).trim();
	}

	/** Logs the message at error level framed by lines of asterisks so it stands out in the log. */
	public static void logHighlightedMessage(Logger logger, String message) {
		if (logger == null || message == null) {
			return;
		}
		int width = 0;
		for (String line : message.split("\n")) {
			width = Math.max(width, line.length());
		}
		String frame = "*".repeat(Math.min(Math.max(width, 20), 120));
		logger.error("\n" + frame + "\n" + message + "\n" + frame);
	}
}
