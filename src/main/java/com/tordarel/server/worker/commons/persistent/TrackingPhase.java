/*
 * Models one phase of a run in the tracking tree: its number, timing, memory use, result and the
 * nodes that ran in it. These are exposed through the engine's PhaseTracking interface and as JAXB
 * XML. addTrackingNode attaches a node and points it back at this phase, and
 * getNodeTracking(String) searches that list by node id. clone deep-copies the nodes, and through
 * them their ports, and rewires each node's back-reference.
 */
package com.tordarel.server.worker.commons.persistent;

import com.tordarel.server.worker.commons.persistent.jaxb.DatetimeAdapter;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetel.graph.Phase;
import org.jetel.graph.Result;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.NodeTracking;
import org.jetel.graph.runtime.jmx.PhaseTracking;

/**
 * @see TrackingGraph for javadoc 
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class TrackingPhase implements Serializable, Cloneable, PhaseTracking {

	private static final long serialVersionUID = -450505011155705238L;

	private int phaseNumber;

	private long execTime;

	private long memoryUtilization;
	
	private List<TrackingNode> trackingNodes;

	/**
	 * Back-reference to the owning graph, set by TrackingGraph.addTrackingPhase or
	 * TrackingGraph.clone; it is not mapped to XML.
	 */
	private TrackingGraph trackingGraph;

	private long startTime;

	private long endTime;
	
	/**
	 * Stored as the enum name; setResult writes result.name() and so needs a non-null result, and
	 * getResult parses the name back with Result.fromString.
	 */
	private String result;

	
	@Override
	public String toString() {
		return "Phase#" + this.phaseNumber + " time=" + this.execTime + " nodes:" + this.getTrackingNodes();
	}

	@XmlElement(name = "phaseNumber")
	public int getPhaseNum() {
		return phaseNumber;
	}

	public void setPhaseNum(int phaseNumber) {
		this.phaseNumber = phaseNumber;
	}

	public String getPhaseLabel(){
		return Phase.getPhaseLabel(this.phaseNumber);
	}
	
	@XmlElement
	public long getMemoryUtilization() {
		return memoryUtilization;
	}

	public void setMemoryUtilization(long memoryUtilization) {
		this.memoryUtilization = memoryUtilization;
	}
	
	@XmlElement(name = "execTime")
	public long getExecutionTime() {
		return execTime;
	}
	
	@XmlTransient
	public String getDurationString() {
		return DateUtils.getDurationString(execTime);
	}

	public void setExecutionTime(long execTime) {
		this.execTime = execTime;
	}

	public TrackingGraph getTrackingGraph() {
		return trackingGraph;
	}
	
	public void setTrackingGraph(TrackingGraph trackingGraph) {
		this.trackingGraph = trackingGraph;
	}

	@XmlElement(name = "node")
	public List<TrackingNode> getTrackingNodes() {
		return trackingNodes;
	}

	public void setTrackingNodes(List<TrackingNode> trackingNodes) {
		this.trackingNodes = trackingNodes;
	}

	/**
	 * Add a new node into the phase. It is need to set also back-reference to the parent phase.
	 * @param node to be added.
	 */
	public void addTrackingNode(TrackingNode node) {
		node.setTrackingPhase(this);
		if (getTrackingNodes() == null) {
			setTrackingNodes(new ArrayList<TrackingNode>());
		}
		getTrackingNodes().add(node);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The shallow copy still refers to the original node list and graph; the list is replaced
		// below, and TrackingGraph.clone resets the graph reference.
		final TrackingPhase result = (TrackingPhase) super.clone();
		final List<TrackingNode> nodes = new ArrayList<TrackingNode>();
		if (this.trackingNodes != null) {
			for(TrackingNode node: this.trackingNodes) {
				// Each node clone also deep-copies its ports, so a phase copy shares no nodes or
				// ports with the original.
				final TrackingNode nodeCopy = (TrackingNode) node.clone();
				nodeCopy.setTrackingPhase(result);
				nodes.add(nodeCopy);
			}
		}
		result.setTrackingNodes(nodes);
		return result;
	}
	
	/**
	 * Public call of clone method.
	 */
	public TrackingPhase createCopy() {
		try {
			return (TrackingPhase) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	public GraphTracking getParentGraphTracking() {
		return this.trackingGraph;
	}

	@XmlElement(name = "startTime")
	@XmlSchemaType(name = "dateTime")
	@XmlJavaTypeAdapter(DatetimeAdapter.class)
	public Date getStartTimeDate() {
		// XML carries the times as dateTime values built from the millisecond fields, so a start
		// time never set comes out as the epoch date.
		return new Date(startTime);
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@XmlElement(name = "endTime")
	@XmlSchemaType(name = "dateTime")
	@XmlJavaTypeAdapter(DatetimeAdapter.class)
	public Date getEndTimeDate() {
		// TrackingGraph.getRunningPhaseTracking treats an endTime of zero or less as a running
		// phase; here such a value becomes a date at or before the epoch.
		return new Date(endTime);
	}
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public Result getResult() {
		return Result.fromString(result);
	}
	
	public void setResult(Result result) {
		this.result = result.name();
	}

	@Override
	public NodeTracking[] getNodeTracking() {
		if (trackingNodes==null){
			return null;
		}
		// Returns null, not an empty array, when no node was ever added.
		return trackingNodes.toArray(new NodeTracking[trackingNodes.size()]);
	}

	@Override
	public NodeTracking getNodeTracking(final String nodeId) {
		if (trackingNodes == null || nodeId == null) {
			return null;
		}
		for(NodeTracking node: trackingNodes) {
			// Matches getNodeID, which falls back to the node name, so a node without an id is
			// found by its name; the first match wins.
			if (nodeId.equals(node.getNodeID())) {
				return node;
			}
		}
		return null;
	}
	

}
