package com.tordarel.server.web.gui.tree;

import com.tordarel.server.persistent.RunRecordView;

import java.io.Serializable;

import org.primefaces.model.TreeNode;

/**
 * Data of a node of the execution tree (a run and its child runs): either a run or a folder that
 * groups a chunk of many child runs ("[101...200]"). The key identifies the node across reloads
 * of the tree, so that its expansion state can be kept: the run id for runs, the negated index of
 * the first child for folders.
 */
public class ExecutionTreeNodeData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so after deserialization getNode returns null.
	 */
	private final transient TreeNode<?> node;
	private final RunRecordView runRecord;
	private final Long elementKey;
	private final String label;

	/** whether a run below this node failed */
	private boolean hasDescendantWithError;

	/**
	 * Node of a run.
	 */
	public ExecutionTreeNodeData(TreeNode<?> node, RunRecordView runRecord) {
		this.node = node;
		this.runRecord = runRecord;
		// A null run leaves both key and label null, and isFolder then reports the node as a
		// folder.
		this.elementKey = runRecord != null ? Long.valueOf(runRecord.getId()) : null;
		this.label = runRecord != null ? String.valueOf(runRecord.getId()) : null;
	}

	/**
	 * Folder node grouping child runs.
	 */
	public ExecutionTreeNodeData(TreeNode<?> node, long elementKey, String label) {
		this.node = node;
		this.runRecord = null;
		// The caller supplies the key. This node is always a folder, since its run is null.
		this.elementKey = Long.valueOf(elementKey);
		this.label = label;
	}

	public TreeNode<?> getNode() {
		return node;
	}

	/**
	 * @return the run of the node; null for a folder
	 */
	public RunRecordView getRunRecord() {
		return runRecord;
	}

	public boolean isFolder() {
		return runRecord == null;
	}

	public Long getElementKey() {
		return elementKey;
	}

	public String getLabel() {
		return label;
	}

	public boolean isHasDescendantWithError() {
		return hasDescendantWithError;
	}

	public void setHasDescendantWithError(boolean hasDescendantWithError) {
		this.hasDescendantWithError = hasDescendantWithError;
	}

	@Override
	public String toString() {
		return label;
	}

}
