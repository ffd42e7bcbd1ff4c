package com.tordarel.server.worker.commons.persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.jetel.graph.Result;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.PhaseTracking;

/**
 * The class represents tracking of a graph. Classes {@link TrackingGraph}, {@link TrackingPhase}, {@link TrackingNode} and {@link TrackingPort} form a composition, UML sketch below:
 * 
 *  |--Graph--|
 *          |--Phase--|
 *                  |--Node--|
 *                         |--Port--|
 *                              
 *                              
 *                 jmx lib      |     jaxb lib
 *       =========================================  
 *           GraphTracking <-- TrackingGraph    
 *            PhaseTracking <-- TrackingPhase     
 *              NodeTracking <-- TrackingNode   
 *         InputPortTracking         TrackingPort
 *        OutputPortTracking  /  
 *           PortTracking <-- 
 *           
 *   How to make a graph structure?
 *   1) Create a root graph.  
 *   		TrackingGraph graph = new TrackingGraph();
 *   2) Add net-phases into graph. 
 *  		TrackingPhase phase = new TrackingPhase();
 *          graph.addTrackingPhase(phase);
 *   3) Add nodes into phases. 
 *          TrackingNode node = new TrackingNode();
 *          phase.addTrackingNode(node);
 *   4) Add ports into nodes. 
 *          TrackingPort port = new TrackingPort();
 *          node.addTrackingPort(port);
 *   5) Use object.toString() method to print results.  
 *   
 */
@XmlType(name = "tracking")
@XmlAccessorType(XmlAccessType.NONE)
public final class TrackingGraph implements Serializable, Cloneable, GraphTracking {

	private static final long serialVersionUID = 1515376520789943054L;

	private long runId;
	
	private String graphName;
	
	private String nodeId;

	private List<TrackingPhase> trackingPhases;

	private long startTime;

	private long endTime;

	private String finalStatus;
	
	private long execTime;
	
	
	@Override
	public String toString() {
		// Prints the phase list through its getter, so a graph without phases shows "phases:null"
		// rather than failing.
		return "TrackingGraph#" + runId + " result:" + finalStatus + " time=" + execTime + " phases:" + getTrackingPhases();
	}

	@XmlTransient
	public long getExecTime() {
		return execTime;
	}

	public void setExecTime(long execTime) {
		this.execTime = execTime;
	}

	@XmlTransient
	public String getFinalStatus() {
		return finalStatus;
	}

	/**
	 * 
	 * @param finalStatus - one of {@link Result} enum value.
	 */
	public void setFinalStatus(String finalStatus) {
		this.finalStatus = finalStatus;
	}

	@XmlTransient
	public Result getResult() {
		// Parses the stored string on every call; a value that names no Result constant is handled
		// however Result.fromString handles it.
		return Result.fromString(finalStatus);
	}
	
	private TrackingGraphError graphError;
	
	public GraphError getGraphError() {
		return graphError;
	}
	
	public void setGraphError(TrackingGraphError error) {
		this.graphError = error;
	}
	
	public String getNodeId() {
		return nodeId;
	}
	
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public long getRunId() {
		return runId;
	}
	
	public void setRunId(long runId) {
		this.runId = runId;
	}

	@XmlTransient
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@XmlTransient
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns the same field as getExecTime; both views read execTime.
	 */
	@XmlTransient
	public long getExecutionTime() {
		return execTime;
	}
	
	@XmlTransient
	public String getGraphName() {
		return graphName;
	}

	public void setGraphName(String graphName) {
		this.graphName = graphName;
	}

	@XmlElement(name = "phase")
	public List<TrackingPhase> getTrackingPhases() {
		return trackingPhases;
	}

	public void setTrackingPhases(List<TrackingPhase> trackingPhases) {
		this.trackingPhases = trackingPhases;
	}
	
	/**
	 * Add a new phase into list of all known phases. It is need to set also back-reference to the parent graph.  
	 * @param phase
	 */
	public void addTrackingPhase(TrackingPhase phase) {
		// The back-reference is set before the list exists, so even the first phase added points
		// to this graph.
		phase.setTrackingGraph(this);
		// The list is created lazily, so a graph with no phases keeps a null list rather than an
		// empty one.
		if (getTrackingPhases() == null) {
			setTrackingPhases(new ArrayList<TrackingPhase>());
		}
		getTrackingPhases().add(phase);
	}
	
	/**
	 * Creates a deep copy of the graph tracking; all phases are cloned and their back-references point to the copy.
	 * @return copy of current graph tracking.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields shallowly, so the phase list would still be shared; it is
		// replaced below with cloned phases.
		final TrackingGraph result = (TrackingGraph) super.clone();
		final List<TrackingPhase> phases = new ArrayList<TrackingPhase>();
		// A null phase list is copied as an empty list, so a copy never has null phases even when
		// the source does.
		if (this.trackingPhases != null) {
			for (TrackingPhase trackingPhase: this.trackingPhases) {
				final TrackingPhase newPhase = (TrackingPhase) trackingPhase.clone();
				// Without this step the cloned phase would still point to the source graph.
				newPhase.setTrackingGraph(result);
				phases.add(newPhase);
			}
		}
		result.setTrackingPhases(phases);
		return result;
	}
	
	
	/**
	 * Public call of clone method.
	 */
	public TrackingGraph createCopy() {
		try {
			return (TrackingGraph) this.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable, so it is wrapped as unchecked to
			// keep createCopy free of checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	@XmlTransient
	public PhaseTracking[] getPhaseTracking() {
		// Returns null, not an empty array, when no phase was ever added; callers must check for
		// both.
		return trackingPhases != null ? trackingPhases.toArray(new PhaseTracking[]{}) : null;
	}

	@Override
	public PhaseTracking getPhaseTracking(final int phaseNum) {
		if (getPhaseTracking() == null) {
			return null;
		}
		// Linear scan that rebuilds the array on every call; the first phase with a matching
		// number wins if numbers repeat.
		for(PhaseTracking pt : getPhaseTracking()) {
			if (phaseNum == pt.getPhaseNum()) {
				return pt;
			}
		}
		return null;
	}

	@XmlTransient
	@Override
	public PhaseTracking getRunningPhaseTracking() {
		if(trackingPhases == null){
			return null;
		}
		for(TrackingPhase phase : trackingPhases){
			// An end time of zero or less marks a phase still running; the first such phase in
			// list order is returned.
			if(phase.getEndTime() <= 0){
				return phase;
			}
		}
		return null;
	}
	
}
