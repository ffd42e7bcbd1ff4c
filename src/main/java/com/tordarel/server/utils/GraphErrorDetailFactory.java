package com.tordarel.server.utils;

import com.tordarel.server.authority.TransformationJob;

import org.jetel.graph.runtime.jmx.GraphErrorDetail;

/**
 * Builds the error detail stored with a failed run from the exception that ended it. The message
 * is the one of the first cause that has a message (wrapping exceptions often have none or only
 * repeat the cause); the run's job file is added when the exception names no job.
 */
public final class GraphErrorDetailFactory {

	public static final GraphErrorDetailFactory INSTANCE = new GraphErrorDetailFactory();

	private GraphErrorDetailFactory() {
	}

	public GraphErrorDetail create(Throwable exception, TransformationJob job) {
		String message = findMessage(exception);
		String jobFile = job != null && job.getRunRecord() != null ? job.getRunRecord().getJobFile() : null;
		// The file is not repeated when the message names it already. Example: "Read failed" with
		// "a.grf" gives "Read failed (job a.grf)".
		if (jobFile != null && (message == null || !message.contains(jobFile))) {
			message = (message != null ? message + " " : "") + "(job " + jobFile + ")";
		}
		return new GraphErrorDetail(message, exception, null, null);
	}

	private static String findMessage(Throwable exception) {
		Throwable t = exception;
		int depth = 0;
		// At most 50 levels, which stops cause cycles longer than one that the self-cause check
		// misses.
		while (t != null && depth++ < 50) {
			if (t.getMessage() != null && !t.getMessage().trim().isEmpty()) {
				return t.getMessage();
			}
			if (t.getCause() == t) {
				break;
			}
			t = t.getCause();
		}
		// With no message in the chain, the outermost toString is used; null only for a null
		// exception.
		return exception != null ? exception.toString() : null;
	}

}
