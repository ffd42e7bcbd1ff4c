package com.tordarel.server.commons.system;

/**
 * Figures about the operating system and this JVM's process. Values that the platform does not
 * provide are reported as -1.
 */
public interface OperatingSystemBean {

	/**
	 * @return recent CPU load of the whole system, 0.0 to 1.0, or -1 when not available
	 */
	double getSystemCpuLoad();

	/**
	 * Makes {@link #getSystemCpuLoad()} report the given load instead of the measured one; null
	 * goes back to measuring.
	 */
	void setForcedSystemCpuLoad(Double load);

	/**
	 * @return recent CPU load of this JVM process, 0.0 to 1.0, or -1 when not available
	 */
	double getProcessCpuLoad();

	/**
	 * @return number of open file descriptors of this process, -1 when not available (Windows)
	 */
	long getOpenFileDescriptorCount();

	/**
	 * @return maximum number of file descriptors of this process, -1 when not available (Windows)
	 */
	long getMaxFileDescriptorCount();

	/**
	 * @return total physical memory in bytes, -1 when not available
	 */
	long getTotalPhysicalMemorySize();

	/**
	 * @return free physical memory in bytes, -1 when not available
	 */
	long getFreePhysicalMemorySize();

	/**
	 * @return total swap space in bytes, -1 when not available
	 */
	long getTotalSwapSpaceSize();

	/**
	 * @return free swap space in bytes, -1 when not available
	 */
	long getFreeSwapSpaceSize();

}
