/*
 * Forwards both task-finished and task-failed callbacks to the injected HealthMonitor's
 * notifyLocalRecord, so the monitor hears about every completed task whatever its outcome. The
 * constructor is private, so outside code can create instances only through reflection. Messages
 * are logged under the HealthMonitor logger name.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.archivator.TaskCompletionListener;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthMonitorTaskListener extends TaskCompletionListener {
	
	private static final Logger LOG = LogManager.getLogger(HealthMonitor.class);
	
	private HealthMonitor healthMonitor;
	
	private HealthMonitorTaskListener() {
	}
	
	@Override
	public void onTaskFinished() {
		LOG.debug("Notifying health monitor on a finished task");
		healthMonitor.notifyLocalRecord();
	}
	
	@Override
	public void onTaskFailed() {
		LOG.debug("Notifying health monitor on a failed task");
		healthMonitor.notifyLocalRecord();
	}
	
	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}
	
}
