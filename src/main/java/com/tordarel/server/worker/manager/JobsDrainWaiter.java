package com.tordarel.server.worker.manager;

/**
 * Waits until no job runs in the current worker process any more (or there is no process at
 * all), then {@link #onPrepare()} reacts, e.g. by restarting the worker.
 */
public class JobsDrainWaiter extends BaseWorkerTask {

	public JobsDrainWaiter(final WorkerLifeCycleImpl lifeCycle) {
		super(lifeCycle);
	}

	@Override
	protected void run() throws Exception {
		// getRunningJobCount is -1 without a process and 0 when the process is idle
		while (lifeCycle.getRunningJobCount() > 0) {
			// A cancel interrupts this sleep and ends run with InterruptedException.
			pause(lifeCycle.getOneSecondMillis());
		}
	}
}
