package com.tordarel.server.worker.commons.cluster;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies one edge between two workers of a distributed job: the node and run writing the
 * edge (source), the node and run reading it (target) and the ID of the edge.
 */
public class WorkerEdgeId implements Serializable {

	private static final long serialVersionUID = 5133016520151640416L;

	private final String sourceNodeId;
	private final long sourceRunId;
	private final String targetNodeId;
	private final long targetRunId;
	private final String edgeId;

	public WorkerEdgeId(String sourceNodeId, long sourceRunId, String targetNodeId, long targetRunId, String edgeId) {
		this.sourceNodeId = sourceNodeId;
		this.sourceRunId = sourceRunId;
		this.targetNodeId = targetNodeId;
		this.targetRunId = targetRunId;
		this.edgeId = edgeId;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}

	public long getSourceRunId() {
		return sourceRunId;
	}

	public String getTargetNodeId() {
		return targetNodeId;
	}

	public long getTargetRunId() {
		return targetRunId;
	}

	public String getEdgeId() {
		return edgeId;
	}

	/**
	 * @return {@code true} when both ends of the edge run on the same cluster node
	 */
	public boolean isLocal() {
		// Two null node IDs count as the same node.
		return Objects.equals(sourceNodeId, targetNodeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WorkerEdgeId)) {
			return false;
		}
		WorkerEdgeId other = (WorkerEdgeId) obj;
		// All five fields take part here, matching hashCode(). Change both together, or hash-based
		// maps will stop finding entries.
		return sourceRunId == other.sourceRunId && targetRunId == other.targetRunId
				&& Objects.equals(sourceNodeId, other.sourceNodeId) && Objects.equals(targetNodeId, other.targetNodeId)
				&& Objects.equals(edgeId, other.edgeId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceNodeId, sourceRunId, targetNodeId, targetRunId, edgeId);
	}

	@Override
	public String toString() {
		// Edge E from node n1 run 5 to node n2 run 7 prints "WorkerEdge[E n1:5 -> n2:7]".
		return "WorkerEdge[" + edgeId + " " + sourceNodeId + ":" + sourceRunId + " -> " + targetNodeId + ":" + targetRunId + "]";
	}
}
