/*
 * Records which workers a graph node runs on, along with an optional requested worker count and a
 * root assignment that copies share. Workers are added directly or created with numbering per
 * name. adjustWorkers later trims or pads the list to the requested count, using the given ids
 * first and then new ones created with a null name.
 */
package com.tordarel.server.allocation;

import com.tordarel.server.worker.commons.cluster.WorkerId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetel.graph.Node;
import org.jetel.util.ClusterUtils;
import org.jetel.util.EqualsUtil;

/**
 * A mapping from a <node, workers> pair.
 * 
 * In particular, maps <node, [worker1, worker2, ..., workerN]> pairs.
 */
class NodeAssignment {
	private Node node;
	private List<WorkerId> workers;
	private int requestedCardinality; // number of workers requested for the node; 0 means not set
	/**
	 * Null on an original assignment; copyForNode sets it so that every copy points at the
	 * assignment the chain started from.
	 */
	private NodeAssignment root;
	
	public NodeAssignment(Node node) {
		this.node = node;
		this.workers = new ArrayList<WorkerId>();
	}
	
	public void addWorker(WorkerId workerId) {
		workers.add(workerId);
	}
	
	/**
	 * The new number is one above the number of the last listed worker with the same name, or 0 if
	 * none matches; e.g. with workers numbered 0 and 1 under name "a", createWorkerId("a") adds
	 * number 2.
	 */
	public WorkerId createWorkerId(String name) {
		int highestNumber = -1;
		for (WorkerId otherId : workers) {
			if (EqualsUtil.areEqual(otherId.getNodeId(), name)) {
				highestNumber = otherId.getNumber();
			}
		}
		WorkerId workerId = new WorkerId(name, highestNumber + 1);
		addWorker(workerId);
		return workerId;
	}

	public void createWorkerIds(List<String> nodesIds) {
		for (String id: nodesIds) {
			createWorkerId(id);
		}		
	}
	
	public void setRequestedCardinality(int requestedCardinality) {
		this.requestedCardinality = requestedCardinality;
	}

	public int getWorkerCount() {
		return workers.size();
	}
	
	public List<WorkerId> getWorkers() {
		return workers;
	}
	
	/**
	 * Copies the given entries into the existing list, so later changes to the argument do not
	 * affect this assignment; a null argument leaves the list empty.
	 */
	public void setWorkers(List<WorkerId> workers) {
		this.workers.clear();
		if (workers != null) {
			this.workers.addAll(workers);
		}
	}
	
	public boolean isGather() {
		return ClusterUtils.isClusterGather(node.getType());
	}
	
	public boolean isPartition() {
		return ClusterUtils.isClusterPartition(node.getType());
	}
	
	public boolean isRepartition() {
		return ClusterUtils.isClusterRepartition(node.getType());
	}
	
	public boolean isRegather() {
		return ClusterUtils.isClusterRegather(node.getType());
	}
	
	public Node getNode() {
		return node;
	}
	
	public NodeAssignment getRoot() {
		return root != null ? root : this;
	}
	
	protected void setRoot(NodeAssignment root) {
		this.root = root;
	}

	/**
	 * The copy gets its own worker list but keeps this assignment's root, so chained copies all
	 * lead back to the first one.
	 */
	public NodeAssignment copyForNode(Node node) {
		NodeAssignment copy = new NodeAssignment(node);
		copy.setWorkers(getWorkers());
		copy.setRequestedCardinality(getRequestedCardinality());
		copy.setRoot(getRoot());
		return copy;
	}
	
	@Override
	public String toString() {
		return node.toString() + workers.toString() + (requestedCardinality > 0 ? " requestedCardinality=" + requestedCardinality : "");
	}

	public int getRequestedCardinality() {
		return requestedCardinality;
	}

	/**
	 * Does nothing while the requested count is 0. When padding, given ids already in the list are
	 * skipped; e.g. requested 3 with workers [w1] and given [w1, w2] adds w2 and then one newly
	 * created id.
	 */
	public void adjustWorkers(List<WorkerId> workerIds) {
		if (requestedCardinality > 0) {
			if (requestedCardinality < workers.size()) {
				// Replaces the list object instead of shrinking it in place, so a list obtained
				// earlier from getWorkers keeps its old entries.
				workers = new ArrayList<WorkerId>(workers.subList(0, requestedCardinality));
			} else if (requestedCardinality > workers.size()) {
				Iterator<WorkerId> workerIdIt = workerIds.iterator();
				while (workers.size() < requestedCardinality) {
					if (workerIdIt.hasNext()) {
						WorkerId workerId = workerIdIt.next();
						if (!workers.contains(workerId)) {
							workers.add(workerId);
						}
					} else {
						// no more given worker ids left, create a new one
						createWorkerId(null);
					}
				}
			}
		}
	}
}
