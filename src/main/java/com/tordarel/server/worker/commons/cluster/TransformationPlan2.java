package com.tordarel.server.worker.commons.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plan of the execution of a job on the cluster: the phases of the job and, when components are
 * allocated to cluster nodes, one worker plan per worker. A plan without worker plans runs the job
 * as a whole on one node of the server's choice.
 */
public class TransformationPlan2 implements Serializable {

	private static final long serialVersionUID = -4386377000813683386L;

	private final List<Integer> phaseNumbers;

	/** worker plans ordered by worker ID */
	private final Map<WorkerId, WorkerPlan> workerPlans = new TreeMap<>();

	private boolean hasPartitionedSandbox;

	public TransformationPlan2(List<Integer> phaseNumbers) {
		// The list is copied, so later changes to the caller's list do not reach the plan. A null
		// argument gives an empty phase list.
		this.phaseNumbers = phaseNumbers != null ? new ArrayList<>(phaseNumbers) : new ArrayList<Integer>();
	}

	public List<Integer> getPhaseNumbers() {
		return Collections.unmodifiableList(phaseNumbers);
	}

	/**
	 * @return the worker plans by worker ID
	 */
	public Map<WorkerId, WorkerPlan> getWorkerPlans() {
		// The live map is returned. Entries the caller puts into it become part of the plan and
		// change isDistributed(), getRequiredNodeId() and isValid().
		return workerPlans;
	}

	/**
	 * @return the plan of the given worker, created empty when the worker has none yet
	 */
	public WorkerPlan getWorkerPlan(WorkerId workerId) {
		// Even a plain lookup registers an empty plan. An empty plan makes isValid() false and can
		// make the job count as distributed.
		WorkerPlan plan = workerPlans.get(workerId);
		if (plan == null) {
			plan = new WorkerPlan(workerId);
			// As a TreeMap key with natural ordering, workerId must be non-null and comparable,
			// otherwise put throws.
			workerPlans.put(workerId, plan);
		}
		return plan;
	}

	/**
	 * @return {@code true} when the job is split among several workers
	 */
	public boolean isDistributed() {
		// Zero plans also count as not distributed.
		return workerPlans.size() > 1;
	}

	/**
	 * @return {@code true} when the whole job is allocated to one given cluster node
	 */
	public boolean isNodeDependent() {
		return getRequiredNodeId() != null;
	}

	/**
	 * @return the node the whole job is allocated to, {@code null} when the job is distributed or
	 *         not bound to a node
	 */
	public String getRequiredNodeId() {
		if (workerPlans.size() != 1) {
			return null;
		}
		// There is exactly one plan here. Its node ID may be null, in which case isNodeDependent()
		// is false.
		return workerPlans.values().iterator().next().getNodeId();
	}

	/**
	 * @return {@code true} when every worker plan runs at least one component
	 */
	public boolean isValid() {
		// With no worker plans at all, the plan counts as valid.
		for (WorkerPlan plan : workerPlans.values()) {
			if (plan.getComponentPlans().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasPartitionedSandbox() {
		return hasPartitionedSandbox;
	}

	public void setHasPartitionedSandbox(boolean hasPartitionedSandbox) {
		this.hasPartitionedSandbox = hasPartitionedSandbox;
	}

	@Override
	public String toString() {
		return "TransformationPlan[phases=" + phaseNumbers + ", workers=" + workerPlans.values() + "]";
	}
}
