package com.tordarel.server.job.queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.exec.PlatformUtils;

import com.tordarel.server.commons.system.CpuLoadSample;
import com.tordarel.server.commons.system.OperatingSystemBean;

/**
 * Encapsulates the history of CPU load samples and controls sampling intervals.
 * The samples are recorded to history if they differ from the most recent sample taken or if
 * there are no new samples for enough time (based on the average interval between samples).
 */
class CpuLoadSampler {
	
	private static final Logger logger = LogManager.getLogger("CpuLoadGenerator");
	
	/**
	 * Capacity of the circular buffer with CPU load samples. 
	 */
	private static final int HISTORY_SIZE = 60;
	
	/**
	 * Fallback spacing used until two samples exist to measure the real interval.
	 */
	private static final int DEFAULT_INTERVAL = 500; // ms
	
	/**
	 * Shared by all instances; stands in for the last sample time before any sample exists.
	 */
	private static final long startTime = System.currentTimeMillis();
	
	private final OperatingSystemBean systemInfo;
	private final CircularFifoQueue<CpuLoadSample> samples = new CircularFifoQueue<>(HISTORY_SIZE);
	
	/**
	 * -1 means the current reading is not zero, so no zero-load period is being timed.
	 */
	private long zeroLoadSince = -1;
	
	public CpuLoadSampler(OperatingSystemBean systemInfo) {
		this.systemInfo = systemInfo;
	}
	
	/**
	 * @return CPU load sampled right now or {@code null} if the CPU load is not available
	 * 			or the sample should not be recorded.
	 */
	public Double getCpuLoad() {
		double cpuLoad = systemInfo.getSystemCpuLoad();
		// -1 is the signal that the operating system bean has no load value.
		if (cpuLoad == -1) {
			// CPU load is not available
			return null;
		}
		
		if (samples.size() == 0) {
			// a new sample is requested for the first time
			addSample(cpuLoad);
			return cpuLoad;
		}
		
		CpuLoadSample lastSample = getLastSample();
		
		// A zero reading on Windows is held back until it has lasted one average interval, for
		// example 500 ms with fewer than two samples.
		if (PlatformUtils.isWindowsPlatform()) {
			// on Windows, zero CPU load is ignored until it lasts for the average interval
			if (Double.compare(cpuLoad, 0.0) == 0) {
				if (zeroLoadSince == -1) {
					zeroLoadSince = System.currentTimeMillis();
				}
				
				if (System.currentTimeMillis() - zeroLoadSince < getAverageInterval()) {
					logger.trace("Zero CPU load detected and ignored.");
					return null;
				}
			} else {
				zeroLoadSince = -1;
			}
		}
		
			
		// Exact comparison, so any change at all is recorded at once.
		if (Double.compare(cpuLoad, lastSample.getLoad()) != 0) {
			// the new value differs from the most recently taken sample
			addSample(cpuLoad);
			return cpuLoad;
		} else if (System.currentTimeMillis() - lastSample.getTime() > getAverageInterval()) {
			// the new sample is necessary due to long-time constant load
			addSample(cpuLoad);
			return cpuLoad;
		} else {
			return null;
		}
	}
	
	/**
	 * @return time of the most recent sample taken
	 */
	public long getLastSampleTime() {
		if (samples.isEmpty()) {
			return startTime;
		} else {
			return getLastSample().getTime();
		}
	}
	
	private void addSample(double load) {
		samples.add(new CpuLoadSample(load));
	}
	
	private CpuLoadSample getFirstSample() {
		return samples.get(0);
	}
	
	private CpuLoadSample getLastSample() {
		return samples.get(samples.size() - 1);
	}

	/**
	 * @return average interval between available samples or {@code DEFAULT_INTERVAL}
	 * 		if fewer than two samples are available
	 */
	private long getAverageInterval() {
		if (samples.size() >= 2) {
			// Span divided by gaps, for example samples at 0, 600 and 1200 ms give 1200 / 2 = 600
			// ms.
			return (getLastSample().getTime() - getFirstSample().getTime()) / (samples.size() - 1);
		} else {
			return DEFAULT_INTERVAL;
		}
	}

}
