// Stand-in for the ETL engine's snapshot of a phase's tracking, taken from the phase and its components.
package org.jetel.graph.runtime.jmx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.Node;
import org.jetel.graph.Phase;
import org.jetel.graph.Result;

public class PhaseTrackingDetail implements PhaseTracking, Serializable {

	private static final long serialVersionUID = 1L;

	private final GraphTrackingDetail parent;
	private final int phaseNum;
	private final Result result;
	private final long startTime;
	private final long endTime;
	private final long memoryUtilization;
	private final List<NodeTrackingDetail> nodes = new ArrayList<>();

	PhaseTrackingDetail(GraphTrackingDetail parent, Phase phase) {
		this.parent = parent;
		this.phaseNum = phase.getPhaseNum();
		this.result = phase.getResult();
		this.startTime = phase.getStartTime();
		this.endTime = phase.getEndTime();
		Runtime runtime = Runtime.getRuntime();
		this.memoryUtilization = startTime > 0 ? runtime.totalMemory() - runtime.freeMemory() : 0;
		for (Node node : phase.getNodes().values()) {
			nodes.add(new NodeTrackingDetail(this, node));
		}
	}

	@Override
	public int getPhaseNum() {
		return phaseNum;
	}

	@Override
	public String getPhaseLabel() {
		return Phase.getPhaseLabel(phaseNum);
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public long getExecutionTime() {
		if (startTime <= 0) {
			return 0;
		}
		return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
	}

	@Override
	public long getMemoryUtilization() {
		return memoryUtilization;
	}

	@Override
	public GraphTracking getParentGraphTracking() {
		return parent;
	}

	@Override
	public NodeTracking[] getNodeTracking() {
		return nodes.toArray(new NodeTracking[0]);
	}

	@Override
	public NodeTracking getNodeTracking(String nodeId) {
		for (NodeTrackingDetail node : nodes) {
			if (node.getNodeID().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}
}
