/*
 * Raises a restart warning without a dismissible id on every configuration change. The warning is
 * cleared as soon as the worker enters the STARTING state.
 */
package com.tordarel.server.worker.check;

import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

/**
 * Checks settings that require embedded Worker to be restarted to take effect.
 */
public class RestartRequiredChecker extends AbstractWorkerChecker {

	private static final String restartRequiredKey = "MSG_WORKER_RESTART_REQUIRED_TO_TAKE_EFFECT";

	@Override
	public void onConfigChanged() {
		reportMessage(restartRequiredKey, false);

	}

	@Override
	public void onWorkerStateChanged(final WorkerStateChangedEvent workerStateChangedEvent) {
		if (workerStateChangedEvent.getNewState() == WorkerLifeCycleImpl.WorkerState.STARTING) {
			clearMessages(restartRequiredKey);
		}
	}

}
