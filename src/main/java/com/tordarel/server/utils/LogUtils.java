/*
 * Produces diagnostic log text: a one-line memory and thread snapshot from the JVM management
 * beans, and rewriting of the truncation suffix on stored job error messages. The snapshot is
 * built by getMemoryStatus and written at debug level by the two logMemoryStatus overloads, one
 * per Log4j API. Suffix texts per job type are built once in a static block, and
 * persistedErrorToLoggedError swaps the stored-error suffix for the log suffix.
 */
package com.tordarel.server.utils;

import com.tordarel.server.Msg;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.util.DirectMemoryUtils;

/**
 * A helper class for logging additional information, such as about memory status.
 */
public class LogUtils {

	/**
	 * Platform beans are looked up once when the class loads and shared by every call.
	 */
	private static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
	private static MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();
	
	public static final String MSG_LOG_MEMORY = "MSG_LOG_MEMORY";
	public static final String MSG_JOB_ERROR_TRUNCATED_DB = "MSG_JOB_ERROR_TRUNCATED_DB";
	public static final String MSG_JOB_ERROR_TRUNCATED_LOG = "MSG_JOB_ERROR_TRUNCATED_LOG";
	
	/**
	 * The status string is built only when debug output is enabled for this Log4j 1 logger.
	 */
	public static void logMemoryStatus(Logger logger) {
		if (logger.isDebugEnabled()) {
			logger.debug(getMemoryStatus());
		}
	}
	
	/**
	 * The Log4j 2 overload builds the status string before debug is called, whatever level the
	 * logger has.
	 */
	public static void logMemoryStatus(org.apache.logging.log4j.Logger logger) {
		logger.debug(getMemoryStatus());
	}

	/**
	 * Byte counts become whole MiB through integer division, so 1572864000 bytes gives 1500. An
	 * undefined maximum, reported as -1, becomes 0.
	 */
	public static String getMemoryStatus() {
		return Msg.getMsg(MSG_LOG_MEMORY,
				memoryMxBean.getHeapMemoryUsage().getUsed() / 1024 / 1024,
				memoryMxBean.getHeapMemoryUsage().getCommitted() / 1024 / 1024,
				memoryMxBean.getHeapMemoryUsage().getMax() / 1024 / 1024,
				memoryMxBean.getNonHeapMemoryUsage().getUsed() / 1024 / 1024,
				memoryMxBean.getNonHeapMemoryUsage().getCommitted() / 1024 / 1024,
				memoryMxBean.getNonHeapMemoryUsage().getMax() / 1024 / 1024,
				DirectMemoryUtils.getDirectMemoryUsage() / 1024 / 1024,
				DirectMemoryUtils.getDirectMemoryTotalCapacity() / 1024 / 1024,
				threadMxBean.getThreadCount()
		);
	}
	
	/**
	 * The null key holds the generic "job" text, which is used when no job type is given.
	 */
	private static final Map<JobType, String> truncatedMessages;
	static {
		Map<JobType, String> asd = new HashMap<>();
		asd.put(JobType.ETL_GRAPH, Msg.getMsg(LogUtils.MSG_JOB_ERROR_TRUNCATED_DB, "graph"));
		asd.put(JobType.SUBGRAPH, Msg.getMsg(LogUtils.MSG_JOB_ERROR_TRUNCATED_DB, "subgraph"));
		asd.put(JobType.JOBFLOW, Msg.getMsg(LogUtils.MSG_JOB_ERROR_TRUNCATED_DB, "jobflow"));
		asd.put(JobType.SUBJOBFLOW, Msg.getMsg(LogUtils.MSG_JOB_ERROR_TRUNCATED_DB, "subgraph"));
		asd.put(JobType.RESTJOB, Msg.getMsg(LogUtils.MSG_JOB_ERROR_TRUNCATED_DB, "REST job"));
		asd.put(null, Msg.getMsg(LogUtils.MSG_JOB_ERROR_TRUNCATED_DB, "job"));

		truncatedMessages = Collections.unmodifiableMap(asd);
	}
	
	public static String getTruncatedMessage(JobType jobType) {
		return truncatedMessages.get(jobType);
	}
	
	/**
	 * For example, a message ending in the stored suffix for ETL_GRAPH keeps its text before that
	 * suffix, and the log truncation text takes the suffix's place. Null or non-matching messages
	 * come back unchanged.
	 */
	public static String persistedErrorToLoggedError(String jobMessage, JobType activeType){
		
		String truncatedMsg = getTruncatedMessage(activeType);
		
		if (jobMessage != null && jobMessage.endsWith(truncatedMsg)) {
			jobMessage = jobMessage.substring(0, jobMessage.length() - truncatedMsg.length()) + Msg.getMsg(MSG_JOB_ERROR_TRUNCATED_LOG);
		}
		return jobMessage;
	}
}
