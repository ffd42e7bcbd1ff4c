// Stand-in for the ETL engine's component (node) of a graph: its ports, attributes and its run. A subclass does its work
// in execute(); the engine runs each node in its own thread and records the result.
package org.jetel.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jetel.enums.EnabledEnum;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.graph.distribution.EngineComponentAllocation;
import org.jetel.metadata.DataRecordMetadata;

public abstract class Node extends GraphElement implements Runnable {

	protected final Map<Integer, InputPort> inPorts = new TreeMap<>();
	protected final Map<Integer, OutputPort> outPorts = new TreeMap<>();
	protected volatile boolean runIt = true;

	private String type;
	private Phase phase;
	private Properties attributes = new Properties();
	private EnabledEnum enabled = EnabledEnum.ENABLED;
	private EngineComponentAllocation allocation = EngineComponentAllocation.createNeighboursAllocation();
	private volatile Result resultCode = Result.N_A;
	private volatile Throwable resultException;
	private volatile String resultMessage;
	private volatile boolean initialized;
	private volatile Thread nodeThread;
	private volatile long startTime;
	private volatile long endTime;
	private volatile long cpuTime;
	private volatile long userTime;

	public Node(String id) {
		this(id, null);
	}

	public Node(String id, TransformationGraph graph) {
		super(id, graph);
	}

	/** The component type (e.g. "TRASH", "SUBGRAPH") as written in the job file. */
	public String getType() {
		return type == null ? getClass().getSimpleName() : type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Properties getAttributes() {
		return attributes;
	}

	public void setAttributes(Properties attributes) {
		this.attributes = attributes == null ? new Properties() : attributes;
	}

	/** The URLs of files the component works with: its attributes whose name ends with "URL". */
	public String[] getUsedUrls() {
		List<String> urls = new ArrayList<>();
		for (String name : attributes.stringPropertyNames()) {
			if (name.endsWith("URL") || name.endsWith("Url")) {
				String value = attributes.getProperty(name);
				if (value != null && !value.trim().isEmpty()) {
					urls.add(value.trim());
				}
			}
		}
		Collections.sort(urls);
		return urls.toArray(new String[0]);
	}

	// --- phase ---

	public Phase getPhase() {
		return phase;
	}

	void setPhase(Phase phase) {
		this.phase = phase;
		if (phase != null && phase.getGraph() != null) {
			setGraph(phase.getGraph());
		}
	}

	public int getPhaseNum() {
		return phase == null ? 0 : phase.getPhaseNum();
	}

	// --- enablement and allocation ---

	public EnabledEnum getEnabled() {
		return enabled;
	}

	public void setEnabled(EnabledEnum enabled) {
		this.enabled = enabled == null ? EnabledEnum.ENABLED : enabled;
	}

	public void setEnabled(String enabled) {
		setEnabled(EnabledEnum.fromString(enabled));
	}

	public EngineComponentAllocation getAllocation() {
		return allocation;
	}

	public void setAllocation(EngineComponentAllocation allocation) {
		this.allocation = allocation;
	}

	// --- ports ---

	public void addInputPort(int portNumber, Edge edge) {
		inPorts.put(portNumber, edge);
		edge.setReader(this, portNumber);
	}

	public void addOutputPort(int portNumber, Edge edge) {
		outPorts.put(portNumber, edge);
		edge.setWriter(this, portNumber);
	}

	public InputPort getInputPort(int portNumber) {
		return inPorts.get(portNumber);
	}

	public OutputPort getOutputPort(int portNumber) {
		return outPorts.get(portNumber);
	}

	/** The input ports in the order of their numbers. */
	public List<InputPort> getInPorts() {
		return Collections.unmodifiableList(new ArrayList<>(inPorts.values()));
	}

	/** The output ports in the order of their numbers. */
	public List<OutputPort> getOutPorts() {
		return Collections.unmodifiableList(new ArrayList<>(outPorts.values()));
	}

	public List<DataRecordMetadata> getInMetadata() {
		List<DataRecordMetadata> result = new ArrayList<>();
		for (InputPort port : inPorts.values()) {
			result.add(port.getMetadata());
		}
		return result;
	}

	public List<DataRecordMetadata> getOutMetadata() {
		List<DataRecordMetadata> result = new ArrayList<>();
		for (OutputPort port : outPorts.values()) {
			result.add(port.getMetadata());
		}
		return result;
	}

	void removePorts() {
		inPorts.clear();
		outPorts.clear();
	}

	// --- life cycle ---

	/** Checks the component's settings; the base checks nothing. */
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		return status;
	}

	/** Prepares the component once before its first run. */
	public void init() throws ComponentNotReadyException {
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/** Prepares one run; resets the result. */
	public void preExecute() throws ComponentNotReadyException {
		runIt = true;
		resultCode = Result.READY;
		resultException = null;
		resultMessage = null;
	}

	/** Does the component's work; returns the result it ended with. */
	protected abstract Result execute() throws Exception;

	/** Ends the run: closes the outputs so readers see the end of data. */
	public void postExecute() throws ComponentNotReadyException {
		try {
			closeAllOutputPorts();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ComponentNotReadyException("Component " + getId() + " was interrupted while closing its outputs", e);
		}
	}

	/** Releases what the component holds. */
	public void free() {
		closeClassLoaders();
	}

	/** Runs the component in the current thread and records its result. */
	@Override
	public void run() {
		nodeThread = Thread.currentThread();
		startTime = System.currentTimeMillis();
		java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
		boolean cpu = threads.isCurrentThreadCpuTimeSupported();
		long cpu0 = cpu ? threads.getCurrentThreadCpuTime() : 0;
		long user0 = cpu ? threads.getCurrentThreadUserTime() : 0;
		resultCode = Result.RUNNING;
		try {
			Result result = execute();
			if (!runIt && result != Result.ERROR) {
				result = Result.ABORTED;
			}
			resultCode = result == null ? Result.FINISHED_OK : result;
		} catch (InterruptedException e) {
			resultCode = Result.ABORTED;
		} catch (Throwable t) {
			resultException = t;
			resultMessage = t.getMessage() == null ? t.toString() : t.getMessage();
			resultCode = runIt ? Result.ERROR : Result.ABORTED;
		} finally {
			try {
				closeAllOutputPorts();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (cpu) {
				cpuTime = threads.getCurrentThreadCpuTime() - cpu0;
				userTime = threads.getCurrentThreadUserTime() - user0;
			}
			endTime = System.currentTimeMillis();
			nodeThread = null;
		}
	}

	protected void closeAllOutputPorts() throws InterruptedException {
		for (OutputPort port : outPorts.values()) {
			port.eof();
		}
	}

	/** Asks the component to stop and interrupts its thread. */
	public void abort() {
		runIt = false;
		Thread thread = nodeThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public boolean runIt() {
		return runIt;
	}

	public Result getResultCode() {
		return resultCode;
	}

	public void setResultCode(Result resultCode) {
		this.resultCode = resultCode;
	}

	public Throwable getResultException() {
		return resultException;
	}

	public String getResultMsg() {
		return resultMessage;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getCpuTime() {
		return cpuTime;
	}

	public long getUserTime() {
		return userTime;
	}
}
