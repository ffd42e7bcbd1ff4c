/*
 * Maps graph nodes to their worker assignments in insertion order, where a null value marks a node
 * that has no assignment yet. balanceWorkers first fits each existing assignment to its requested
 * count, using the sorted union of all assigned workers. It then gives each unassigned node a copy
 * of a shared default that holds one worker.
 */
package com.tordarel.server.allocation;

import com.tordarel.server.worker.commons.cluster.WorkerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetel.graph.Node;

/**
 * Assignments of workers to graph nodes.
 */
class WorkerAssignments {
	private Map<Node, NodeAssignment> nodeAssignments = new LinkedHashMap<Node, NodeAssignment>();
	private NodeAssignment defaultAssignment;
	
	public boolean containsNode(Node node) {
		return nodeAssignments.containsKey(node);
	}
	
	public void putAssignment(Node node, NodeAssignment groupAssignment) {
		nodeAssignments.put(node, groupAssignment);
	}

	public NodeAssignment getAssignment(Node node) {
		return nodeAssignments.get(node);
	}
	
	public Map<Node, NodeAssignment> getAssignments() {
		return nodeAssignments;
	}
	
	/**
	 * Also true when no node is mapped or when every node is unassigned.
	 */
	public boolean hasNoWorkers() {
		return collectWorkers().size() == 0;
	}
	
	public void balanceWorkers() {
		// Collected before any adjustment, so ids created while padding one assignment are not
		// offered to later ones.
		List<WorkerId> workers = collectWorkers();
		for (Map.Entry<Node, NodeAssignment> entry : nodeAssignments.entrySet()) {
			NodeAssignment nodeAssignment = entry.getValue();
			if (nodeAssignment != null) {
				nodeAssignment.adjustWorkers(workers);
			}
		}
		for (Map.Entry<Node, NodeAssignment> entry : nodeAssignments.entrySet()) {
			if (entry.getValue() == null) {
				entry.setValue(getOrCreateAssignment(entry.getKey()));
			}
		}
	}
	
	private List<WorkerId> collectWorkers() {
		// The sorted set drops duplicate ids and fixes the order in which padding offers them.
		SortedSet<WorkerId> workers = new TreeSet<WorkerId>();
		for (NodeAssignment nodeAssignment : nodeAssignments.values()) {
			if (nodeAssignment != null) {
				workers.addAll(nodeAssignment.getWorkers());
			}
		}
		return new ArrayList<WorkerId>(workers);
	}
	
	private NodeAssignment getOrCreateAssignment(Node node) {
		// Built once and then cached, so every unassigned node gets a copy of the same default.
		if (defaultAssignment == null) {
			// base the default on an assignment that has workers, keeping only its first worker
			for (NodeAssignment assignment : nodeAssignments.values()) {
				if (assignment != null && assignment.getWorkers().size() > 0) {
					defaultAssignment = assignment.copyForNode(null);
					defaultAssignment.setWorkers(Arrays.asList(assignment.getWorkers().get(0)));		
				}
			}
			if (defaultAssignment == null) {
				// no assignment has any workers
				defaultAssignment = new NodeAssignment(null);
			}
		}
		return defaultAssignment.copyForNode(node);
	}

	@Override
	public String toString() {
		return nodeAssignments.toString();
	}
}
