/*
 * Holds one reading of six JVM performance figures as plain mutable fields: each setter stores a
 * value, each getter returns it, and toString prints all six. The six accessors carry the same
 * names as the readings of SystemPerformanceSource.
 */
package com.tordarel.server.commons.system;

/**
 * Performance figures of a JVM taken at one moment, as written into the metrics buffer. Values not
 * obtained stay 0.
 */
public class PerformanceSnapshot {

	private double gcActivity;
	private long heapUsage;
	private double processCpuLoad;
	private int threadCount;
	private long uptime;
	private long openFileDescriptorCount;

	public double getGCActivity() {
		return gcActivity;
	}

	public void setGCActivity(double gcActivity) {
		this.gcActivity = gcActivity;
	}

	public long getHeapUsage() {
		return heapUsage;
	}

	public void setHeapUsage(long heapUsage) {
		this.heapUsage = heapUsage;
	}

	public double getProcessCpuLoad() {
		return processCpuLoad;
	}

	public void setProcessCpuLoad(double processCpuLoad) {
		this.processCpuLoad = processCpuLoad;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	public long getOpenFileDescriptorCount() {
		return openFileDescriptorCount;
	}

	public void setOpenFileDescriptorCount(long openFileDescriptorCount) {
		this.openFileDescriptorCount = openFileDescriptorCount;
	}

	@Override
	public String toString() {
		// Prints every field under a short label, e.g. a thread count of 42 appears as
		// "threads=42" between the CPU load and the uptime.
		return "PerformanceSnapshot[gc=" + gcActivity + ", heap=" + heapUsage + ", cpu=" + processCpuLoad + ", threads="
				+ threadCount + ", uptime=" + uptime + ", fds=" + openFileDescriptorCount + "]";
	}
}
