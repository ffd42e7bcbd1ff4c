// Stand-in for the ETL engine's run status of a graph, phase or component. Stop states (FINISHED_OK, ERROR, ABORTED, TIMEOUT,
// UNKNOWN) are final; the others describe a run that has not ended. N_A, ENQUEUED and WAITING are
// the server's own states.
package org.jetel.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public enum Result {
	N_A(3, "N/A", false, 0),
	UNKNOWN(-3, "UNKNOWN", true, 9),
	ENQUEUED(4, "ENQUEUED", false, 1),
	READY(1, "READY", false, 2),
	RUNNING(0, "RUNNING", false, 3),
	WAITING(2, "WAITING", false, 4),
	FINISHED_OK(5, "FINISHED_OK", true, 5),
	ERROR(-1, "ERROR", true, 6),
	TIMEOUT(-4, "TIMEOUT", true, 7),
	ABORTED(-2, "ABORTED", true, 8);

	private final int code;
	private final String message;
	private final boolean stop;
	private final int order;

	Result(int code, String message, boolean stop, int order) {
		this.code = code;
		this.message = message;
		this.stop = stop;
		this.order = order;
	}

	public int code() {
		return code;
	}

	public String message() {
		return message;
	}

	/** Text shown to users: the message with underscores as spaces. */
	public String getLabel() {
		return message.replace('_', ' ');
	}

	/** True for final states: the run has ended and the result does not change any more. */
	public boolean isStop() {
		return stop;
	}

	/** True when the run has started: it runs now or has ended. */
	public boolean isRunningOrFinished() {
		return this == RUNNING || this == WAITING || stop;
	}

	/** Reads a result by its name, message or numeric code; null for null. */
	public static Result fromString(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		for (Result result : values()) {
			if (result.name().equalsIgnoreCase(text) || result.message.equalsIgnoreCase(text)) {
				return result;
			}
		}
		try {
			int code = Integer.parseInt(text);
			for (Result result : values()) {
				if (result.code == code) {
					return result;
				}
			}
		} catch (NumberFormatException e) {
			// not a code
		}
		throw new IllegalArgumentException("Unknown result: " + value);
	}

	/** All results in the order of a run's life cycle. */
	public static List<Result> getResultsSorted() {
		List<Result> results = new ArrayList<>(Arrays.asList(values()));
		results.sort(Comparator.comparingInt(r -> r.order));
		return results;
	}
}
