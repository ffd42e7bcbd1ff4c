/*
 * Keeps the execution tree shown in the details panel: one root run record and all records sharing
 * its root ID, built into PrimeFaces tree nodes. initDetailTree sets the root, and loadDetailTree
 * fetches the root and its descendants, then rebuildDetailTree filters them, groups them by parent
 * ID and attaches nodes, splitting more than PAGE_SIZE siblings into folder nodes. While the root
 * is not in a stop state, RenderListener reloads the tree before each render. Expansion and
 * selection are kept in ExpansionState by element key, so they survive each rebuild. Filtering
 * combines a substring with a set of result states and prunes bottom-up, keeping every ancestor of
 * a match.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.web.gui.login.AbstractPhaseListener;
import com.tordarel.server.web.gui.tree.ExecutionTreeNodeData;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;

import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Container for detail tree currently visible in Details panel.
 */
public class ExecutionTreeController extends BaseController {

	public static final String CONTROLLER_NAME = "executionTreeCtrl";

	/**
	 * Most siblings attached directly under one node; a larger sibling list is split into folder
	 * nodes holding up to this many records each.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Once the filtered record count reaches this, shouldExpandChildren stops auto-expanding below
	 * the top levels of the tree.
	 */
	private static final int LARGE_HIERARCHY_LIMIT = 1000;
	
	/**
	 * Type reported by getTypeFolder; createFolderNode builds folder nodes with the same literal.
	 */
	private static final String FOLDER_TYPE = "FOLDER";
	
	/**
	 * Phase listener that ensures up-to-date state of graph view.
	 */
	private RenderListener renderListener = new RenderListener();
	
	/**
	 * User-specified substring filter for executions in the detail tree.
	 */
	private String detailFilter;
	/**
	 * Selected result states for detail tree filtering.
	 */
	private Set<Result> detailFilterStates = Collections.emptySet();
	
	/**
	 * Root plus all children before filtering, set by each rebuildDetailTree.
	 */
	private int totalDetailItems;
	/**
	 * Records left after filtering in the last rebuild; shouldExpandChildren reads it, so it must
	 * be set before nodes are attached.
	 */
	private int filteredDetailItems;
	
	/**
	 * Expansion state of nodes in previously loaded detail tree.
	 * Used to restore tree to the same state as before.
	 */
	private ExpansionState expansionState = new ExpansionState();
	
	/**
	 * Top run record of the detail tree.
	 */
	private RunRecordView rootRunRecord;
	/**
	 * All child executions of rootRunRecord.
	 */
	private transient List<RunRecordView> childRunRecords;
	
	/**
	 * Currently selected execution in the detail tree.
	 */
	private transient TreeNode<ExecutionTreeNodeData> selectedNode;
	/**
	 * Tree of executions currently displayed in detail view.
	 */
	private transient TreeNode<ExecutionTreeNodeData> detailTreeRoot;
	
	/**
	 * View-only toggles, flipped by the action methods and read by the page.
	 */
	private boolean treeEnlarged;
	private boolean treePanelVisible = true;
	
	/**
	 * Expansion flags by element key plus the selected key, kept apart from the node objects so
	 * they outlive each rebuild that replaces the nodes.
	 */
	private static class ExpansionState {
		private Map<Long, Boolean> expandedStates = new HashMap<Long, Boolean>();
		private Long selectedKey;
		
		public Long getSelectedKey() {
			return selectedKey;
		}
		
		public void setSelectedKey(Long selectedKey) {
			this.selectedKey = selectedKey;
		}
		
		/**
		 * True when a flag was ever saved for the key or the key is the selected one;
		 * initDetailTree and loadDetailTree use this to tell whether saved state belongs to the
		 * current family.
		 */
		public boolean containsKey(Long key) {
			if (expandedStates.containsKey(key)) {
				return true;
			}
			if (Objects.equals(key, selectedKey)) {
				return true;
			}
			return false;
		}
		
		/**
		 * Overwrites any earlier flag for the same key.
		 */
		public void save(Long key, boolean expanded) {
			expandedStates.put(key, expanded);
		}
		
		/**
		 * Returns null for a key never saved, so restoreTreeState leaves that node's default
		 * expansion alone.
		 */
		public Boolean getExpanded(Long key) {
			return expandedStates.get(key);
		}
		
		public void clear() {
			expandedStates.clear();
			selectedKey = null;
		}
	}
	
	/**
	 * Serves to update state of graph objects ensuring freshness of displayed information.
	 */
	private class RenderListener extends AbstractPhaseListener {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Runs before the render-response phase, so a running execution's tree is refetched just
		 * before each page render.
		 */
		@Override
		public void beforePhase(PhaseEvent event) {
			refreshDetailTree();
		}

		public PhaseId getPhaseId() {
			return PhaseId.RENDER_RESPONSE;
		}
		
	}
	
	public void selectRunId(Long id) {
		// Search is depth-first from the current tree; if no node has the ID, the old selection is
		// kept unchanged.
		TreeNode<ExecutionTreeNodeData> node = findNodeByKey(detailTreeRoot, id);
		
		if (node != null) {
			// Clears the old node's flag first so the tree never shows two selected nodes.
			if (selectedNode != null) {
				selectedNode.setSelected(false);
				expansionState.setSelectedKey(null);
			}
			node.setSelected(true);
			selectedNode = node;
			expansionState.setSelectedKey(id);
		}
	}
	
	public String actionFilter() {
		// Rebuilds from the cached records only; nothing is refetched from the server. A null
		// outcome makes JSF redisplay the current view.
		rebuildDetailTree();
		
		return null;
	}
	
	public String actionClearDetailFilter() {
		detailFilter = null;
		return actionFilter();
	}
	
	public String actionSetNotOkDetailFilter() {
		// Every result state except FINISHED_OK, so the status filter keeps all executions that
		// did not finish OK.
		Set<Result> notOk = new HashSet<>(Arrays.asList(Result.values()));
		notOk.remove(Result.FINISHED_OK);
		detailFilterStates = notOk;
		return actionFilter();
	}
	
	public String actionSetErrorDetailFilter() {
		detailFilterStates = Collections.singleton(Result.ERROR);
		return actionFilter();
	}
	
	public String actionClearStatusDetailFilter() {
		detailFilterStates = Collections.emptySet();
		return actionFilter();
	}

	public String actionToggleEnlarge() {
		treeEnlarged = !treeEnlarged;
		return null;
	}
	
	public String actionTogglePanel() {
		treePanelVisible = !treePanelVisible;
		return null;
	}
	
	public String actionDetailTreeExpandAll() {
		// Saving each node's flag into expansionState lets the expanded state survive the next
		// rebuild; any exception is only logged.
		try {
			if (detailTreeRoot != null) {
				setExpandedRecursive(detailTreeRoot, true, expansionState);
			}
		} catch (Exception e) {
			LOG.error("Cannot expand tree", e);
		}
		return null;
	}

	public String actionDetailTreeCollapseAll() {
		try {
			if (detailTreeRoot != null) {
				setExpandedRecursive(detailTreeRoot, false, expansionState);
			}
		} catch (Exception e) {
			LOG.error("Cannot collapse tree", e);
		}
		return null;
	}
	
	public TreeNode<ExecutionTreeNodeData> getDetailTreeData() {
		return detailTreeRoot;
	}

	public void onNodeSelected(NodeSelectEvent event) {
		// Expects node data of type ExecutionTreeNodeData; other data is logged as a warning and
		// ignored.
		Object d = event.getTreeNode().getData();
		if (d instanceof ExecutionTreeNodeData) {
			selectedNode = event.getTreeNode();
			RunRecordView rr = findRunRecord(selectedNode);
			if (rr != null) {
				try {
					// Fetches the full execution by ID, passing true while the record's status is
					// not a stop state; a failure is shown as a user message.
					Response resp = requestScopeController.getExecution(rr.getId(), !rr.getStatus().isStop());
					if (resp.getBean() != null) {
						getExecutionsController().showDetailRecord((RunRecord) resp.getBean());
					}
				} catch (Exception e) {
					messagesBean.addMessage(e);
				}
			}
		} else {
			LOG.warn("Selected node is wrong type");
		}
	}

	public void onNodeExpanded(NodeExpandEvent event) {
		ExecutionTreeNodeData nodeData = getNodeData(event.getTreeNode());
		if (nodeData != null) {
			// Recording the user's toggle here is what restoreTreeState later reapplies after a
			// refresh.
			expansionState.save(nodeData.getElementKey(), true);
		}
	}
	
	public void onNodeCollapsed(NodeCollapseEvent event) {
		ExecutionTreeNodeData nodeData = getNodeData(event.getTreeNode());
		if (nodeData != null) {
			expansionState.save(nodeData.getElementKey(), false);
		}
	}
	
	public boolean isDetailFiltered() {
		// True when the text filter is not blank or at least one result state is chosen.
		return !UnicodeBlanks.isBlank(detailFilter) || !detailFilterStates.isEmpty();
	}
	
	public void actionResetFilter() {
		// Resets the fields only; the tree is not rebuilt until actionFilter or a load runs.
		detailFilter = null;
		detailFilterStates = Collections.emptySet();
	}
	
	public void clearSelection() {
		// Clears the saved selected key too, so a later restore does not select the node again.
		expansionState.setSelectedKey(null);
		selectedNode = null;
	}

	/**
	 * Clears all state related to previously loaded record family.
	 */
	public void clearDetailTree() {
		// saveTreeState runs before the tree and selection are dropped, so their expansion and
		// selection stay in expansionState; initDetailTree then keeps or discards them by checking
		// the new root ID.
		actionResetFilter();
		rootRunRecord = null;
		childRunRecords = null;
		saveTreeState();
		selectedNode = null;
		detailTreeRoot = null;
	}
	
	/**
	 * Initializes detail tree with an execution in JOBFLOW family.
	 * 
	 * @param rr execution record
	 * @param familyRecordId selected execution in the initialized family, may be null
	 */
	public void initDetailTree(RunRecord rr, Long familyRecordId) {
		actionResetFilter();
		rootRunRecord = RunRecordView.fromRunRecord(rr);
		// The family record key is set before the containsKey check, so if it equals the root's ID
		// the saved state is kept.
		if (familyRecordId != null) {
			expansionState.setSelectedKey(familyRecordId);
		}
		// Saved state that knows nothing of this root ID belongs to another family and is
		// discarded.
		if (!expansionState.containsKey(rr.getId())) {
			expansionState.clear();
		}
		// A finished execution is loaded at once; a running one is loaded by the render listener
		// before the next render.
		if (rr.getStatus().isStop()) {
			loadDetailTree(rootRunRecord);
		}
	}
	
	private void loadDetailTree(RunRecordView rr) {
		try {
			// A root ID of 0 means the record is itself the family root.
			long rootExecutionId = rr.getRootId();
			if (rootExecutionId == 0) {
				rootExecutionId = rr.getId();
			}
			
			Response resp = requestScopeController.getExecution(rootExecutionId, !rr.getStatus().isStop());
			// Replaces rootRunRecord with the freshly fetched root, so its status decides whether
			// refreshDetailTree keeps reloading.
			rootRunRecord = RunRecordView.fromRunRecord((RunRecord) resp.getBean());

			RunRecordFilter filter = new RunRecordFilter();
			filter.setRootRunId(rootRunRecord.getId());
			RunRecordOrder rro = new RunRecordOrder(RunRecordOrder.OrderBy.id, false);
			// Every record carrying this root ID, ordered by ID; rebuildDetailTree works from this
			// cached list.
			childRunRecords = serverFacade.findRunRecordViews(loginController.getSessionToken(), filter, rro);

			rebuildDetailTree();
			
			// Saved state is only applied when it is known for this root; if no saved selection is
			// found the previous selectedNode reference is left as is.
			if (detailTreeRoot != null && expansionState.containsKey(rootRunRecord.getId())) {
				TreeNode<ExecutionTreeNodeData> _selectedNode = restoreTreeState(detailTreeRoot, expansionState); 
				if (_selectedNode != null) {
					selectedNode = _selectedNode;
				}
			}
		} catch (Exception e) {
			// On any failure the previous tree and records remain in place.
			LOG.error("Could not fetch execution tree", e);
		}
	}

	private void refreshDetailTree() {
		// Only a root whose status is not a stop state is refetched; state is saved first because
		// the reload replaces every node.
		if (rootRunRecord != null && !rootRunRecord.getStatus().isStop()) {
			saveTreeState();
			loadDetailTree(rootRunRecord);
		}
	}
	
	/**
	 * Builds a tree structure out of given list of run records.
	 */
	private void rebuildDetailTree() {
		// Nothing to build before a load, for example after clearDetailTree; the existing tree is
		// left untouched.
		if (childRunRecords == null || rootRunRecord == null) {
			return;
		}
		
		List<RunRecordView> recordViews = new ArrayList<RunRecordView>(childRunRecords.size() + 1);
		
		// The root goes first so applyDetailFilter and groupByParent see the whole family.
		recordViews.add(rootRunRecord);
		recordViews.addAll(childRunRecords);
		
		totalDetailItems = recordViews.size();
		
		if (isDetailFiltered()) {
			// Needle is trimmed and lowercased to match matchesFilter's lowercased search text;
			// null when blank, so only the status filter applies.
			String filter = UnicodeBlanks.isBlank(detailFilter) ? null : detailFilter.trim().toLowerCase();
			applyDetailFilter(recordViews, filter, detailFilterStates);
		}
		
		filteredDetailItems = recordViews.size();

		// The list can only end up empty when filtering pruned the root, which happens only after
		// all its children were pruned.
		if (!recordViews.isEmpty()) {
			
			/*
			 * Following code builds quasi-JSF tree of graph run states, in order to display a
			 * graphical tree component using Primefaces.
			 */
			
			Map<Long, List<RunRecordView>> parentIdToChildren = groupByParent(recordViews);

			// Invisible data-less top node holding a single always-expanded node for the root
			// record.
			DefaultTreeNode root = new DefaultTreeNode();

			DefaultTreeNode rootParent = new DefaultTreeNode(rootRunRecord.getJobType().toString(), null, root);

			rootParent.setData(new ExecutionTreeNodeData(root, rootRunRecord));
			rootParent.setExpanded(true);
			
			attachChildren(parentIdToChildren, rootRunRecord, rootParent);
			
			detailTreeRoot = root;
		
		} else {
			
			detailTreeRoot = null;
			
		}
	}

	private void markAncestorsWithError(TreeNode<ExecutionTreeNodeData> node) {
		// Starts at the node itself and walks up to the data-less top node, whose getNodeData is
		// null and is skipped.
		TreeNode<ExecutionTreeNodeData> current = node;
		while (current != null) {
			ExecutionTreeNodeData nodeData = getNodeData(current);
			if (nodeData != null) {
				nodeData.setHasDescendantWithError(true);
			}
			current = current.getParent();
		}
	}
	
	private TreeNode<ExecutionTreeNodeData> findNodeByKey(TreeNode<ExecutionTreeNodeData> node, Long key) {
		// Depth-first pre-order search; the first node whose element key equals the key wins.
		ExecutionTreeNodeData nodeData = getNodeData(node);
		if (nodeData != null && key.equals(nodeData.getElementKey())) {
			return node;
		} else {
			for (TreeNode<ExecutionTreeNodeData> child: node.getChildren()) {
				TreeNode<ExecutionTreeNodeData> childSearchResult = findNodeByKey(child, key);
				if (childSearchResult != null) {
					return childSearchResult;
				}
			}
			return null;
		}
	}
	
	/**
	 * Groups given list of run records by parent IDs of those record.
	 */
	private Map<Long, List<RunRecordView>> groupByParent(List<RunRecordView> recordViews) {
		// Records with parent ID 0 are top-level and are not grouped; each child list keeps the
		// input order.
		Map<Long, List<RunRecordView>> result = new HashMap<Long, List<RunRecordView>>();
		
		for (RunRecordView rr : recordViews) {
			
			Long parentId = rr.getParentId();
			
			if (parentId != 0) {
				
				List<RunRecordView> children = result.get(parentId);
				
				if (children == null) {
					children = new ArrayList<RunRecordView>();
					result.put(parentId, children);
				}

				children.add(rr);
			}
		}
		
		return result;
	}
	
	/**
	 * Creates tree nodes for record view matching given ID among its descendant nodes.
	 */
	private void attachChildren(final Map<Long, List<RunRecordView>> map, final RunRecordView current, final TreeNode<ExecutionTreeNodeData> parent) {
		// Leaf records have no map entry and end the recursion here.
		List<RunRecordView> children = map.get(current.getId());
		
		if (children == null) {
			return;
		}
		
		if (fitsInChunk(children)) {
			// a single chunk used, skip over folder parents
			TreeNode<ExecutionTreeNodeData> virtualParent = parent;
			attachChildList(map, virtualParent, children);
		} else {
			// multiple chunks, create quasi-folder for each chunk
			for (int i = 0; i < children.size(); i += PAGE_SIZE) {
				int lastIndex = chunkEnd(i, children);
				List<RunRecordView> resultSubset = children.subList(i, lastIndex);
				TreeNode<ExecutionTreeNodeData> virtualParent = createFolderNode(parent, i, lastIndex);
				attachChildList(map, virtualParent, resultSubset);
			}
		}
	}

	private void attachChildList(Map<Long, List<RunRecordView>> map, TreeNode<ExecutionTreeNodeData> parent,
			List<RunRecordView> children) {
		if (children == null) {
			return;
		}
		
		// Decided once for the whole sibling list, so all siblings share the same initial
		// expansion.
		boolean expandChildren = shouldExpandChildren(parent, children);
		
		for (RunRecordView rr : children) {
			TreeNode<ExecutionTreeNodeData> dtn = createTreeNode(rr, map, parent, expandChildren);
			
			//recursively attach child nodes
			attachChildren(map, rr, dtn);
		}
	}
	
	/**
	 * Creates a tree node from given record view and its vital attributes.
	 */
	private TreeNode<ExecutionTreeNodeData> createTreeNode(final RunRecordView rr, final Map<Long, List<RunRecordView>> map,
			final TreeNode<ExecutionTreeNodeData> parent, boolean expanded) {
		DefaultTreeNode dtn = new DefaultTreeNode(rr.getJobType().toString(), null, parent);
		// Also stores the record's child list on the view, null for a leaf.
		List<RunRecordView> subRrList = map.get(rr.getId());
		rr.setChildren(subRrList);
		
		dtn.setData(new ExecutionTreeNodeData(dtn, rr));
		dtn.setExpanded(expanded);
		
		// An ERROR record flags itself and every ancestor, so a collapsed branch still shows that
		// an error lies below it.
		if (rr.getStatus() == Result.ERROR) {
			markAncestorsWithError(dtn);
		}

		return dtn;
	}
	
	private void setExpandedRecursive(TreeNode<ExecutionTreeNodeData> node, boolean expanded, ExpansionState state) {
		// Saves each flag when a state is passed, so a later rebuild restores the same expansion.
		node.setExpanded(expanded);
		
		if (state != null) {
			ExecutionTreeNodeData nodeData = getNodeData(node);
			if (nodeData != null) {
				state.save(nodeData.getElementKey(), expanded);
			}
		}
		
		for (TreeNode<ExecutionTreeNodeData> child: node.getChildren()) {
			setExpandedRecursive(child, expanded, state);
		}
	}
	
	private void saveTreeState() {
		// Captures the whole tree's expansion and the selected node's key before nodes are
		// discarded.
		if (detailTreeRoot != null) {
			saveExpansionState(detailTreeRoot, expansionState);
		}
		if (selectedNode != null) {
			ExecutionTreeNodeData nodeData = getNodeData(selectedNode);
			if (nodeData != null) {
				expansionState.setSelectedKey(nodeData.getElementKey());
			}
		}
	}
	
	/**
	 * Save current expansion state of passed node.
	 */
	private void saveExpansionState(TreeNode<ExecutionTreeNodeData> node, ExpansionState state) {
		// Nodes without ExecutionTreeNodeData, such as the data-less top node, are skipped but
		// their children are still walked.
		ExecutionTreeNodeData nodeData = getNodeData(node);
		if (nodeData != null) {
			state.save(nodeData.getElementKey(), node.isExpanded());
		}

		for (TreeNode<ExecutionTreeNodeData> child: node.getChildren()) {
			saveExpansionState(child, state);
		}
	}
	
	/**
	 * Restores previous expansion state of passed node.
	 * @return tree node corresponding to previously selected execution, or null if this is not the node
	 */
	private TreeNode<ExecutionTreeNodeData> restoreTreeState(TreeNode<ExecutionTreeNodeData> node, ExpansionState state) {
		// Pre-order walk, so ancestors get their saved flags before the selected node below forces
		// them open.
		TreeNode<ExecutionTreeNodeData> selected = null;
		
		ExecutionTreeNodeData nodeData = getNodeData(node);
		if (nodeData != null) {
			Boolean expanded = state.getExpanded(nodeData.getElementKey());
			if (expanded != null) {
				node.setExpanded(expanded);
			}
			// If several nodes match the selected key, the last one reached in the walk is
			// returned.
			if (state.getSelectedKey() != null && state.getSelectedKey().equals(nodeData.getElementKey())) {
				node.setSelected(true);
				
				// ensure selected node is visible
				TreeNode<ExecutionTreeNodeData> current = node;
				// Forces every ancestor open even when its saved flag was collapsed, so the
				// selection is visible.
				do {
					current.setExpanded(true);
					current = current.getParent();
				} while (current != null);
				
				selected = node;
			}
		}
		
		for (TreeNode<ExecutionTreeNodeData> child: node.getChildren()) {
			TreeNode<ExecutionTreeNodeData> restoredChild = restoreTreeState(child, state);
			if (restoredChild != null) {
				selected = restoredChild;
			}
		}
		
		return selected;
	}
	
	private RunRecordView findRunRecord(TreeNode<ExecutionTreeNodeData> node) {
		ExecutionTreeNodeData nodeData = getNodeData(node);
		return nodeData != null ? nodeData.getRunRecord() : null;
	}
	
	private ExecutionTreeNodeData getNodeData(TreeNode<?> node) {
		// Null-safe: returns null for a null node or foreign data, so callers need only one check.
		if (node != null) {
			Object data = node.getData();
			if (data instanceof ExecutionTreeNodeData) {
				return (ExecutionTreeNodeData) data;
			}
		}
		return null;
	}
	
	private boolean fitsInChunk(List<?> l) {
		return l.size() <= PAGE_SIZE;
	}
	
	/**
	 * For performance reasons when a hierarchy is too large, automatic expansion of nodes is disabled.
	 */
	private boolean shouldExpandChildren(TreeNode<ExecutionTreeNodeData> parent, List<?> children) {
		// Example: with 1500 filtered records, children of the root record or the top node are
		// expanded, deeper lists are not; a list over PAGE_SIZE is never expanded; under 1000
		// records everything else is.
		if (!fitsInChunk(children)) {
			return false;
		}
		if (filteredDetailItems < LARGE_HIERARCHY_LIMIT) {
			return true;
		}
		if (parent == null || parent.getParent() == null || parent.getParent().getParent() == null) {
			return true;
		}
		return false;
	}
	
	private int chunkEnd(int start, List<?> l) {
		// Exclusive end index capped at the list size: start 200 with 250 items gives 250, start
		// 100 gives 200.
		return start + PAGE_SIZE < l.size() ? start + PAGE_SIZE : l.size();
	}
	
	/**
	 * Applies detail tree filter.
	 */
	private void applyDetailFilter(List<RunRecordView> recordViews, String needle, Set<Result> resultFilter) {
		// Rebuilds a parent-to-children map over the current list only; a parent ID missing from
		// the list throws, and a record with parent ID 0 is taken as root, the last such winning.
		Map<Long, List<RunRecordView>> childrenBuilder = new HashMap<Long, List<RunRecordView>>(recordViews.size());
		
		for (RunRecordView rr : recordViews) {
			childrenBuilder.put(rr.getId(), new ArrayList<RunRecordView>());
		}
		
		RunRecordView root = null;
		for (RunRecordView rr : recordViews) {
			if (rr.getParentId() != 0) {
				List<RunRecordView> siblings = childrenBuilder.get(rr.getParentId());
				if (siblings != null) {
					siblings.add(rr);
				} else {
					throw new IllegalStateException(rr + " points to run ID not present in hierarchy");
				}
			} else {
				root = rr;
			}
		}
		
		filterBranch(root, recordViews, childrenBuilder, needle, resultFilter);
	}
	
	/**
	 * Recursively filters nodes in sub-tree rooted by given record view.
	 * 
	 * Filtering is done in bottom up manner. Leaf nodes are kept only if they match the filter.
	 * Nodes with children that all have been pruned by filter are also pruned.
	 * Nodes that are not leaf and have at least one child are kept always.
	 */
	private void filterBranch(RunRecordView rrv, List<RunRecordView> allRecords, Map<Long, List<RunRecordView>> hierarchy,
			String needle, Set<Result> resultFilter) {
		// Iterates over an array copy because the recursive calls remove pruned children from this
		// same list.
		List<RunRecordView> children = hierarchy.get(rrv.getId()); 
		RunRecordView[] childRecords = children.toArray(new RunRecordView[children.size()]);
		for (RunRecordView rr : childRecords) {
			filterBranch(rr, allRecords, hierarchy, needle, resultFilter);
		}
		
		// A node is removed only after its subtree is processed and left empty: a leaf that fails
		// the filter, or a parent whose children were all pruned; any surviving child keeps it.
		if (children.isEmpty() && !matchesFilter(rrv, needle, resultFilter)) {
			allRecords.remove(rrv);
			if (rrv.getParentId() != 0) {
				List<RunRecordView> siblings = hierarchy.get(rrv.getParentId());
				if (siblings != null) {
					siblings.remove(rrv);
				}
			}
		}
	}
	
	/**
	 * Check if record view matches given filter.
	 */
	private boolean matchesFilter(RunRecordView record, String needle, Set<Result> resultFilter) {
		// Needle is matched against job file, sandbox code, execution type, status, ID, node ID
		// and any error message joined by spaces and lowercased; for example needle 42 matches a
		// record with ID 42.
		if (needle != null) {
			StringBuilder searchSpace = new StringBuilder(record.getJobFile());
			searchSpace.append(' ').append(record.getSandboxCode());
			searchSpace.append(' ').append(record.getExecutionType().name());
			searchSpace.append(' ').append(record.getStatus());
			searchSpace.append(' ').append(record.getId());
			searchSpace.append(' ').append(record.getNodeId());
			if (record.getErrorMessage() != null) {
				searchSpace.append(' ').append(record.getErrorMessage());
			}
			
			if (!searchSpace.toString().toLowerCase().contains(needle)) {
				return false;
			}
		}
		
		// An empty or null state set accepts every status; both the text and the state conditions
		// must pass.
		if (resultFilter != null && !resultFilter.isEmpty() && !resultFilter.contains(record.getStatus())) {
			return false;
		}
		
		return true;
	}

	private TreeNode<ExecutionTreeNodeData> createFolderNode(final TreeNode<ExecutionTreeNodeData> parent, int firstIndex, int lastIndex) {
		DefaultTreeNode dtn = new DefaultTreeNode("FOLDER", null, parent);
		
		// One-based inclusive label: firstIndex 0 and lastIndex 100 give [1...100].
		String range = "[" + (firstIndex + 1) + "..." + lastIndex + "]";
		// The negated start index goes into the node data, so the folder starting at index 100
		// gets -100.
		dtn.setData(new ExecutionTreeNodeData(dtn, -firstIndex, range));

		return dtn;
	}

	/*
	 * Getters and setters.
	 */
	
	private ExecutionsController getExecutionsController() {
		// Looked up by bean name on each call rather than stored.
		return (ExecutionsController) GuiUtils.getJsfBean("executionsCtrl");
	}
	
	public RenderListener getRenderListener() {
		return renderListener;
	}
	
	public String getTypeEtlGraph() {
		return JobType.ETL_GRAPH.name();
	}

	public String getTypeJobflow() {
		return JobType.JOBFLOW.name();
	}
	
	public String getTypeSubgraph() {
		return JobType.SUBGRAPH.name();
	}

	public String getTypeSubjobflow() {
		return JobType.SUBJOBFLOW.name();
	}

	public String getTypeRestJob() {
		return JobType.RESTJOB.name();
	}

	public String getTypeWranglerJob() {
		return JobType.WRANGLER_JOB.name();
	}

	public String getTypeFolder() {
		return FOLDER_TYPE;
	}
	
	public RunRecordView getDetailTreeRootExecution() {
		return rootRunRecord;
	}

	public TreeNode<ExecutionTreeNodeData> getSelectedNode() {
		// Set by the tree component; saveTreeState reads it to keep the selection across reloads.
		return selectedNode;
	}

	public void setSelectedNode(TreeNode<ExecutionTreeNodeData> selectedNode) {
		// Does not touch expansionState; the key is saved only at the next saveTreeState.
		this.selectedNode = selectedNode;
	}
	
	public void setDetailTreeFilter(String detailFilter) {
		// Takes effect only when actionFilter or a load rebuilds the tree.
		this.detailFilter = detailFilter;
	}
	
	public String getDetailTreeFilter() {
		return detailFilter;
	}

	public Set<Result> getDetailTreeFilterStates() {
		return detailFilterStates;
	}

	public void setDetailTreeFilterStates(Set<Result> detailFilterStates) {
		this.detailFilterStates = detailFilterStates;
	}

	public int getTotalDetailItemCount() {
		// Both counts reflect the last rebuildDetailTree call.
		return totalDetailItems;
	}

	public int getFilteredDetailItemCount() {
		return filteredDetailItems;
	}

	public void setTreeEnlarged(boolean treeEnlarged) {
		this.treeEnlarged = treeEnlarged;
	}
	
	public boolean isTreeEnlarged() {
		return treeEnlarged;
	}
	
	public void setTreePanelVisible(boolean treePanelVisible) {
		this.treePanelVisible = treePanelVisible;
	}
	
	public boolean isTreePanelVisible() {
		return treePanelVisible;
	}

	/*
	 * Dependency injection specific for this controller.
	 */
	
	@Resource
	public void setLoginController(LoginController loginController) {
		// Injected via @Resource; loadDetailTree uses it for the session token when querying
		// records.
		this.loginController = loginController;
	}
	
}
