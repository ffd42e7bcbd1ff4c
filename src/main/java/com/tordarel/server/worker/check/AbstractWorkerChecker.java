/*
 * Base for worker checkers. Every WorkerChecker callback is a no-op here, so subclasses override
 * only the events they react to. The helpers publish and remove messages on the injected
 * WorkerConfigMonitor, which must be set before any helper is called.
 */
package com.tordarel.server.worker.check;

import com.tordarel.server.events.types.WorkerStateChangedEvent;

import java.io.Serializable;

import javax.annotation.Resource;

/**
 * Base class for checkers working with embedded worker.
 */
public class AbstractWorkerChecker implements WorkerChecker {
	protected WorkerConfigMonitor checkerManager;

	@Override
	public void validateOnStartup() {
		// do nothing
	}

	@Override
	public void onShutdown() {
		// do nothing
	}

	@Override
	public void onConfigChanged() {
		// do nothing
	}

	@Override
	public void onWorkerStateChanged(final WorkerStateChangedEvent workerStateChangedEvent) {
		// do nothing
	}

	protected void reportMessage(final String msgKey, final boolean setDismissibleId, Serializable... params) {
		// The key serves both as the message id and as the message text key.
		checkerManager.addWarningMessage(msgKey, msgKey, setDismissibleId, params);
	}

	protected void reportError(String msgKey) {
		checkerManager.addErrorMessage(msgKey, msgKey);
	}

	protected void clearMessages(String... msgKeys) {
		for (final String key : msgKeys) {
			checkerManager.removeMessage(key);
		}
	}

	@Resource
	public void setManager(WorkerConfigMonitor checkerManager) {
		this.checkerManager = checkerManager;
	}

}
