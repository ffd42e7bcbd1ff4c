package com.tordarel.server.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Status of one worker together with the cluster node owning it.
 */
public class WorkerNodeStatus implements Serializable {

	/**
	 * Changing this makes serialized instances written with the old value unreadable.
	 */
	private static final long serialVersionUID = -6021585214640271177L;

	private final String node;

	private final WorkerStatus workerStatus;

	public WorkerNodeStatus(String node, WorkerStatus workerStatus) {
		this.node = node;
		this.workerStatus = workerStatus;
	}

	/**
	 * Pairs each of the given worker statuses with the node ID.
	 * 
	 * @param workerStatuses statuses of the workers of the node, may be null
	 * @param node ID of the node owning the workers
	 * @return one entry per worker, empty for null input
	 */
	public static List<WorkerNodeStatus> create(List<WorkerStatus> workerStatuses, String node) {
		// A new list is always returned, never null, so callers can iterate it without a check.
		// Entries keep the input order.
		List<WorkerNodeStatus> result = new ArrayList<>();
		if (workerStatuses != null) {
			for (WorkerStatus status : workerStatuses) {
				// A null element of the input becomes an entry with a null worker status, not a
				// skipped one.
				result.add(new WorkerNodeStatus(node, status));
			}
		}
		return result;
	}

	public String getNode() {
		return node;
	}

	public WorkerStatus getWorkerStatus() {
		return workerStatus;
	}

	@Override
	public String toString() {
		return node + ": " + workerStatus;
	}
}
