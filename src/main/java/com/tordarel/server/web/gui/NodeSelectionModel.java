package com.tordarel.server.web.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.faces.event.AjaxBehaviorEvent;

import org.apache.commons.lang.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Temporary model/bean for selected cluster nodes during the creation/editing of cluster-related objects. Currently used
 * by node-dependent listeners.
 */
public class NodeSelectionModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean anyNode;
	private List<String> availableNodes = Collections.emptyList();
	private List<String> selectedNodes = Collections.emptyList();
	
	public NodeSelectionModel() {
	}
	
	/**
	 * A null list of available nodes keeps the nodes already known instead of clearing them.
	 */
	public void init(String nodeIdsString, List<String> availableNodeIds) {
		selectedNodes = parseNodeList(nodeIdsString);
		if (selectedNodes.isEmpty()) {
			anyNode = true; 
		} else {
			anyNode = false;
		}
		if (availableNodeIds != null) {
			this.availableNodes = availableNodeIds; 
		}
	}
	
	/**
	 * Faces Autocomplete - provide a list of selectable nodes - currently available nodes which are not selected.
	 */
	public List<String> suggestNodes(String param) {
		// If the input matches no free node, the trimmed input is offered itself, so ids that are
		// not listed can still be typed in.
		final String lcParam = (param != null) ? param.trim().toLowerCase() : null;
		List<String> result = new ArrayList<String>(availableNodes);
		// remove already selected nodes
		result.removeAll(selectedNodes);
		// remove nodes which don't match param, if set
		if (!UnicodeBlanks.isBlank(lcParam)) {
			for (Iterator<String> it = result.iterator(); it.hasNext();) {
				String node = it.next();
				// Matching ignores case, so "No" matches "node01".
				if (!node.toLowerCase().contains(lcParam)) {
					it.remove();
				}
			}
		}
		// add the provided param, if no matching node
		if (result.isEmpty() && param != null) {
			result.add(param.trim());
		}
		Collections.sort(result);
		return result;
	}
	
	public String getSelectedNodesAsString() {
		// When anyNode is set, null is returned and any selected nodes are ignored.
		if (anyNode) {
			return null;
		}
		// The TreeSet sorts the ids and removes duplicates, e.g. [b, a, b] gives "a,b".
		Set<String> nodes = new TreeSet<String>();
		nodes.addAll(selectedNodes);
		return StringUtils.join(nodes.iterator(), ',');
	}

	public void onAnyNodeChange(AjaxBehaviorEvent event) {
		selectedNodes = Collections.emptyList();
	}
	
	/**
	 * Spaces around commas are dropped, and the result is sorted and free of duplicates; a blank
	 * string gives an empty list.
	 */
	private List<String> parseNodeList(String nodeIdsString) {
		Set<String> nodes = new TreeSet<String>();
		
		if (!UnicodeBlanks.isBlank(nodeIdsString)) {
			nodes.addAll(Arrays.asList(nodeIdsString.trim().split("\\s*,\\s*")));
		}
		return new ArrayList<String>(nodes);		
	}

	public void setAnyNode(boolean anyNode) {
		this.anyNode = anyNode;
	}

	public boolean isAnyNode() {
		return anyNode;
	}

	public List<String> getSelectedNodes() {
		return selectedNodes;
	}

	public void setSelectedNodes(List<String> nodes) {
		if (nodes != null) {
			ArrayList<String> resultList = new ArrayList<String>(nodes.size());
			for (String item : nodes) {
				if (!UnicodeBlanks.isBlank(item)) {
					// split to allow autosuggest items which contain whitespace/delimiters
					for (String s : item.split("\\s")) {
						if (!UnicodeBlanks.isBlank(s)) {
							resultList.add(s);
						}
					}
				}
			}
			selectedNodes = resultList;
		} else {
			selectedNodes = Collections.emptyList();
		}
	}
}
