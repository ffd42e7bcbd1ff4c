package com.tordarel.server.commons.system;

/**
 * One performance record of a JVM read from the metrics buffer: a {@link PerformanceSnapshot} with
 * the time it was written.
 */
public class PerformanceMetrics extends PerformanceSnapshot {

	/** time of the record in milliseconds since the epoch */
	private long timestamp;

	/**
	 * 0 until setTimestamp is called.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "PerformanceMetrics[" + timestamp + " " + super.toString() + "]";
	}
}
