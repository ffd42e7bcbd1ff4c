/*
 * Immutable snapshot of one node's load, memory and job counts at a single timestamp. The
 * constructor turns CPU load readings into whole-number percentages, and the rest of the class
 * reads or compares these values. compareTo orders snapshots by time alone, while hasSameValues
 * compares only the measurements and ignores the timestamp.
 */
package com.tordarel.server.facade.api.resp;

import com.tordarel.server.facade.api.misc.TimestampedObject;
import com.tordarel.server.system.SystemUsageInfo;

import java.util.TimeZone;

/**
 * Information about node state at given time.
 */
public class NodeStats implements TimestampedObject,  Comparable<NodeStats> {
	/**
	 * Read once when the class loads, so every instance shifts timestamps by the same zone.
	 */
	private static final TimeZone LOCAL_TIMEZONE = TimeZone.getDefault();
    private final long timestamp;
    private final byte jvmLoad;
    private final byte systemLoad;
    private final short runningJobs;
    private final short enqueuedJobs;
    private final int heapmem;
    private final int workersheapmem;
    private final int workersjvmload;
	
    public NodeStats(final long timestamp, final SystemUsageInfo systemUsage, 
    		final short runningJobs,
    		final short enqueuedJobs,
    		final int heapMem,
    		final int workersHeapMem,
    		final int workersJvmLoad) 
	{
		this.timestamp = timestamp;
		if (systemUsage != null) {
			// Scaling by 100 and casting truncates toward zero: a load of 0.37 becomes 37, and
			// 0.999 becomes 99.
			this.jvmLoad = (byte)(100 * systemUsage.getProcessCpuLoad());
			this.systemLoad = (byte)(100 * systemUsage.getSystemCpuLoad());
		} else  {
			this.jvmLoad = 0;
			this.systemLoad = 0;
		}
		this.runningJobs = runningJobs;
		this.enqueuedJobs = enqueuedJobs;
		this.heapmem = heapMem;
		this.workersheapmem = workersHeapMem;
		this.workersjvmload = workersJvmLoad;
	}
    
    public long getLocalTimestamp() {
    	// TimeZone.getOffset takes epoch milliseconds and includes daylight saving at that
    	// instant; in a zone one hour ahead of UTC it adds 3,600,000.
    	return timestamp + LOCAL_TIMEZONE.getOffset(timestamp);
    }
    
	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public int compareTo(NodeStats o) {
		// Two snapshots with equal timestamps compare as 0 even when their measurements differ.
		return Long.compare(this.timestamp, o.timestamp);
	}

	/**
	 * Compares every measured field but leaves out timestamp, so readings taken at different times
	 * can still match; a null argument throws NullPointerException.
	 */
	public boolean hasSameValues(final NodeStats obj) {
		return heapmem == obj.heapmem && workersheapmem == obj.workersheapmem && jvmLoad == obj.jvmLoad 
			&& workersjvmload == obj.workersjvmload && systemLoad== obj.systemLoad  && enqueuedJobs == obj.enqueuedJobs && runningJobs == obj.runningJobs; 
	}
    
    public byte getJvmLoad() {
		return jvmLoad;
	}

	public byte getSystemLoad() {
		return systemLoad;
	}

	public short getRunningJobs() {
		return runningJobs;
	}

	public short getEnqueuedJobs() {
		return enqueuedJobs;
	}

	public int getHeapmem() {
		return heapmem;
	}

	public int getWorkersHeapmem() {
		return workersheapmem;
	}

	public int getWorkersJvmLoad() {
		return workersjvmload;
	}

	@Override
	public String toString() {
		// The MB and % suffixes are only text added here; the fields themselves are plain numbers.
		return "Stats#" + timestamp + " JVM:" + jvmLoad + "% Sys:" + systemLoad + "% jobs:" + runningJobs + " enqueuedJobs:" + enqueuedJobs
				+ " mem:" + heapmem + "MB workers mem:" + workersheapmem + "MB workers JVM" + workersjvmload + "%";
	}
    
    
}
