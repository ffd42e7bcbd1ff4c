package com.tordarel.server.system;

/**
 * Source of one system sample; init runs before sampling and dispose at shutdown.
 */
public interface SystemUsageProvider {

	/**
	 * Returns actual System usage information 
	 */
	SystemUsageInfo getSystemUsage();
	
	/**
	 * Initialization, e.g. starting background threads, allocation of resources...
	 */
	void init();
	
	/**
	 * Disposes all used resources, e.g. stopping background threads, freeing allocated resources, ...
	 */
	void dispose();
	
	/**
	 * Returns average system load.
	 */
	public double computeSystemCpuLoadAverage();
	
	/**
	 * Returns average process load.
	 */
	public double computeProcessCpuLoadAverage();
	
}
