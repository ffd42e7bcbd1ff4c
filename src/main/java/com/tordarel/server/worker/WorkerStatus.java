package com.tordarel.server.worker;

import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;

import java.io.Serializable;

/**
 * Snapshot of the state of one worker: its ports, process, memory and thread figures from the last
 * heartbeat and its life-cycle state. Sent between cluster nodes as part of the node info.
 */
public class WorkerStatus implements Serializable {

	/**
	 * Instances travel between cluster nodes, so all nodes need the same value to read each
	 * other's status.
	 */
	private static final long serialVersionUID = 2911856342217519540L;

	private long id;

	private String name;

	private int serverPort;

	private int apiPort;

	private int jmxPort;

	private int debugPort;

	private int sslPort;

	/** command line the worker process was launched with */
	private String commandLine;

	/** cause of the last start failure, null when the worker started fine */
	private Throwable errorCause;

	/** time of the last heartbeat (System.nanoTime of the server), 0 when none arrived */
	private long lastHeartbeatTime;

	/** milliseconds since the worker entered the running state */
	private long uptime;

	private long usedHeapMemory;

	private long committedHeapMemory;

	private long maxHeapMemory;

	private long usedNonHeapMemory;

	private long committedNonHeapMemory;

	private long maxNonHeapMemory;

	private long usedDirectMemory;

	private long maxDirectMemory;

	private int threadCount;

	private int runningJobs;

	/** CPU load of the worker JVM in percent */
	private byte jvmLoad;

	/**
	 * May be null, for example after the no-argument constructor. The state methods below treat
	 * null as STOPPED and as not in error.
	 */
	private WorkerState state;

	/**
	 * Leaves all ports and figures at 0 and the name and state null until the setters fill them.
	 */
	public WorkerStatus() {
	}

	public WorkerStatus(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getApiPort() {
		return apiPort;
	}

	public void setApiPort(int apiPort) {
		this.apiPort = apiPort;
	}

	public int getJmxPort() {
		return jmxPort;
	}

	public void setJmxPort(int jmxPort) {
		this.jmxPort = jmxPort;
	}

	public int getDebugPort() {
		return debugPort;
	}

	public void setDebugPort(int debugPort) {
		this.debugPort = debugPort;
	}

	public int getSslPort() {
		return sslPort;
	}

	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public Throwable getErrorCause() {
		return errorCause;
	}

	public void setErrorCause(Throwable errorCause) {
		this.errorCause = errorCause;
	}

	public long getLastHeartbeatTime() {
		return lastHeartbeatTime;
	}

	/**
	 * The value is a System.nanoTime reading of the server JVM. Only differences between readings
	 * of the same JVM mean anything, so it cannot be compared across nodes.
	 */
	public void setLastHeartbeatTime(long lastHeartbeatTime) {
		this.lastHeartbeatTime = lastHeartbeatTime;
	}

	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	public long getUsedHeapMemory() {
		return usedHeapMemory;
	}

	public void setUsedHeapMemory(long usedHeapMemory) {
		this.usedHeapMemory = usedHeapMemory;
	}

	public long getCommittedHeapMemory() {
		return committedHeapMemory;
	}

	public void setCommittedHeapMemory(long committedHeapMemory) {
		this.committedHeapMemory = committedHeapMemory;
	}

	public long getMaxHeapMemory() {
		return maxHeapMemory;
	}

	public void setMaxHeapMemory(long maxHeapMemory) {
		this.maxHeapMemory = maxHeapMemory;
	}

	public long getUsedNonHeapMemory() {
		return usedNonHeapMemory;
	}

	public void setUsedNonHeapMemory(long usedNonHeapMemory) {
		this.usedNonHeapMemory = usedNonHeapMemory;
	}

	public long getCommittedNonHeapMemory() {
		return committedNonHeapMemory;
	}

	public void setCommittedNonHeapMemory(long committedNonHeapMemory) {
		this.committedNonHeapMemory = committedNonHeapMemory;
	}

	public long getMaxNonHeapMemory() {
		return maxNonHeapMemory;
	}

	public void setMaxNonHeapMemory(long maxNonHeapMemory) {
		this.maxNonHeapMemory = maxNonHeapMemory;
	}

	public long getUsedDirectMemory() {
		return usedDirectMemory;
	}

	public void setUsedDirectMemory(long usedDirectMemory) {
		this.usedDirectMemory = usedDirectMemory;
	}

	public long getMaxDirectMemory() {
		return maxDirectMemory;
	}

	public void setMaxDirectMemory(long maxDirectMemory) {
		this.maxDirectMemory = maxDirectMemory;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getRunningJobs() {
		return runningJobs;
	}

	public void setRunningJobs(int runningJobs) {
		this.runningJobs = runningJobs;
	}

	public byte getJvmLoad() {
		return jvmLoad;
	}

	/**
	 * A byte holds at most 127. An int narrowed to byte wraps, so 200 would become -56.
	 */
	public void setJvmLoad(byte jvmLoad) {
		this.jvmLoad = jvmLoad;
	}

	public WorkerState getState() {
		return state;
	}

	public void setState(WorkerState state) {
		this.state = state;
	}

	/**
	 * @return {@code true} when the worker failed and does not run (ERROR or FATAL state)
	 */
	public boolean isInErrorState() {
		// A null state counts as not in error.
		return state == WorkerState.ERROR || state == WorkerState.FATAL;
	}

	/**
	 * @return name of the state as shown to users; a suspended worker (finishing its jobs before a
	 *         restart) still runs and is shown as RUNNING, an unknown state as STOPPED
	 */
	public String getStateDisplayName() {
		if (state == null) {
			return WorkerState.STOPPED.name();
		}
		if (state == WorkerState.SUSPENDED) {
			return WorkerState.RUNNING.name();
		}
		return state.name();
	}

	@Override
	public String toString() {
		// Example: "WorkerStatus[3 worker0 RUNNING, jobs 2]". The raw state is shown here, so
		// SUSPENDED is not mapped to RUNNING.
		return "WorkerStatus[" + id + " " + name + " " + state + ", jobs " + runningJobs + "]";
	}
}
