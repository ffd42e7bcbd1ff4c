/*
 * Describes the worker settings category of the server configuration: the four worker keys it
 * covers, no server restart on change, and a worker restart only when the current node has the
 * worker enabled. Its status starts as OK and takes its messages and type from the worker config
 * monitor. Before the status is built, the current messages are passed to the dismissed-message
 * manager for cleanup.
 */
package com.tordarel.server.worker;

import com.tordarel.server.DismissedMessagesManager;
import com.tordarel.server.config.AbstractConfigurationCategory;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.worker.check.WorkerConfigMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class WorkerConfigCategory extends AbstractConfigurationCategory {
	
	private WorkerConfigMonitor workerCheckerManager;
	private DismissedMessagesManager dismissedMessagesManager;

	/**
	 * A fixed, unmodifiable list that getKeyPrefixes returns as it is.
	 */
	private static final List<String> WORKER_CONFIG_KEYS = Collections.unmodifiableList(Arrays.asList(
			"worker.initHeapSize",
			"worker.maxHeapSize",
			"worker.jvmOptions",
			"worker.portRange"
	));
	
	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.WORKER;
	}

	@Override
	public String getName() {
		return "Worker Settings";
	}

	@Override
	public boolean isServerRestartRequired() {
		return false;
	}

	@Override
	public boolean isWorkerRestartRequired() {
		// The answer depends on the current node's state at call time, so the same change may need
		// a worker restart on one node and not on another.
		return clusterInfoGatherer.getCurrentNodeInfo().isWorkerEnabled();
	}

	@Override
	public void init() {
	}

	@Override
	protected List<String> getKeyPrefixes() {
		return WORKER_CONFIG_KEYS;
	}

	@Override
	protected Status computeStatus(Map<String, String> configuration) {
		Status status = new Status();
		// OK is kept when the monitor reports no messages.
		status.setStatusType(Status.StatusType.OK);
		List messages = new ArrayList<>(workerCheckerManager.getMessages().values());
		
		// clean up dismissed messages
        String nodeId = null;
        // Boolean.TRUE.equals keeps a null answer from throwing. Outside cluster mode the node ID
        // passed on stays null.
        if (Boolean.TRUE.equals(clusterInfoGatherer.isClusterSwitchEnabled())) {
        	nodeId = clusterInfoGatherer.getNodeId();
        }
        dismissedMessagesManager.removeObsoleteDismissedMessages(nodeId, "workerModuleId", messages);
		
		if (!messages.isEmpty()) {
			status.setMessages(messages);
			// Replaces OK with the type that Status.suggestStatusType derives from the messages.
			status.setStatusType(Status.suggestStatusType(messages));
		}
		return status;
	}
	
	@Resource
	public void setWorkerCheckerManager(WorkerConfigMonitor workerCheckerManager) {
		this.workerCheckerManager = workerCheckerManager;
	}
	
	@Resource
	public void setDismissedMessagesManager(DismissedMessagesManager dismissedMessagesManager) {
		this.dismissedMessagesManager = dismissedMessagesManager;
	}
	
}
