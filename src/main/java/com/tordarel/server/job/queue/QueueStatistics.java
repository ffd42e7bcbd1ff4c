/*
 * Mutable snapshot of job queue load, filled through setters and read by QueueStatusLogger to
 * build one fixed-width status line. The getters only return the stored values, and isLowMemory
 * combines the two memory flags. Some values tell the logger to leave a field out: zero queue
 * executions and a NaN average CPU are printed as padding.
 */
package com.tordarel.server.job.queue;

public class QueueStatistics {

	private int queued;
	private int runningJobs;
	private int started;
	/**
	 * Stored as a fraction: the logger multiplies it by 100, so 0.253 is printed as 25.3.
	 */
	private double cpuUsage;
	private boolean coreLowMem;
	private boolean workerLowMem;
	private int loadStep;
	private int queueExecutions;
	/**
	 * A NaN value makes the logger print spaces instead of this field.
	 */
	private double avgCpu;
	private int nonBlockedJobs;
	
	/**
	 * True when either flag is set; the logger prints nonBlockedJobs only in that case.
	 */
	public boolean isLowMemory() {
		return coreLowMem || workerLowMem;
	}
	
	public int getQueued() {
		return queued;
	}

	public void setQueued(int queued) {
		this.queued = queued;
	}

	public int getRunningJobs() {
		return runningJobs;
	}

	public void setRunningJobs(int runningJobs) {
		this.runningJobs = runningJobs;
	}

	public int getStarted() {
		return started;
	}

	public void setStarted(int started) {
		this.started = started;
	}

	public double getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public boolean isCoreLowMem() {
		return coreLowMem;
	}

	public void setCoreLowMem(boolean coreLowMem) {
		this.coreLowMem = coreLowMem;
	}

	public boolean isWorkerLowMem() {
		return workerLowMem;
	}

	public void setWorkerLowMem(boolean workerLowMem) {
		this.workerLowMem = workerLowMem;
	}

	public int getLoadStep() {
		return loadStep;
	}

	public void setLoadStep(int loadStep) {
		this.loadStep = loadStep;
	}

	public int getQueueExecutions() {
		return queueExecutions;
	}

	public void setQueueExecutions(int queueExecutions) {
		this.queueExecutions = queueExecutions;
	}

	public double getAvgCpu() {
		return avgCpu;
	}

	public void setAvgCpu(double avgCpu) {
		this.avgCpu = avgCpu;
	}

	public int getNonBlockedJobs() {
		return nonBlockedJobs;
	}

	public void setNonBlockedJobs(int nonBlockedJobs) {
		this.nonBlockedJobs = nonBlockedJobs;
	}
}
