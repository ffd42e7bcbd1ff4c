/*
 * Serializable snapshot of memory, swap, file-descriptor, load and CPU figures, where -1 marks a
 * value not sampled. Providers set what they can read, then mergeInfo copies an older snapshot's
 * value into each field that is still negative, so a partial sample is completed from earlier
 * ones. systemCpuLoad and processCpuLoad start at 0 instead of -1, and mergeInfo leaves them
 * alone. The derived getters for used memory and used swap subtract free from total.
 */
package com.tordarel.server.system;

import java.io.Serializable;

/**
 * TordaRel Server system load information.
 */
public class SystemUsageInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A value of -1 means unknown; mergeInfo depends on negative meaning missing.
	 */
	private long systemMemoryTotal = -1;
	private long systemMemoryFree = -1;
	private long systemSwapTotal = -1;
	private long systemSwapFree = -1;
	private long openFileDescriptorCount = -1;
	private long maxFileDescriptorCount = -1;
	
	private int systemSwapIn = -1;
	private int systemSwapOut = -1;
	
	private double systemLoadAverage1minute = -1;
	private double systemLoadAverage5minutes = -1;
	private double systemLoadAverage15minutes = -1;

	
	private int systemCpuIdlePercent = -1;
	private int systemCpuIOWaitPercent = -1;

	private double systemLoadAverage = -1;
	/**
	 * Starts at 0, so isCpuLoadAttrSupported is true unless a provider stores a negative value
	 * here or in processCpuLoad.
	 */
	private double systemCpuLoad = 0;
	private double processCpuLoad = 0;

	private int cpuQueueLengthAverage = -1;
	private int diskQueueLengthAverage = -1;
	
	/**
	 * Returns the amount of the used system memory in bytes.
	 */
	public long getSystemMemoryUsed() {
		// Neither operand is checked for -1. Example: total 8000 and free 3000 give 5000.
		return systemMemoryTotal - systemMemoryFree;
	}
	
	public long getSystemMemoryTotal() {
		return systemMemoryTotal;
	}

	public void setSystemMemoryTotal(long systemMemoryTotal) {
		this.systemMemoryTotal = systemMemoryTotal;
	}

	public long getSystemMemoryFree() {
		return systemMemoryFree;
	}

	public void setSystemMemoryFree(long systemMemoryFree) {
		this.systemMemoryFree = systemMemoryFree;
	}
	
	/**
	 * Returns the amount of the used system swap in bytes, never negative.
	 */
	public long getSystemSwapUsed() {
		// Clamped at zero. Example: total -1 and free 500 would give -501, returned as 0. The
		// container case, with both set to 0, also gives 0.
		return Math.max(0, systemSwapTotal - systemSwapFree);
	}
	
	public long getSystemSwapTotal() {
		return systemSwapTotal;
	}

	public void setSystemSwapTotal(long systemSwapTotal) {
		this.systemSwapTotal = systemSwapTotal;
	}

	public long getSystemSwapFree() {
		return systemSwapFree;
	}

	public void setSystemSwapFree(long systemSwapFree) {
		this.systemSwapFree = systemSwapFree;
	}

	public int getSystemSwapIn() {
		return systemSwapIn;
	}
	
	public void setSystemSwapIn(int systemSwapIn) {
		this.systemSwapIn = systemSwapIn;
	}
	
	public int getSystemSwapOut() {
		return systemSwapOut;
	}

	public void setSystemSwapOut(int systemSwapOut) {
		this.systemSwapOut = systemSwapOut;
	}

	/**
	 * @return true only if cpu load attributes (systemCpuLoad and processCpuLoad)
	 * are supported on active environment
	 */
    public boolean isCpuLoadAttrSupported() {
		// A provider signals an unsupported attribute by storing a negative value.
		return systemCpuLoad >= 0 && processCpuLoad >= 0;
	}

	public double getSystemLoadAverage1minute() {
		return systemLoadAverage1minute;
	}

	public void setSystemLoadAverage1minute(double systemLoadAverage1minute) {
		this.systemLoadAverage1minute = systemLoadAverage1minute;
	}

	public double getSystemLoadAverage5minutes() {
		return systemLoadAverage5minutes;
	}

	public void setSystemLoadAverage5minutes(double systemLoadAverage5minutes) {
		this.systemLoadAverage5minutes = systemLoadAverage5minutes;
	}

	public double getSystemLoadAverage15minutes() {
		return systemLoadAverage15minutes;
	}

	public void setSystemLoadAverage15minutes(double systemLoadAverage15minutes) {
		this.systemLoadAverage15minutes = systemLoadAverage15minutes;
	}
	
	public int getSystemCpuIdlePercent() {
		return systemCpuIdlePercent;
	}
	
	public void setSystemCpuIdlePercent(int systemCpuIdlePercent) {
		this.systemCpuIdlePercent = systemCpuIdlePercent;
	}
	
	public int getSystemCpuIOWaitPercent() {
		return systemCpuIOWaitPercent;
	}
	
	public void setSystemCpuIOWaitPercent(int systemCpuIOWaitPercent) {
		this.systemCpuIOWaitPercent = systemCpuIOWaitPercent;
	}
	
	public double getSystemLoadAverage() {
		return systemLoadAverage;
	}
	
	public void setSystemLoadAverage(double systemLoadAverage) {
		this.systemLoadAverage = systemLoadAverage;
	}
	
	public double getSystemCpuLoad() {
		return systemCpuLoad;
	}
	
	public void setSystemCpuLoad(double systemCpuLoad) {
		this.systemCpuLoad = systemCpuLoad;
	}
	
	public double getProcessCpuLoad() {
		return processCpuLoad;
	}
	
	public void setProcessCpuLoad(double processCpuLoad) {
		this.processCpuLoad = processCpuLoad;
	}
	
	public int getCpuQueueLengthAverage() {
		return cpuQueueLengthAverage;
	}

	public void setCpuQueueLengthAverage(int cpuQueueLengthAverage) {
		this.cpuQueueLengthAverage = cpuQueueLengthAverage;
	}

	public int getDiskQueueLengthAverage() {
		return diskQueueLengthAverage;
	}

	public void setDiskQueueLengthAverage(int diskQueueLengthAverage) {
		this.diskQueueLengthAverage = diskQueueLengthAverage;
	}
	
	public long getOpenFileDescriptorCount() {
		return openFileDescriptorCount;
	}

	public void setOpenFileDescriptorCount(long openFileDescriptorCount) {
		this.openFileDescriptorCount = openFileDescriptorCount;
	}

	public long getMaxFileDescriptorCount() {
		return maxFileDescriptorCount;
	}

	public void setMaxFileDescriptorCount(long maxFileDescriptorCount) {
		this.maxFileDescriptorCount = maxFileDescriptorCount;
	}

	/**
	 * Fills each negative field of this object from info; zero and positive values are kept. A
	 * null info changes nothing. Example: this has load average -1 and info has 0.7, giving 0.7.
	 * If both are -1 it stays -1.
	 */
	public void mergeInfo(SystemUsageInfo info) {
		if (info == null) {
			return;
		}

		// Each field is checked on its own, so a partly failed sample can take some values from
		// info and keep others.
		if (getSystemMemoryFree() < 0) {
			setSystemMemoryFree(info.getSystemMemoryFree());
		}
		if (getSystemMemoryTotal() < 0) {
			setSystemMemoryTotal(info.getSystemMemoryTotal());
		}
		if (getSystemSwapFree() < 0) {
			setSystemSwapFree(info.getSystemSwapFree());
		}
		if (getSystemSwapTotal() < 0) {
			setSystemSwapTotal(info.getSystemSwapTotal());
		}
		
		if (getSystemSwapIn() < 0) {
			setSystemSwapIn(info.getSystemSwapIn());
		}
		if (getSystemSwapOut() < 0) {
			setSystemSwapOut(info.getSystemSwapOut());
		}
		
		if (getSystemLoadAverage1minute() < 0) {
			setSystemLoadAverage1minute(info.getSystemLoadAverage1minute());
		}
		if (getSystemLoadAverage5minutes() < 0) {
			setSystemLoadAverage5minutes(info.getSystemLoadAverage5minutes());
		}
		if (getSystemLoadAverage15minutes() < 0) {
			setSystemLoadAverage15minutes(info.getSystemLoadAverage15minutes());
		}
		
		if (getSystemCpuIdlePercent() < 0) {
			setSystemCpuIdlePercent(info.getSystemCpuIdlePercent());
		}
		if (getSystemCpuIOWaitPercent() < 0) {
			setSystemCpuIOWaitPercent(info.getSystemCpuIOWaitPercent());
		}
		
		// systemCpuLoad and processCpuLoad have no branch here, so their current values always
		// win.
		if (getSystemLoadAverage() < 0) {
			setSystemLoadAverage(info.getSystemLoadAverage());
		}
		if (getCpuQueueLengthAverage() < 0) {
			setCpuQueueLengthAverage(info.getCpuQueueLengthAverage());
		}
		if (getDiskQueueLengthAverage() < 0) {
			setDiskQueueLengthAverage(info.getDiskQueueLengthAverage());
		}
		
		// File-descriptor counts come from the base provider and are merged like the rest.
		if (getOpenFileDescriptorCount() < 0) {
			setOpenFileDescriptorCount(info.getOpenFileDescriptorCount());
		}
		
		if (getMaxFileDescriptorCount() < 0) {
			setMaxFileDescriptorCount(info.getMaxFileDescriptorCount());
		}
	}
	
}
