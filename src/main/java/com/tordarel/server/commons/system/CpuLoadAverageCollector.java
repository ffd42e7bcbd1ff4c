package com.tordarel.server.commons.system;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects CPU load samples of the system and of this process (one sample per
 * {@link #collectData()} call, done by a periodic job) and computes their averages over the last
 * samples. Samples the platform cannot provide (-1) are skipped.
 */
public class CpuLoadAverageCollector {

	/** default number of samples the averages are computed from */
	public static final int DEFAULT_SAMPLE_COUNT = 60;

	/**
	 * Replaceable through setOperatingSystemBean, so the loads can come from another source than
	 * the platform bean.
	 */
	private OperatingSystemBean operatingSystemBean = new OperatingSystemBeanImpl();

	private int sampleCount = DEFAULT_SAMPLE_COUNT;

	/**
	 * Each deque holds at most sampleCount valid loads, oldest first. The two deques fill
	 * independently, because either reading can be skipped on its own.
	 */
	private final Deque<CpuLoadSample> systemSamples = new ArrayDeque<>();

	private final Deque<CpuLoadSample> processSamples = new ArrayDeque<>();

	/**
	 * Takes one sample of the system and process CPU load.
	 */
	public synchronized void collectData() {
		addSample(systemSamples, operatingSystemBean.getSystemCpuLoad());
		addSample(processSamples, operatingSystemBean.getProcessCpuLoad());
	}

	private void addSample(Deque<CpuLoadSample> samples, double load) {
		// NaN needs its own test, because NaN < 0 is false. Without it a single NaN sample would
		// turn every later average into NaN.
		if (load < 0 || Double.isNaN(load)) {
			return;
		}
		samples.addLast(new CpuLoadSample(load));
		// With the default count of 60, the 61st valid sample evicts the oldest one. A lower count
		// set later takes effect for a deque only when it next gets a valid sample. Until then its
		// average still covers the older, larger set.
		while (samples.size() > sampleCount) {
			samples.removeFirst();
		}
	}

	/**
	 * @return average system CPU load of the collected samples (0.0 to 1.0), -1 without samples
	 */
	public synchronized double getSystemCpuLoadAverage() {
		return average(systemSamples);
	}

	/**
	 * @return average process CPU load of the collected samples (0.0 to 1.0), -1 without samples
	 */
	public synchronized double getProcessCpuLoadAverage() {
		return average(processSamples);
	}

	private static double average(Deque<CpuLoadSample> samples) {
		// -1 lies outside the 0.0 to 1.0 range of a real average, which lets callers tell "no
		// data" apart.
		if (samples.isEmpty()) {
			return -1;
		}
		double sum = 0;
		for (CpuLoadSample sample : samples) {
			sum += sample.getLoad();
		}
		// Plain mean of the kept samples. For example, 0.2, 0.4 and 0.6 average to 0.4.
		return sum / samples.size();
	}

	public void setOperatingSystemBean(OperatingSystemBean operatingSystemBean) {
		this.operatingSystemBean = operatingSystemBean;
	}

	/**
	 * Sets how many of the latest samples the averages are computed from.
	 */
	public synchronized void setSampleCount(int sampleCount) {
		// Zero or a negative count is rejected; otherwise addSample would empty the deque on every
		// call.
		if (sampleCount < 1) {
			throw new IllegalArgumentException("sampleCount must be positive: " + sampleCount);
		}
		this.sampleCount = sampleCount;
	}
}
