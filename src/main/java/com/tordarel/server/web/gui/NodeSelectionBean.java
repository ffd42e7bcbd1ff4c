package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.resp.NodeInfoHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Tracks the cluster node selection for an operation and checks whether it reaches at least one
 * ready node, or whether the user confirmed running on suspended nodes.
 */
public class NodeSelectionBean extends BaseController {

	private String clusterNodeSelection = null;
	
	/** Whether operation is confirmed if the selection includes suspended nodes */
	private boolean confirmWantSuspended = false;

	/** Cached concrete node list corresponding to the selection (set of node strings) */
	private List<String> selectedNodeIds = Collections.emptyList();
	
	/** Cached list of the ready nodes. */
	private List<String> readyNodes = new ArrayList<String>();
	
	/** Cached list of the suspended nodes. */
	private List<String> suspendedNodes = new ArrayList<String>();
	
	public NodeSelectionBean() {
	}

    /**
     * Clears the selection and the confirmation, then loads the node lists again from the current
     * cluster status.
     */
    public void reset() {
    	clusterNodeSelection = null;
    	confirmWantSuspended = false;
    	selectedNodeIds = Collections.emptyList();
    	refreshNodes();
    }
	
	/**
	 * Every cluster node goes into exactly one of the two lists, based on its suspended flag.
	 */
	public void refreshNodes() {
		readyNodes.clear();
		suspendedNodes.clear();
		for (NodeInfoHolder node : getClusterInternalStatus().getClusterNodes()) {
			if (node.isSuspendedNode()) {
				suspendedNodes.add(node.getNodeId());
			} else {
				readyNodes.add(node.getNodeId());
			}
		}
	}
	
	public String getClusterNodeSelection() {
		return clusterNodeSelection;
	}
	
	/**
	 * The node ids are resolved against the cached node lists right away; call refreshNodes first,
	 * or a blank selection resolves to outdated nodes.
	 */
	public void setClusterNodeSelection(String selection) {
		clusterNodeSelection = selection;
		selectedNodeIds = resolveNodeIds(clusterNodeSelection);
	}
	
	public boolean isConfirmWantSuspended() {
		return confirmWantSuspended;
	}
	
	public void setConfirmWantSuspended(boolean flag) {
		confirmWantSuspended = flag;
	}

	/**
	 * Resolve node list from the selection string, e.g. replace null by the whole cluster.
	 */
	private List<String> resolveNodeIds(String selection) {
		// A blank selection means the whole cluster, that is the ready nodes followed by the
		// suspended ones.
		if (UnicodeBlanks.isBlank(selection)) {
			List<String> allNodes = new ArrayList<String>();
			allNodes.addAll(readyNodes);
			allNodes.addAll(suspendedNodes);
			return allNodes;
		} else {
			// The ids are split on commas without trimming, so "a, b" yields " b", which never
			// matches a ready node id.
			return Arrays.asList(selection.split(","));
		}
	}
	
	/**
	 * True if the user confirmed, or if the selection contains a ready node; with an empty list,
	 * true only if the cluster has any ready node.
	 */
	public boolean isReadyOrConfirmed() {
		boolean result = confirmWantSuspended;
		if (!result) {
			if (!selectedNodeIds.isEmpty()) {
				// try non-empty node list selection
				for (String node : selectedNodeIds) {
					if (readyNodes.contains(node)) {
						result = true;
						break;
					}
				}
			} else {
				// try whole-cluster selection
				result = !this.readyNodes.isEmpty();
			}
		}
		return result;		
	}
	
	/**
	 * Utility method allowing to check node selection string.
	 */
	public boolean isAnyNodeReady(String nodeListString) {
		// Uses the same rules as the stored selection, so a blank string checks the whole cluster.
		List<String> nodeIds = resolveNodeIds(nodeListString);
		for (String node : nodeIds) {
			if (readyNodes.contains(node)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAnyNodeSuspended() {
		return !suspendedNodes.isEmpty();
	}

}
