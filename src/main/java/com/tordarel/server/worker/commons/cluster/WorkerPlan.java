package com.tordarel.server.worker.commons.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetel.graph.EdgeTypeEnum;

/**
 * The part of a distributed job run by one worker: the component instances it runs, its edges to
 * other workers and the types of its edges.
 */
public class WorkerPlan implements Serializable {

	private static final long serialVersionUID = 3571553807599606224L;

	private final WorkerId workerId;

	/**
	 * Insertion-ordered, so component plans and remote edges iterate in the order they were added.
	 */
	private final Map<String, ComponentPlan> componentPlans = new LinkedHashMap<>();

	/** remote edges by edge ID; a partitioned edge may have several (one per slot) */
	private final Map<String, List<RemoteEdge>> remoteEdges = new LinkedHashMap<>();

	private final Map<String, EdgeTypeEnum> edgeTypes = new HashMap<>();

	/** node of the master watchdog controlling the job */
	private String masterWatchdogNodeId;

	public WorkerPlan(WorkerId workerId) {
		this.workerId = workerId;
	}

	public WorkerId getWorkerId() {
		return workerId;
	}

	/**
	 * @return cluster node of the worker
	 */
	public String getNodeId() {
		// A plan made without a worker ID has no node.
		return workerId != null ? workerId.getNodeId() : null;
	}

	/**
	 * Adds an instance of a component to the worker (replacing an earlier one of the same
	 * component).
	 */
	public ComponentPlan addComponentPlan(String componentId, int index, int cardinality) {
		ComponentPlan plan = new ComponentPlan(this, componentId, index, cardinality);
		componentPlans.put(componentId, plan);
		return plan;
	}

	/**
	 * @return component instances of the worker by component ID
	 */
	public Map<String, ComponentPlan> getComponentPlans() {
		// Read-only view; components added later show through it.
		return Collections.unmodifiableMap(componentPlans);
	}

	RemoteEdge addRemoteEdge(RemoteEdge remoteEdge) {
		// Slots of one edge ID keep the order they were added in, so the first slot is the first
		// one added.
		remoteEdges.computeIfAbsent(remoteEdge.getUniqueEdgeId(), id -> new ArrayList<>()).add(remoteEdge);
		return remoteEdge;
	}

	/**
	 * @return the remote edge with the given ID (the first slot of a partitioned edge), or
	 *         {@code null} when the edge is local to the worker
	 */
	public RemoteEdge getRemoteEdge(String edgeId) {
		List<RemoteEdge> edges = remoteEdges.get(edgeId);
		// Every list is created together with an add, but an empty one is still treated as a local
		// edge.
		return edges == null || edges.isEmpty() ? null : edges.get(0);
	}

	/**
	 * @return all remote edges with the given ID, empty when the edge is local
	 */
	public List<RemoteEdge> getRemoteEdges(String edgeId) {
		List<RemoteEdge> edges = remoteEdges.get(edgeId);
		// Read-only view of the live list, so slots added later show through it.
		return edges == null ? Collections.<RemoteEdge>emptyList() : Collections.unmodifiableList(edges);
	}

	/**
	 * @return all remote edges of the worker
	 */
	public List<RemoteEdge> getAllRemoteEdges() {
		// A new list on each call, grouped by edge ID in insertion order; changing it does not
		// change the plan.
		List<RemoteEdge> result = new ArrayList<>();
		for (List<RemoteEdge> edges : remoteEdges.values()) {
			result.addAll(edges);
		}
		return result;
	}

	public void setEdgeType(String edgeId, EdgeTypeEnum edgeType) {
		edgeTypes.put(edgeId, edgeType);
	}

	/**
	 * @return type of the edge as analysed for this worker, {@code null} when not analysed
	 */
	public EdgeTypeEnum getEdgeType(String edgeId) {
		return edgeTypes.get(edgeId);
	}

	public String getMasterWatchdogNodeId() {
		return masterWatchdogNodeId;
	}

	public void setMasterWatchdogNodeId(String masterWatchdogNodeId) {
		this.masterWatchdogNodeId = masterWatchdogNodeId;
	}

	@Override
	public String toString() {
		// Lists every remote edge, built through a fresh copy on each call.
		return "WorkerPlan[" + workerId + " components=" + componentPlans.values() + " remoteEdges=" + getAllRemoteEdges() + "]";
	}
}
