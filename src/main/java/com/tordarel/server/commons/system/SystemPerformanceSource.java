package com.tordarel.server.commons.system;

/**
 * Source of the performance figures of a JVM recorded periodically (see the shared memory metrics
 * buffer).
 */
public interface SystemPerformanceSource {

	/**
	 * @return share of time spent in garbage collection since the previous reading, 0.0 to 1.0
	 */
	double getGCActivity();

	/**
	 * @return used heap memory in bytes
	 */
	long getHeapUsage();

	/**
	 * @return CPU load of the process, 0.0 to 1.0, or -1 when not available
	 */
	double getProcessCpuLoad();

	/**
	 * @return number of live threads
	 */
	int getThreadCount();

	/**
	 * @return uptime of the JVM in milliseconds
	 */
	long getUptime();

	/**
	 * @return number of open file descriptors, -1 when not available
	 */
	long getOpenFileDescriptorCount();

}
