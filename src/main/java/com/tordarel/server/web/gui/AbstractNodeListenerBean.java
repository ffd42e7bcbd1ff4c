/*
 * Gives listener beans a shared way to handle a listener that runs on a chosen set of cluster
 * nodes. The node choice is kept in a NodeSelectionModel. initNodesBean loads that model from the
 * listener being modified and from the valid cluster node ids. updateNodesList writes the
 * selection back to the listener as a string and then reloads the model from it. Events for the
 * listener being detailed come from the request scope controller, and the list is empty when no
 * listener is selected.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.events.ServerEventStore;
import com.tordarel.server.persistent.AbstractEventListener;

import java.util.Collections;
import java.util.List;

/**
 * Base class for GUI beans of multi-node listeners.
 */
public abstract class AbstractNodeListenerBean extends AbstractListenerBean {

	private static final long serialVersionUID = -2849201102945000103L;

	protected NodeSelectionModel nodesBean = new NodeSelectionModel();

	public List<ServerEventStore.NodeDependentListenerTaskEvent> getAllServerEventsForListener() {
		AbstractEventListener el = getEventListenerToDetail();
		if (el == null) {
			return Collections.emptyList();
		}
		
		return requestScopeController.getListenerEvents(el);
	}

	@Override
	public boolean isPassingJobParameters() {
		return false;
	}

	@Override
	protected void updateNodesList() {
		// When "any node" is chosen the model returns null, so the listener's node ids are
		// cleared. Reloading right after reparses the stored string, which leaves the model sorted
		// and without duplicates.
		getNodeDependentEventListener().setNodeIds(nodesBean.getSelectedNodesAsString());
		initNodesBean();
	}
	
	@Override
	protected void initModifyForm() {
		initNodesBean();
	}
	
	private AbstractEventListener.NodeDependentEventListener getNodeDependentEventListener() {
		// The cast needs the listener under modification to be node-dependent, or it throws
		// ClassCastException.
		return (AbstractEventListener.NodeDependentEventListener)super.getEventListenerToModify();
	}
	
	/**
	 * Init selection bean with current listener 
	 */
	protected void initNodesBean() {
		if (this.currentListener != null) {
			nodesBean.init(getNodeDependentEventListener().getNodeIds(),getLocalInternalStatus().getValidClusterNodeIds());
		}
		
	}

	public NodeSelectionModel getNodesBean() {
		return nodesBean;
	}

	public void setNodesBean(NodeSelectionModel nodesBean) {
		this.nodesBean = nodesBean;
	}
}
