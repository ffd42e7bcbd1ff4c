package com.tordarel.server.commons.system;

/**
 * A CPU load value with the time it was taken.
 */
public class CpuLoadSample {

	private final double load;

	/** time of the sample in milliseconds since the epoch */
	private final long time;

	public CpuLoadSample(double load) {
		// The time is taken when the sample object is created, which is the moment the load is
		// read in collectData.
		this(load, System.currentTimeMillis());
	}

	public CpuLoadSample(double load, long time) {
		this.load = load;
		this.time = time;
	}

	public double getLoad() {
		return load;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "CpuLoadSample[" + load + " @" + time + "]";
	}
}
