package com.tordarel.server.facade.api.commands;

import com.tordarel.server.persistent.NodeStatus;

import java.io.Serializable;

/**
 * Command to suspend (or resume) job execution: on all cluster nodes, on one node, or of one
 * sandbox (on all nodes or one). Suspending "at once" aborts running jobs instead of letting them
 * finish. Manual commands come from a user, the others from the server itself (e.g. a failed node
 * check), whose reason is kept.
 */
public final class SuspendCommand implements Serializable {

	private static final long serialVersionUID = -6404519305223802049L;

	private final boolean allNodes;
	private final String clusterNodeId;
	private final String sandboxCode;
	private final boolean atOnce;
	private final boolean manual;
	private final NodeStatus.StatusReason reason;

	/**
	 * Instances come only from the factories. In every one of them, allNodes true goes with a null
	 * cluster node id.
	 */
	private SuspendCommand(boolean allNodes, String clusterNodeId, String sandboxCode, boolean atOnce, boolean manual, NodeStatus.StatusReason reason) {
		this.allNodes = allNodes;
		this.clusterNodeId = clusterNodeId;
		this.sandboxCode = sandboxCode;
		this.atOnce = atOnce;
		this.manual = manual;
		this.reason = reason;
	}

	/**
	 * The whole server: all nodes, all sandboxes.
	 */
	public static SuspendCommand createCommandAll(boolean atOnce, boolean manual) {
		return new SuspendCommand(true, null, null, atOnce, manual, null);
	}

	/**
	 * A sandbox on one node, or on all nodes when the node id is null; all sandboxes when the
	 * sandbox code is null.
	 */
	public static SuspendCommand createCommandAll(String sandboxCode, String clusterNodeId, boolean atOnce, boolean manual) {
		// allNodes is true only when no node id is given. E.g. ("sbx", null, false, true) gives
		// all nodes with sandbox sbx. (null, "n1", true, false) gives node n1 with no sandbox, the
		// same as createCommandClusterNode without a reason. The reason is always null here.
		return new SuspendCommand(clusterNodeId == null, clusterNodeId, sandboxCode, atOnce, manual, null);
	}

	/**
	 * One cluster node.
	 */
	public static SuspendCommand createCommandClusterNode(String clusterNodeId, boolean atOnce, boolean manual) {
		return createCommandClusterNode(clusterNodeId, atOnce, (NodeStatus.StatusReason) null, manual);
	}

	/**
	 * One cluster node, with the reason of the suspension.
	 */
	public static SuspendCommand createCommandClusterNode(String clusterNodeId, boolean atOnce, NodeStatus.StatusReason reason, boolean manual) {
		return new SuspendCommand(false, clusterNodeId, null, atOnce, manual, reason);
	}

	/**
	 * One sandbox on all nodes, by a user.
	 */
	public static SuspendCommand createCommandSandbox(String sandboxCode, boolean atOnce) {
		// Always manual. No node id is kept, and allNodes is true.
		return new SuspendCommand(true, null, sandboxCode, atOnce, true, null);
	}

	public boolean isAllNodes() {
		return allNodes;
	}

	public String getClusterNodeId() {
		return clusterNodeId;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public boolean isAtOnce() {
		return atOnce;
	}

	public boolean isManual() {
		return manual;
	}

	public NodeStatus.StatusReason getReason() {
		return reason;
	}

	@Override
	public String toString() {
		// E.g. "SuspendCommand[all nodes, sandbox sbx, manual]" or "SuspendCommand[node n1, at
		// once]".
		return "SuspendCommand[" + (allNodes ? "all nodes" : "node " + clusterNodeId) + (sandboxCode == null ? "" : ", sandbox " + sandboxCode)
				+ (atOnce ? ", at once" : "") + (manual ? ", manual" : "") + (reason == null ? "" : ", reason: " + reason) + "]";
	}
}
