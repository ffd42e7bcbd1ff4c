package com.tordarel.server.commons.system;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import org.apache.log4j.Logger;

/**
 * Performance figures of this JVM read live from its MXBeans, offered as a channel whose records
 * are taken on demand: {@link #loadNext()} takes a new record (the time of the reading), the
 * getters read the current figures. Subclasses may replace single figures with their own.
 */
public abstract class BaseMetricProvider implements SystemPerformanceSource {

	private static final Logger log = Logger.getLogger(BaseMetricProvider.class);

	private final OperatingSystemBean operatingSystemBean = new OperatingSystemBeanImpl();

	/**
	 * This holds the time of the last loadNext(), or the construction time before the first call.
	 */
	private long timestamp = System.currentTimeMillis();

	/** GC time and uptime at the previous GC activity reading */
	private long lastGcTime = -1;
	/**
	 * Both stay at -1 until the first reading, which makes getGCActivity fall back to the average
	 * over the whole uptime.
	 */
	private long lastGcUptime = -1;

	/**
	 * @return the provider reads the live JVM, so there is no underlying file
	 */
	public Path getUnderlyingFilePath() {
		return null;
	}

	/**
	 * Takes a new record: the figures are read live, so a record is always available.
	 */
	public synchronized boolean loadNext() {
		// Only the timestamp changes here. The figures themselves are read when the getters are
		// called.
		timestamp = System.currentTimeMillis();
		return true;
	}

	public boolean hasNext() {
		return true;
	}

	public synchronized long getTimestamp() {
		return timestamp;
	}

	@Override
	public synchronized double getGCActivity() {
		try {
			long gcTime = 0;
			for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
				long time = gc.getCollectionTime();
				// A collector reports -1 when its time is undefined, so only positive times are
				// added.
				if (time > 0) {
					gcTime += time;
				}
			}
			long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
			double activity;
			// On the first reading, or when uptime has not advanced, the result is the average
			// since JVM start: 300 ms of GC in 60000 ms of uptime gives 0.005. Otherwise it is the
			// share of the interval since the previous reading: 120 ms more GC in 2000 ms gives
			// 0.06.
			if (lastGcUptime < 0 || uptime <= lastGcUptime) {
				activity = uptime > 0 ? (double) gcTime / uptime : 0;
			} else {
				activity = (double) (gcTime - lastGcTime) / (uptime - lastGcUptime);
			}
			// Every call moves the reference point, so callers sharing one provider each see the
			// interval since anyone's last call.
			lastGcTime = gcTime;
			lastGcUptime = uptime;
			// The result is clamped to 0..1, so -1 can only mean failure.
			return Math.max(0, Math.min(1, activity));
		} catch (Throwable t) {
			logMetricError("GC Activity", t);
			// -1 marks a figure that could not be read. The other getters follow the same rule.
			return -1;
		}
	}

	@Override
	public long getHeapUsage() {
		try {
			return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
		} catch (Throwable t) {
			logMetricError("Heap Usage", t);
			return -1;
		}
	}

	@Override
	public double getProcessCpuLoad() {
		try {
			return operatingSystemBean.getProcessCpuLoad();
		} catch (Throwable t) {
			logMetricError("Process CPU Load", t);
			return -1;
		}
	}

	@Override
	public int getThreadCount() {
		try {
			return ManagementFactory.getThreadMXBean().getThreadCount();
		} catch (Throwable t) {
			logMetricError("Thread Count", t);
			return -1;
		}
	}

	@Override
	public long getUptime() {
		try {
			return ManagementFactory.getRuntimeMXBean().getUptime();
		} catch (Throwable t) {
			logMetricError("Uptime", t);
			return -1;
		}
	}

	@Override
	public long getOpenFileDescriptorCount() {
		try {
			return operatingSystemBean.getOpenFileDescriptorCount();
		} catch (Throwable t) {
			logMetricError("Open File Descriptor Count", t);
			return -1;
		}
	}

	/**
	 * Logs a failure to obtain a figure; the stack trace only at debug level.
	 */
	protected void logMetricError(String metricName, Throwable t) {
		if (log.isDebugEnabled()) {
			log.debug("Could not obtain metric " + metricName, t);
		} else {
			log.warn("Could not obtain metric " + metricName + ": " + t);
		}
	}
}
