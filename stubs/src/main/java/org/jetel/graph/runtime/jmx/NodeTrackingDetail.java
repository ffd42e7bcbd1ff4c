// Stand-in for the ETL engine's snapshot of a component's tracking, taken from the component.
package org.jetel.graph.runtime.jmx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.Edge;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;

public class NodeTrackingDetail implements NodeTracking, Serializable {

	private static final long serialVersionUID = 1L;

	private final PhaseTrackingDetail parent;
	private final String nodeId;
	private final String nodeName;
	private final String nodeType;
	private final Result result;
	private final long totalCpuTime;
	private final long totalUserTime;
	private final float usageCpu;
	private final float usageUser;
	private final List<PortTrackingDetail> inputs = new ArrayList<>();
	private final List<PortTrackingDetail> outputs = new ArrayList<>();

	NodeTrackingDetail(PhaseTrackingDetail parent, Node node) {
		this.parent = parent;
		this.nodeId = node.getId();
		this.nodeName = node.getName();
		this.nodeType = node.getType();
		this.result = node.getResultCode();
		this.totalCpuTime = node.getCpuTime();
		this.totalUserTime = node.getUserTime();
		long end = node.getEndTime() > 0 ? node.getEndTime() : System.currentTimeMillis();
		long elapsed = node.getStartTime() > 0 ? Math.max(1, end - node.getStartTime()) : 0;
		this.usageCpu = elapsed == 0 ? 0f : Math.min(1f, (totalCpuTime / 1_000_000f) / elapsed);
		this.usageUser = elapsed == 0 ? 0f : Math.min(1f, (totalUserTime / 1_000_000f) / elapsed);
		for (InputPort port : node.getInPorts()) {
			inputs.add(new PortTrackingDetail(this, PortTracking.PortType.INPUT, port.getInputPortNumber(), port.getEdge(), elapsed));
		}
		for (OutputPort port : node.getOutPorts()) {
			Edge edge = port.getEdge();
			outputs.add(new PortTrackingDetail(this, PortTracking.PortType.OUTPUT, port.getOutputPortNumber(), edge, elapsed));
		}
	}

	@Override
	public String getNodeID() {
		return nodeId;
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}

	@Override
	public String getNodeType() {
		return nodeType;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public PhaseTracking getParentPhaseTracking() {
		return parent;
	}

	@Override
	public long getTotalCPUTime() {
		return totalCpuTime;
	}

	@Override
	public long getTotalUserTime() {
		return totalUserTime;
	}

	@Override
	public float getUsageCPU() {
		return usageCpu;
	}

	/**
	 * This stub returns the usage of this single snapshot, so peak always equals current usage,
	 * unlike the engine's tracking, which keeps the highest usage seen while the component runs.
	 */
	@Override
	public float getPeakUsageCPU() {
		return usageCpu;
	}

	@Override
	public float getUsageUser() {
		return usageUser;
	}

	/**
	 * As with CPU usage, the peak here is only this snapshot's value, not the highest value the
	 * engine records over the component's run.
	 */
	@Override
	public float getPeakUsageUser() {
		return usageUser;
	}

	@Override
	public long getLifetimeMemoryAllocation() {
		return 0;
	}

	@Override
	public InputPortTracking[] getInputPortTracking() {
		return inputs.toArray(new InputPortTracking[0]);
	}

	@Override
	public InputPortTracking getInputPortTracking(int portNumber) {
		for (PortTrackingDetail port : inputs) {
			if (port.getIndex() == portNumber) {
				return port;
			}
		}
		return null;
	}

	@Override
	public OutputPortTracking[] getOutputPortTracking() {
		return outputs.toArray(new OutputPortTracking[0]);
	}

	@Override
	public OutputPortTracking getOutputPortTracking(int portNumber) {
		for (PortTrackingDetail port : outputs) {
			if (port.getIndex() == portNumber) {
				return port;
			}
		}
		return null;
	}
}
