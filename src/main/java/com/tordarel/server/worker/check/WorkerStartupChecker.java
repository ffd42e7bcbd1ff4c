/*
 * Recomputes the startup failure errors on every worker state change from the statuses of all
 * workers, but only while worker support is enabled.
 */
package com.tordarel.server.worker.check;

import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import javax.annotation.Resource;

/**
 * Checks whether embedded Worker is fully initialized.
 */
public class WorkerStartupChecker extends AbstractWorkerChecker {

	private static final String startupFailedKey = "MSG_WORKER_STARTUP_FAILED";
	private static final String initializationFailedKey = "MSG_WORKER_INITIALIZATION_FAILED";

	private WorkerManager workerManager;

	@Override
	public void onWorkerStateChanged(final WorkerStateChangedEvent workerStateChangedEvent) {
		// Both errors are cleared first. A worker that has left ERROR or FATAL loses its message
		// on the next state change, and nothing is reported while workers are disabled.
		clearMessages(startupFailedKey);
		clearMessages(initializationFailedKey);

		if (workerManager.isWorkerEnabled()) {
			for (final WorkerStatus workerStatus : workerManager.getWorkerStatuses()) {
				if (workerStatus.getState() == WorkerLifeCycleImpl.WorkerState.ERROR) {
					reportError(startupFailedKey);
					// The loop stops at the first worker in ERROR or FATAL, so at most one of the
					// two errors is reported per event.
					break;
				}

				if (workerStatus.getState() == WorkerLifeCycleImpl.WorkerState.FATAL) {
					reportError(initializationFailedKey);
					break;
				}
			}
		}
	}

	// ============= Bean Setters ============

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

}
