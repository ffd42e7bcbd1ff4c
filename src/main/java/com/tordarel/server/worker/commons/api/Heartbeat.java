/*
 * Mutable snapshot of a worker JVM's state: identity (parent node id, process sequence id,
 * initialized flag), running job and thread counts, heap, non-heap and direct memory figures, and
 * a load byte. A sender fills it through setters and the receiver reads it after Java
 * serialization. Fields that are never set keep their defaults of null, zero or false.
 */
package com.tordarel.server.worker.commons.api;

import java.io.Serializable;

/**
 * A message from running worker to its parent.
 * 
 * Used on both sides of connection: 
 * - as basic worker state indicator for Dock in parent worker.
 * - as job result to submitter.
 * 
 *
 */
public class Heartbeat implements Serializable {

	private static final long SERIAL_VERSION = 788140830693380L;

	private String parentNodeId;
	
	private long processSeqId;
	
	private boolean initialized;
	
	/**
	 * Number of currently running (not finished yet) jobs in the Worker JVM 
	 */
	private int runningJobs;
	
	/**
	 * JVM thread count
	 */
	private int threadCount;
	
	/*JVM heap memory information*/
	
	private long usedHeapMemory;
	
	private long committedHeapMemory;
	
	private long maxHeapMemory;
	
	/*JVM non-heap memory information*/

	private long usedNonHeapMemory;
	
	private long committedNonHeapMemory;
	
	private long maxNonHeapMemory;
	
	/*JVM direct memory information*/
	
	private long usedDirectMemory;

	private long maxDirectMemory;
	
	/*OS load*/
	
	private byte jvmLoad;

	
	public String getParentNodeId() {
		return parentNodeId;
	}
	
	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}
	
	public int getRunningJobs() {
		return runningJobs;
	}

	public void setRunningJobs(int runningJobs) {
		this.runningJobs = runningJobs;
	}
	
	public long getUsedHeapMemory() {
		return usedHeapMemory;
	}
	
	public long getCommittedHeapMemory() {
		return committedHeapMemory;
	}
	
	public long getMaxHeapMemory() {
		return maxHeapMemory;
	}
	
	/**
	 * Heap figures have no separate setters, so used, committed and max are replaced together in
	 * one call, e.g. setHeapMemory(100, 200, 400) sets all three at once.
	 */
	public void setHeapMemory(long usedHeapMemory, long committedHeapMemory, long maxHeapMemory) {
		this.usedHeapMemory = usedHeapMemory;
		this.committedHeapMemory = committedHeapMemory;
		this.maxHeapMemory = maxHeapMemory;
	}
	
	public long getUsedNonHeapMemory() {
		return usedNonHeapMemory;
	}
	
	public long getCommittedNonHeapMemory() {
		return committedNonHeapMemory;
	}
	
	public long getMaxNonHeapMemory() {
		return maxNonHeapMemory;
	}
	
	public void setNonHeapMemory(long usedNonHeapMemory, long committedNonHeapMemory, long maxNonHeapMemory) {
		this.usedNonHeapMemory = usedNonHeapMemory;
		this.committedNonHeapMemory = committedNonHeapMemory;
		this.maxNonHeapMemory = maxNonHeapMemory;
	}
	
	public long getUsedDirectMemory() {
		return usedDirectMemory;
	}
	
	public long getMaxDirectMemory() {
		return maxDirectMemory;
	}
	
	/**
	 * Direct memory keeps only used and max values; unlike heap and non-heap there is no committed
	 * figure.
	 */
	public void setDirectMemory(long usedDirectMemory, long maxDirectMemory) {
		this.usedDirectMemory = usedDirectMemory;
		this.maxDirectMemory = maxDirectMemory;
	}
	
	public byte getJvmLoad() {
		return jvmLoad;
	}
	
	/**
	 * Stored as a byte, so any load value must fit in -128 to 127.
	 */
	public void setJvmLoad(byte jvmLoad) {
		this.jvmLoad = jvmLoad;
	}
	
	public int getThreadCount() {
		return threadCount;
	}
	
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	public long getProcessSeqId() {
		return processSeqId;
	}
	
	public void setProcessSeqId(long processSeqId) {
		this.processSeqId = processSeqId;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Prints only the parent node id, process sequence id and initialized flag; memory, job and
	 * thread figures are left out. A new instance gives "Heartbeat: parent id: null, process
	 * sequence id: 0, initialized: false".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Heartbeat: parent id: ").append(parentNodeId).append(", process sequence id: ").append(processSeqId).append(", initialized: ").append(initialized);
		return sb.toString();
	}
}
