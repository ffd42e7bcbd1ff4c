/*
 * Backs a server log viewer. A user picks a cluster node and a log type, views the tail of that
 * log and can change the tail size. Every server call uses a LogFilter built from the current node
 * and type, which default lazily to the local node and the COMMON type. The fetched tail is kept
 * in logTail until a selection change, a show action or a size change refreshes it. The view
 * fields are transient, so after deserialization they fall back to these defaults.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.listing.LogFilter;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public class ServerLogsBean extends BaseController implements Serializable {

	private static final long serialVersionUID = 1111199305805706942L;

	public static final String SERVER_LOGS_CONTROLLER_NAME = "serverLogsCtrl";

	/**
	 * Accepts digits only, so input such as "-5", "1.5" or " 10" fails as not a number.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+$");
	
	private static final int MIN_LOG_SIZE = 1;
	private static final int MAX_LOG_SIZE = 9999;

	private static final String LOGS_MESSAGES_LOCATION = "logsMessagesLocation";

	private transient String logNodeId;
	private transient LogType logType;
	private transient List<SelectItem> logTypeList;
	private transient String logSizeToSet;
	private String logTail;

	public ServerLogsBean() {
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	/**
	 * @return parsed log size, or 0 if input size string was not a valid size within the allowed range
	 */
	private int parseLogSize() {
		// All invalid input yields 0, which actionSetLogSize treats as nothing to set; "0" and
		// "10000" match the pattern but fail the range check against 1..9999.
		int size = 0;
		if (UnicodeBlanks.isBlank(logSizeToSet)) {
			Message msg = Message.createKeyMsg(Response.MessageType.error,
					"MSG_LOG_SIZE_REQUIRED");
			messagesBean.addMessage(msg);
		} else if (!NUMBER_PATTERN.matcher(logSizeToSet).matches()) {
			Message msg = Message.createKeyMsg(Response.MessageType.error,
					"MSG_LOG_SIZE_IS_NOT_NUMBER");
			messagesBean.addMessage(msg);
		} else {
			int newSize = Integer.parseInt(logSizeToSet);
			if ((MIN_LOG_SIZE <= newSize) && (newSize <= MAX_LOG_SIZE)) {
				size = newSize;						
			} else {
				Message msg = Message.createKeyMsg(Response.MessageType.error,
						"MSG_LOG_SIZE_IS_OUT_OF_RANGE")
							.addParam(MIN_LOG_SIZE).addParam(MAX_LOG_SIZE);
				messagesBean.addMessage(msg);
			}
		}
		return size;	
	}

	private void refreshLogTail() {
		final LogFilter filter = createLogFilter();
		Response response = serverFacade.getLogTail(loginController.getSessionToken(), filter);
		// Server messages are added only when present, but the message location is set either way.
		if (response.getMessages() != null && !response.getMessages().isEmpty()) {
			messagesBean.addMessages(response.getMessages());
		}
		messagesBean.setMessageLocation(LOGS_MESSAGES_LOCATION);
		// If the response has no bean, logTail stays null and the next getLogTail call fetches it
		// again.
		logTail = (String)response.getBean(); 
	}

	public void onSelectionChanged() {
		refreshLogTail();
	}

	public String actionShowLog() {
		refreshLogTail();
		return null;
	}

	public String actionSetLogSize() {
		int size = parseLogSize();
		// Invalid input skips the server call, but the tail is still refreshed and messages still
		// go to the logs location.
		if (size > 0) {
			LogFilter filter = createLogFilter();
			Response response = serverFacade.setLogTailSize(loginController.getSessionToken(), filter, size);
			if (response.getMessages() != null && !response.getMessages().isEmpty()) {
				messagesBean.addMessages(response.getMessages());
			}
		}
		messagesBean.setMessageLocation(LOGS_MESSAGES_LOCATION);
		refreshLogTail();
		return null;
	}

	private LogFilter createLogFilter() {
		final LogFilter filter = new LogFilter();
		filter.setNodeId(getLogNodeId());
		filter.setLogType(getLogType());
		return filter;
	}

	public String getLogNodeId() {
		if (logNodeId == null) {
			// Defaults to the local node's id the first time the field is read.
			logNodeId = requestScopeController.getLocalInternalStatus().getClusterNodeId();
		}
		return logNodeId;
	}

	public void setLogNodeId(String logNodeId) {
		this.logNodeId = logNodeId;
	}

	public LogType getLogType() {
		if (logType == null) {
			logType = LogType.COMMON;
		}
		return logType;
	}

	public void setLogType(LogType logType) {
		this.logType = logType;
	}

	public List<SelectItem> getNodeIdList() {
		List<SelectItem> result = new ArrayList<SelectItem>();
		for (NodeInfo nodeInfo : requestScopeController.getLocalInternalStatus().getClusterNodesInfoList()) {
			String nodeId = nodeInfo.getNodeId();
			result.add(new SelectItem(nodeId, nodeId));
		}
		// Sorted by label, which here is the node id itself.
		result.sort(new Comparator<SelectItem>() {
			@Override
			public int compare(SelectItem o1, SelectItem o2) {
				return o1.getLabel().compareTo(o2.getLabel());
			}
		});
		return result;
	}

	public List<SelectItem> getLogTypeList() {
		// Built once per bean instance; the WORKER type is included only if workers are enabled
		// when the list is first built. The label keys follow "log_type_select_option_" plus the
		// enum name.
		if (logTypeList == null) {
			logTypeList = new ArrayList<SelectItem>();
			for (LogType type : LogType.values()) {
				if (!LogType.WORKER.equals(type) || isWorkerEnabled()) {
					logTypeList.add(new SelectItem(type, getMessage2("log_type_select_option_" + type.name())));
				}
			}
		}
		return logTypeList;
	}

	public String getLogSizeToSet() {
		// Does not return the stored user input; it asks the server for the current tail size of
		// the selected node and log type on every call.
		final LogFilter filter = createLogFilter();
		final Response<Integer> response = serverFacade.getLogTailSize(loginController.getSessionToken(), filter);
		return String.valueOf(response.getBean().intValue());
	}

	public void setLogSizeToSet(String logSizeToSet) {
		this.logSizeToSet = logSizeToSet;
	}

	public String getLogTail() {
		// The tail is fetched on first display, then kept until a refresh.
		if (logTail == null) {
			refreshLogTail();
		}
		return logTail;
	}
	
	public boolean isPerformanceLogSelected() {
		return getLogType() == LogType.PERFORMANCE;
	}

}
