/*
 * Stand-in for the ETL engine's LogUtils: the run id of the job a thread works for, kept in the
 * logging context (log4j2 ThreadContext, key "runId", which the log4j 1.2 bridge's MDC shares),
 * plus the runtime header and JVM summary written at the start of a job log.
 */
package org.jetel.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public final class LogUtils {

	/** Key of the run id in the logging context. */
	public static final String MDC_RUNID_KEY = "runId";

	private static final Logger LOGGER = LogManager.getLogger(LogUtils.class);

	private LogUtils() {
	}

	/** Puts the run id into the current thread's logging context. */
	public static void putRunId(long runId) {
		ThreadContext.put(MDC_RUNID_KEY, Long.toString(runId));
	}

	/** Puts the run id into the logging context; null removes it. */
	public static void putRunId(Long runId) {
		if (runId == null) {
			removeRunId();
		} else {
			putRunId(runId.longValue());
		}
	}

	/** Puts the run id, given as a number or its text, into the logging context; null removes it. */
	public static void putRunId(Object runId) {
		if (runId == null) {
			removeRunId();
		} else {
			ThreadContext.put(MDC_RUNID_KEY, runId.toString());
		}
	}

	/** The run id in the current thread's logging context as a Long, or null when there is none. */
	public static Object getRunId() {
		String value = ThreadContext.get(MDC_RUNID_KEY);
		if (value == null) {
			return null;
		}
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/** Removes the run id from the logging context. */
	public static void removeRunId() {
		ThreadContext.remove(MDC_RUNID_KEY);
	}

	/**
	 * Puts back the run id the thread had before (as returned by {@link #getRunId()}); with null
	 * the run id is removed.
	 */
	public static void removeRunId(Object previousRunId) {
		putRunId(previousRunId);
	}

	/** Clears the whole logging context of the current thread (run id and any other entry). */
	public static void clearContext() {
		ThreadContext.clearAll();
	}

	/** Runs the action with the run id in the logging context and restores the previous one after. */
	public static void runWithRunIdContext(long runId, Runnable action) {
		Object previous = getRunId();
		putRunId(runId);
		try {
			action.run();
		} finally {
			removeRunId(previous);
		}
	}

	/** Computes the value with the run id in the logging context and restores the previous one after. */
	public static <T> T runWithRunIdContext(long runId, Supplier<T> action) {
		Object previous = getRunId();
		putRunId(runId);
		try {
			return action.get();
		} finally {
			removeRunId(previous);
		}
	}

	/** Whether a Java compiler is available in this JVM (a JDK rather than a JRE). */
	public static boolean isCompilerAvailable() {
		return ToolProvider.getSystemJavaCompiler() != null;
	}

	/** Writes the header that opens a job log: engine, Java and operating system. */
	public static void printRuntimeHeader() {
		LOGGER.info("*** ETL engine running on Java " + System.getProperty("java.version")
				+ " (" + System.getProperty("java.vendor") + ") ***");
		LOGGER.info("Running with " + Runtime.getRuntime().availableProcessors() + " CPU(s), max available memory for JVM "
				+ Runtime.getRuntime().maxMemory() / 1024 + " KB");
		LOGGER.info("OS name: " + System.getProperty("os.name") + ", version " + System.getProperty("os.version")
				+ ", architecture " + System.getProperty("os.arch"));
	}

	/** Writes the JVM's name, version, input arguments and memory settings to the log. */
	public static void printJvmInfo() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		LOGGER.info("JVM: " + runtime.getVmName() + " " + runtime.getVmVersion() + " (" + runtime.getVmVendor() + ")");
		LOGGER.info("JVM arguments: " + String.join(" ", runtime.getInputArguments()));
		LOGGER.info("JVM memory: max " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB, total "
				+ Runtime.getRuntime().totalMemory() / (1024 * 1024) + " MB, free "
				+ Runtime.getRuntime().freeMemory() / (1024 * 1024) + " MB");
	}
}
