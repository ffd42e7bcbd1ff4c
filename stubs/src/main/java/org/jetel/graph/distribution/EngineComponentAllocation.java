// Stand-in for the ETL engine's allocation of a component in a cluster: where its instances run (next to its neighbours,
// on given cluster nodes, by a sandbox's locations, or in a number of instances).
package org.jetel.graph.distribution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EngineComponentAllocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private enum Kind {
		NEIGHBOURS, CLUSTER_NODES, ALL_CLUSTER_NODES, SANDBOX, NUMBER
	}

	public static class SandboxAllocation implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String sandboxId;

		SandboxAllocation(String sandboxId) {
			this.sandboxId = sandboxId;
		}

		public String getSandboxId() {
			return sandboxId;
		}
	}

	public static class ClusterNodesAllocation implements Serializable {
		private static final long serialVersionUID = 1L;
		private final List<String> clusterNodes;

		ClusterNodesAllocation(List<String> clusterNodes) {
			this.clusterNodes = clusterNodes;
		}

		public List<String> getClusterNodes() {
			return clusterNodes;
		}
	}

	public static class NumberAllocation implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int number;

		NumberAllocation(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	}

	private static final EngineComponentAllocation NEIGHBOURS = new EngineComponentAllocation(Kind.NEIGHBOURS, null, null, 0);
	private static final EngineComponentAllocation ALL_CLUSTER_NODES = new EngineComponentAllocation(Kind.ALL_CLUSTER_NODES, null, null, 0);

	private final Kind kind;
	private final String sandboxId;
	private final List<String> clusterNodes;
	private final int number;

	private EngineComponentAllocation(Kind kind, String sandboxId, List<String> clusterNodes, int number) {
		this.kind = kind;
		this.sandboxId = sandboxId;
		this.clusterNodes = clusterNodes;
		this.number = number;
	}

	/** The allocation "same as the neighbouring components" (a single shared instance). */
	public static EngineComponentAllocation createNeighboursAllocation() {
		return NEIGHBOURS;
	}

	public static EngineComponentAllocation createAllClusterNodesAllocation() {
		return ALL_CLUSTER_NODES;
	}

	public static EngineComponentAllocation createClusterNodesAllocation(List<String> clusterNodes) {
		return new EngineComponentAllocation(Kind.CLUSTER_NODES, null, Collections.unmodifiableList(new ArrayList<>(clusterNodes)), 0);
	}

	public static EngineComponentAllocation createSandboxAllocation(String sandboxId) {
		return new EngineComponentAllocation(Kind.SANDBOX, sandboxId, null, 0);
	}

	public static EngineComponentAllocation createNumberAllocation(int number) {
		return new EngineComponentAllocation(Kind.NUMBER, null, null, number);
	}

	/**
	 * Reads an allocation as written in a job file: "neighbours", "allClusterNodes", "sandbox:ID",
	 * "clusterNodes:a;b" or "number:N".
	 */
	public static EngineComponentAllocation fromString(String text) {
		if (text == null || text.trim().isEmpty() || "neighbours".equalsIgnoreCase(text.trim())) {
			return NEIGHBOURS;
		}
		String t = text.trim();
		if ("allClusterNodes".equalsIgnoreCase(t)) {
			return ALL_CLUSTER_NODES;
		}
		int colon = t.indexOf(':');
		String head = colon < 0 ? t : t.substring(0, colon);
		String tail = colon < 0 ? "" : t.substring(colon + 1);
		switch (head) {
		case "sandbox":
			return createSandboxAllocation(tail);
		case "clusterNodes":
			List<String> nodes = new ArrayList<>();
			for (String n : tail.split("[;,]")) {
				if (!n.trim().isEmpty()) {
					nodes.add(n.trim());
				}
			}
			return createClusterNodesAllocation(nodes);
		case "number":
			return createNumberAllocation(Integer.parseInt(tail.trim()));
		default:
			throw new IllegalArgumentException("Unknown component allocation: " + text);
		}
	}

	public boolean isNeighboursAllocation() {
		return kind == Kind.NEIGHBOURS;
	}

	public boolean isClusterNodesAllocation() {
		return kind == Kind.CLUSTER_NODES;
	}

	public boolean isAllClusterNodesAllocation() {
		return kind == Kind.ALL_CLUSTER_NODES;
	}

	public boolean isSandboxAllocation() {
		return kind == Kind.SANDBOX;
	}

	public boolean isNumberAllocation() {
		return kind == Kind.NUMBER;
	}

	public SandboxAllocation toSandboxAllocation() {
		check(Kind.SANDBOX);
		return new SandboxAllocation(sandboxId);
	}

	public ClusterNodesAllocation toClusterNodesAllocation() {
		check(Kind.CLUSTER_NODES);
		return new ClusterNodesAllocation(clusterNodes);
	}

	public NumberAllocation toNumberAllocation() {
		check(Kind.NUMBER);
		return new NumberAllocation(number);
	}

	private void check(Kind expected) {
		if (kind != expected) {
			throw new IllegalStateException("Allocation is " + kind + ", not " + expected);
		}
	}

	/** Keeps the two shared allocations unique after deserialisation. */
	private Object readResolve() {
		if (kind == Kind.NEIGHBOURS) {
			return NEIGHBOURS;
		}
		return kind == Kind.ALL_CLUSTER_NODES ? ALL_CLUSTER_NODES : this;
	}

	@Override
	public String toString() {
		switch (kind) {
		case SANDBOX:
			return "sandbox:" + sandboxId;
		case CLUSTER_NODES:
			return "clusterNodes:" + String.join(";", clusterNodes);
		case NUMBER:
			return "number:" + number;
		case ALL_CLUSTER_NODES:
			return "allClusterNodes";
		default:
			return "neighbours";
		}
	}
}
