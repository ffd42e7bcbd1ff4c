package com.tordarel.server.job.queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * Rolling average of up to N most recent values
 */
class RollingAverage {
	
	private final CircularFifoQueue<Double> samples;
	
	public RollingAverage(int historySize) {
		// The queue drops the oldest sample once historySize values are held.
		samples = new CircularFifoQueue<Double>(historySize);
	}
	
	public void addSample(double value) {
		samples.add(value);
	}
	
	/**
	 * @return average calculated from N most recent values, if there is at least N values already, Double.NaN otherwise
	 */
	public double getAverage() {
		// A partly filled history gives NaN rather than an average of too few samples.
		if (samples.isAtFullCapacity()) {
			return samples.stream()
						  .mapToDouble(Double::doubleValue)
						  .average()
						  .orElse(Double.NaN);
		}
		
		return Double.NaN;
	}
	
	/**
	 * @return the number of samples currently held by this rolling average
	 */
	public int getSampleCount() {
		return samples.size();
	}
	
	public void clear() {
		samples.clear();
	}

}
