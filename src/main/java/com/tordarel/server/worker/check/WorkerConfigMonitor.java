/*
 * Receives server events, keeps only worker state changes, and runs every injected WorkerChecker
 * hook that matches the new state. Each checker runs inside its own try block, so one failing
 * check is logged and the rest still run. On RUNNING, startup checks run and then the state-change
 * checks; on STOPPED, shutdown checks run and then the state-change checks. Any other state runs
 * only the state-change checks. Start and state-change runs end by refreshing the WORKER
 * configuration category status. The checker list and configuration service come in through
 * setters and must be set before any event or check run. A concurrent map also holds warning and
 * error messages under string keys, for callers to add, replace and remove.
 */
package com.tordarel.server.worker.check;

import com.tordarel.server.config.ConfigurationService;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Listens for worker state changes and executes configuration checks on the worker.
 */
public class WorkerConfigMonitor
		implements ServerEventListener {

	private static final Logger log = Logger.getLogger(WorkerConfigMonitor.class);
	
	/**
	 * Module ID used in the dismissible ID of dismissible warning messages.
	 */
	public static final String WORKER_MODULE_ID_KEY = "workerModuleId";

	/**
	 * ConcurrentHashMap allows concurrent reads and writes without outside locking, but it rejects
	 * null keys and values; setMessage turns a null message into a removal so no null value is
	 * stored.
	 */
	private final Map<String, Message> messages = new ConcurrentHashMap<>();
	private List<WorkerChecker> checkers;
	private WorkerStateFilter stateFilter;
	private ConfigurationService configurationManager;
	
	public void runStartChecks() {
		for (WorkerChecker checker: checkers) {
			try {
				checker.validateOnStartup();
			} catch (Exception ex) {
				logCheckFailure(ex);
			}
		}
		
		// Runs once after all checkers, whether or not any of them threw.
		configurationManager.updateCategoryStatus(ConfigurationCategoryType.WORKER);
	}
	
	public void runStopChecks() {
		for (WorkerChecker checker: checkers) {
			try {
				checker.onShutdown();
			} catch (Exception ex) {
				logCheckFailure(ex);
			}
		}
	}

	/**
	 * Unlike the start and state-change runs, this calls onConfigChanged and does not refresh the
	 * category status afterwards.
	 */
	public void runPeriodicChecks() {
		for (WorkerChecker checker: checkers) {
			try {
				checker.onConfigChanged();
			} catch (Exception ex) {
				logCheckFailure(ex);
			}
		}
	}
	
	public void runStateChangeChecks(WorkerStateChangedEvent event) {
		for (WorkerChecker checker: checkers) {
			try {
				checker.onWorkerStateChanged(event);
			} catch (Exception ex) {
				logCheckFailure(ex);
			}
		}
		
		configurationManager.updateCategoryStatus(ConfigurationCategoryType.WORKER);
	}
	
	private void logCheckFailure(Exception ex) {
		log.error("Worker configuration check failed", ex);
	}

	private static class WorkerStateFilter
			implements NotificationFilter {
		
		@Override
		public boolean canNotify(IServerEvent event) {
			return event instanceof WorkerStateChangedEvent;
		}
		
	}
	
	@Override
	public NotificationFilter getNotificationFilter() {
		// Created on the first call and returned again on later calls.
		if (stateFilter == null) {
			stateFilter = new WorkerStateFilter();
		}
		return stateFilter;
	}
	
	@Override
	public void notifyListener(IServerEvent event) {
		// This repeats the filter's test, so an event delivered without the filter is still
		// ignored unless it is a worker state change.
		if (event instanceof WorkerStateChangedEvent) {
			WorkerStateChangedEvent stateEvent = (WorkerStateChangedEvent) event;
			WorkerLifeCycleImpl.WorkerState newState = stateEvent.getNewState();
			if (newState == WorkerLifeCycleImpl.WorkerState.RUNNING) {
				runStartChecks();
			} else if (newState == WorkerLifeCycleImpl.WorkerState.STOPPED) {
				runStopChecks();
			}
			// Runs for every state after any start or stop checks, so a RUNNING event calls both
			// validateOnStartup and onWorkerStateChanged on each checker and refreshes the
			// category status twice.
			runStateChangeChecks(stateEvent);
		}
	}
	
	public Message getMessage(String key) {
		return messages.get(key);
	}
	
	public Map<String, Message> getMessages() {
		return messages;
	}
	
	/**
	 * Only dismissible warnings get a DismissibleId built from the key and WORKER_MODULE_ID_KEY.
	 * Params are added in the order given, and with none the message has no params. A warning
	 * replaces any message already stored under the same key.
	 */
	public void addWarningMessage(String key, String text, boolean dismissible, Serializable... params) {
		Message message = Message.createKeyMsg(Response.MessageType.warn, text);
		if (dismissible) {
			message.setDismissibleId(new Message.DismissibleId(key, WORKER_MODULE_ID_KEY));
		}
		for (Serializable param: params) {
			message.addParam(param);
		}
		
		setMessage(key, message);
	}
	
	public void addErrorMessage(String key, String text) {
		setMessage(key, Message.createKeyMsg(Response.MessageType.error, text));
	}
	
	/**
	 * A null message removes the entry for the key instead of storing it.
	 */
	public void setMessage(String key, Message message) {
		if (message == null) {
			removeMessage(key);
		} else {
			messages.put(key, message);
		}
	}
	
	public void removeMessage(String key) {
		messages.remove(key);
	}
	
	@Resource
	public void setCheckers(List<WorkerChecker> checkers) {
		this.checkers = checkers;
	}
	
	@Resource
	public void setConfigurationManager(ConfigurationService configurationManager) {
		this.configurationManager = configurationManager;
	}
	
}
