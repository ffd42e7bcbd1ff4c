/*
 * Backs worker controls for cluster nodes: starting or restarting a node's worker and showing its
 * command line or error cause in dialogs. Each action first looks the node up in a freshly fetched
 * list of worker statuses, reports a missing worker as an error message, and otherwise calls the
 * facade and copies the returned state into that status. Dialog actions only remember the node id;
 * the matching getters fetch the status again when the dialog renders. Actions return the outcomes
 * "success" or "error".
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.worker.WorkerNodeStatus;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.settings.WorkerConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.util.List;

import javax.annotation.Resource;

import org.jetel.util.ExceptionUtils;

public class WorkerController extends AbstractBean {
	
	private static final String WORKER_UNAVAILABLE_MSG = "MSG_WORKER_UNAVAILABLE";
	private static final String WORKER_RESTART_NOW_MSG = "MSG_WORKER_RESTART_NOW";
	private static final String WORKER_RESTART_MSG = "MSG_WORKER_RESTART";
	private static final String WORKER_START_MSG = "MSG_WORKER_START";
	
	private transient NodeMonitorBean clusterMonitoringController;
	private transient WorkerConfiguration multiJvmConfiguration;
	private transient String commandLineNode;
	private transient String errorCauseNode;
	
	public String actionRestartNow(String nodeId) {
		WorkerStatus workerStatus = getWorkerStatus(nodeId);
		if (workerStatus == null) {
			// Message parameters are the cluster flag, 1 or 0, and the node id.
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, WORKER_UNAVAILABLE_MSG)
					.addParam(clusterParam())
					.addParam(nodeId));
			return "error";
		}
		Response response = serverFacade.restartWorkerNow(loginController.getSessionToken(), nodeId, workerStatus.getId());
		// Both restart actions clear the worker module's dismissed messages for the node right
		// after the call, whether or not it succeeded; the start action does not.
		serverFacade.removeDismissedMessagesForModule(loginController.getSessionToken(), nodeId, "workerModuleId");

		if (response.isOk()) {
			// A successful response carries the new worker state as its bean.
			workerStatus.setState((WorkerLifeCycleImpl.WorkerState) response.getBean());
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, WORKER_RESTART_NOW_MSG)
					.addParam(clusterParam())
					.addParam(nodeId));
			return "success";
		}
		
		messagesBean.addMessages(response.getMessages());
		return "error";		
	}
	
	public String actionRestart(String nodeId) {
		WorkerStatus workerStatus = getWorkerStatus(nodeId);
		if (workerStatus == null) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, WORKER_UNAVAILABLE_MSG)
					.addParam(clusterParam())
					.addParam(nodeId));
			return "error";
		}
		Response response = serverFacade.restartWorker(loginController.getSessionToken(), nodeId, workerStatus.getId());
		serverFacade.removeDismissedMessagesForModule(loginController.getSessionToken(), nodeId, "workerModuleId");

		if (response.isOk()) {
			workerStatus.setState((WorkerLifeCycleImpl.WorkerState) response.getBean());
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, WORKER_RESTART_MSG)
					.addParam(clusterParam())
					.addParam(nodeId));
			return "success";
		}
		
		messagesBean.addMessages(response.getMessages());
		return "error";		
	}
	
	public String actionStart(String nodeId) {
		WorkerStatus workerStatus = getWorkerStatus(nodeId);
		if (workerStatus == null) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, WORKER_UNAVAILABLE_MSG)
					.addParam(clusterParam())
					.addParam(nodeId));
			return "error";
		}
		Response response = serverFacade.startWorker(loginController.getSessionToken(), nodeId, workerStatus.getId());

		if (response.isOk()) {
			workerStatus.setState((WorkerLifeCycleImpl.WorkerState) response.getBean());
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, WORKER_START_MSG)
					.addParam(clusterParam())
					.addParam(nodeId));
			return "success";
		}
		
		messagesBean.addMessages(response.getMessages());
		return "error";		
	}

	public String actionShowCommandLineDialog(String nodeId) {
		this.commandLineNode = nodeId;
		return "success";
	}

	public String actionShowErrorCauseDialog(String nodeId) {
		this.errorCauseNode = nodeId;
		return "success";
	}

	public boolean isWorkerEnabled(String nodeId) {
		// The first node info with a matching id decides.
		for (NodeInfo ni : getLocalInternalStatus().getClusterNodesInfoList()) {
			if (nodeId.equals(ni.getNodeId())) {
				return ni.isWorkerEnabled();
			}
		}
		// node not listed: fall back to the configured initial workers
		return multiJvmConfiguration.getInitialWorkers() > 0;
	}
	

	public String getSelectedNodeId() {
		NodeInfoHolder selectedClusterNode = clusterMonitoringController.getSelectedClusterNode();
		return selectedClusterNode == null ? null : selectedClusterNode.getNodeId();
	}

	public String getSelectedNodeCommandLine() {
		return commandLineOf(getWorkerStatus(commandLineNode));
	}

	/**
	 * A missing status yields a localized placeholder text rather than null.
	 */
	private String commandLineOf(WorkerStatus workerStatus) {
		if (workerStatus == null) {
			return Msg.getMsg("worker_command_line_missing");
		}
		return workerStatus.getCommandLine();
	}

	public String getSelectedNodeErrorCause() {
		return errorCauseOf(getWorkerStatus(errorCauseNode));
	}

	private String errorCauseOf(WorkerStatus workerStatus) {
		if (workerStatus == null) {
			return Msg.getMsg("worker_error_cause_missing");
		}
		return ExceptionUtils.getMessage(workerStatus.getErrorCause());
	}
	
	/**
	 * Returns null for a null id, when the status list cannot be fetched, or when no entry names
	 * the node; every call fetches the whole list again.
	 */
	public WorkerStatus getWorkerStatus(String nodeId) {
		List<WorkerNodeStatus> workerNodeStatuses;
		if (nodeId == null) {
			return null;
		}
		workerNodeStatuses = fetchWorkerNodeStatuses();
		if (workerNodeStatuses != null) {
			for (WorkerNodeStatus workerNodeStatus : workerNodeStatuses) {
				if (nodeId.equals(workerNodeStatus.getNode())) {
					return workerNodeStatus.getWorkerStatus();
				}
			}
		}
		return null;
	}

	private List<WorkerNodeStatus> fetchWorkerNodeStatuses() {
		Response response = serverFacade.getWorkerNodeStatuses(loginController.getSessionToken());
		if (response.isOk()) {
			return (List<WorkerNodeStatus>) response.getBean();
		}
		return null;
		
	}

	private int clusterParam() {
		// Passed as a message parameter so the text can tell cluster from single-node mode.
		return serverFacade.isCluster() ? 1 : 0;
	}
	
	@Resource
	public void setClusterMonitoringController(NodeMonitorBean clusterMonitoringController) {
		this.clusterMonitoringController = clusterMonitoringController;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	@Resource
	public void setMultiJvmConfiguration(WorkerConfiguration multiJvmConfiguration) {
		this.multiJvmConfiguration = multiJvmConfiguration;
	}

}
