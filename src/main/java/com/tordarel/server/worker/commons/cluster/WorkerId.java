package com.tordarel.server.worker.commons.cluster;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies one worker of a distributed job: the cluster node it runs on and its number among
 * the workers of that node. The node ID may be {@code null} for a worker not yet bound to a node.
 * Ordered by node ID (null first), then number.
 */
public class WorkerId implements Serializable, Comparable<WorkerId> {

	private static final long serialVersionUID = -1730905093327466123L;

	private final String nodeId;

	private final int number;

	public WorkerId(String nodeId, int number) {
		this.nodeId = nodeId;
		this.number = number;
	}

	public String getNodeId() {
		return nodeId;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public int compareTo(WorkerId other) {
		// Unequal when exactly one node ID is null or both are set and differ; a null node ID
		// sorts before any other.
		if (nodeId == null ? other.nodeId != null : !nodeId.equals(other.nodeId)) {
			if (nodeId == null) {
				return -1;
			}
			if (other.nodeId == null) {
				return 1;
			}
			return nodeId.compareTo(other.nodeId);
		}
		return Integer.compare(number, other.number);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WorkerId)) {
			return false;
		}
		WorkerId other = (WorkerId) obj;
		return number == other.number && Objects.equals(nodeId, other.nodeId);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal IDs land in the same hash bucket.
		return Objects.hash(nodeId, number);
	}

	@Override
	public String toString() {
		// A null node ID prints as "null", e.g. null#2.
		return nodeId + "#" + number;
	}
}
