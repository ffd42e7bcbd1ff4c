package com.tordarel.server.system;

import com.tordarel.server.commons.system.PerformanceMetricsChannel;

/**
 * Per-worker view of load and job counts, read through the performance metrics channel.
 */
public interface ServerSystemInfo extends PerformanceMetricsChannel {
	
	/**
	 * @return actual worker heartbeat age (time difference from last heartbeat) in milis
	 */
	public long getHeartbeatAge();
	
	/**
	 * @return system average cpu load based on worker statistics
	 */
	double getSystemCpuLoad();

	/**
	 * @return worker reported swap usage
	 */
	public long getSwapUsage();
	
	/**
	 * @return worker reported total number of running jobs on server or single cluster node
	 */
	public int getRunningJobsCount();
	
	/**
	 * @return worker's execution queue size on active cluster node (queued runnable graphs)
	 */
	public int getEnqueuedJobsCount();
	
}
