package com.tordarel.server.job.queue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;

/**
 * Job queue status logger.
 */
public class QueueStatusLogger {
	
	private static final Logger LOGGER = Logger.getLogger("JobQueueLogger");
	
	private static final String TIME_KEY         = "time";              // status timestamp
	private static final String QUEUED_KEY       = "queued";            // number of queued executions
	private static final String RUNNING_KEY      = "running";           // number of running jobs
	private static final String STARTED_KEY      = "started";           // number of started job executions
	private static final String CPU_KEY          = "cpu";               // machine CPU usage in percent
	private static final String CORE_LOW_MEM_KEY = "coreLowMem";        // core low memory
	private static final String WORKER_LOW_MEM_KEY = "workerLowMem";    // workers low memory
	private static final String LOAD_STEP_KEY    = "loadStep";          // load step
	private static final String QUEUE_EXECUTIONS_KEY = "queueExecutions"; // number of executions in the queue
	private static final String AVG_CPU_KEY      = "avgCpu";            // average CPU usage
	private static final String NON_BLOCKED_JOBS_KEY = "nonBlockedJobs"; // number of non-blocked jobs
	
	/**
	 * Padding is used to keep the status fixed length.
	 */
	private static final int PADDING = 6;
	
	private static final String CPU_TEXT_WIDTH = "100.0";
	private static final String QUEUED_TEXT_WIDTH = "99999";
	private static final String RUNNING_TEXT_WIDTH = "99999";
	private static final String STARTED_TEXT_WIDTH = "99999";
	private static final String FALSE_TEXT = "false";
	private static final String LOAD_STEP_TEXT_WIDTH = "9999";
	private static final String QUEUE_EXECUTIONS_TEXT_WIDTH = "99";
	
	private static final String SEPARATOR = ", ";
	
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).withZone(ZoneId.systemDefault());
	
	
	public QueueStatusLogger() {
		super();
	}
	
	public final Level getLevel() {
		return LOGGER.getLevel();
	}
	
	public void log(Level level, QueueStatistics queueStatistics) {
		LOGGER.log(level, formatStatus(queueStatistics));
	}

	private String formatStatus(QueueStatistics queueStatistics) {

		// The line keeps a fixed length while values stay within the widths below: each optional
		// field is either a separator plus label plus value, or the same number of spaces.
		StringBuffer status = new StringBuffer();
		
		// time (fixed length)
		status.append(formatFieldLabel(TIME_KEY));
		status.append(formatDate(System.currentTimeMillis()));
		
		status.append(SEPARATOR);
		
		// number of queued executions (fixed length)
		int queued = queueStatistics.getQueued();
		status.append(formatFieldLabel(QUEUED_KEY));
		status.append(formatInt(queued, QUEUED_TEXT_WIDTH.length()));
		
		status.append(SEPARATOR);
		
		// number of running executions (fixed length)
		int runningJobs = queueStatistics.getRunningJobs();
		status.append(formatFieldLabel(RUNNING_KEY));
		status.append(formatInt(runningJobs, RUNNING_TEXT_WIDTH.length()));
		
		status.append(SEPARATOR);

		// number of started executions (fixed length)
		int started = queueStatistics.getStarted();
		status.append(formatFieldLabel(STARTED_KEY));
		status.append(formatInt(started, STARTED_TEXT_WIDTH.length()));
		
		status.append(SEPARATOR);
		
		// machine CPU usage in percent (fixed length)
		double cpuPercent = queueStatistics.getCpuUsage() * 100.0;
		status.append(formatFieldLabel(CPU_KEY));
		status.append(formatDouble(cpuPercent, CPU_TEXT_WIDTH.length()));
		
		status.append(SEPARATOR);

		// load step (fixed length)
		int loadStep = queueStatistics.getLoadStep();
		status.append(formatFieldLabel(LOAD_STEP_KEY));
		status.append(formatInt(loadStep, LOAD_STEP_TEXT_WIDTH.length()));
				
		// number of executions in the queue (padded)
		int queueExecutions = queueStatistics.getQueueExecutions();
		// Width math: a quoted label adds 4 chars ("\"" + key + "\": "), and PADDING of 6 covers
		// those plus the 2-char separator; e.g. "queueExecutions" gives 15 + 2 + 6 = 23 spaces,
		// matching ", \"queueExecutions\": " plus a 2-wide number.
		if (0 == queueExecutions) {
			status.append(getSpaces(QUEUE_EXECUTIONS_KEY.length() + QUEUE_EXECUTIONS_TEXT_WIDTH.length() + PADDING));
		} else {
			status.append(SEPARATOR);
			status.append(formatFieldLabel(QUEUE_EXECUTIONS_KEY));
			status.append(formatInt(queueExecutions, QUEUE_EXECUTIONS_TEXT_WIDTH.length()));
		}
		
		// average CPU usage (padded)
		Double avgCpu = queueStatistics.getAvgCpu();
		// NaN marks an average that is not available, so the field is blanked instead of printed.
		// The getter returns a primitive, so autoboxing here never yields null.
		if (avgCpu.isNaN()) {
			status.append(getSpaces(AVG_CPU_KEY.length() + CPU_TEXT_WIDTH.length() + PADDING));
		} else {
			status.append(SEPARATOR);
			Double avgCpuPercent = avgCpu * 100;
			status.append(formatFieldLabel(AVG_CPU_KEY));
			status.append(formatDouble(avgCpuPercent, CPU_TEXT_WIDTH.length()));
		}
		
		// low memory - core (padded)
		boolean coreLowMem = queueStatistics.isCoreLowMem();
		// Low-memory flags are shown only when true; the value is padded to the width of "false"
		// so "true" lines up, e.g. " true".
		if (coreLowMem) {
			status.append(SEPARATOR);
			status.append(formatFieldLabel(CORE_LOW_MEM_KEY));
			status.append(formatBoolean(coreLowMem, FALSE_TEXT.length()));
		} else {
			status.append(getSpaces(CORE_LOW_MEM_KEY.length() + FALSE_TEXT.length() + PADDING));
		}

		// low memory - worker (padded)
		boolean workerLowMem = queueStatistics.isWorkerLowMem();
		if (workerLowMem) {
			status.append(SEPARATOR);
			status.append(formatFieldLabel(WORKER_LOW_MEM_KEY));
			status.append(formatBoolean(workerLowMem, FALSE_TEXT.length()));
		} else {
			status.append(getSpaces(WORKER_LOW_MEM_KEY.length() + FALSE_TEXT.length() + PADDING));
		}
		
		// number of non-blocked jobs, shown only on low memory (padded)
		int nonBlockedJobs = queueStatistics.getNonBlockedJobs();
		// Shown when either core or worker memory is low, and uses the same width as the queued
		// count.
		if (queueStatistics.isLowMemory()) {
			status.append(SEPARATOR);
			status.append(formatFieldLabel(NON_BLOCKED_JOBS_KEY));
			status.append(formatInt(nonBlockedJobs, QUEUED_TEXT_WIDTH.length()));
		} else {
			status.append(getSpaces(NON_BLOCKED_JOBS_KEY.length() + QUEUED_TEXT_WIDTH.length() + PADDING));
		}
		
		return status.toString();
	}

	/**
	 * Builds a run of spaces used to blank an absent field; the count must equal that field's
	 * printed width or later columns shift.
	 */
	private String getSpaces(int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, ' ');
		return new String(chars);
	}
	
	private String formatFieldLabel(String label) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\"");
		buffer.append(label);
		buffer.append("\": ");
		return buffer.toString();
	}
	
	private String formatBoolean(boolean value, int width) {
		// ".5b" truncates to 5 chars; with width 5, both "true" and "false" occupy exactly 5
		// columns.
		String result = String.format(Locale.US, "%" + width + ".5b", value);

		return result;
	}
	
	/** Formats double to string, returns the format specific for the queue status logging. */
	private String formatDouble(double value, int width) {
		// One decimal and a minimum width of 5, e.g. 0.437 * 100 prints " 43.7"; values of 1000 or
		// more widen the field.
		String result = String.format(Locale.US, "%" + width + ".1f", value);

		return result;
	}

	private String formatLong(long value, int width) {
		// Width is a minimum: numbers with more digits print in full and break the fixed layout.
		String result = String.format(Locale.US, "%" + width + "d", value);

		return result;
	}

	private String formatInt(int value, int width) {
		return formatLong(value, width);
	}

	private String formatDate(long time) {
		// Uses the server's default time zone, so timestamps follow the host clock settings.
		return StringUtils.quote(DATE_FORMATTER.format(Instant.ofEpochMilli(time)));
	}
}
