package com.tordarel.server.worker.manager;

import org.apache.log4j.Logger;

/**
 * Waits for the worker process to terminate. When it does, the jobs of the process are marked as
 * unknown and {@link #onPrepare()} reacts on the termination.
 */
public class ProcessWatchTask extends BaseWorkerTask {

	private static final Logger log = Logger.getLogger(ProcessWatchTask.class);

	private final WorkerProcess2 process;

	public ProcessWatchTask(final WorkerLifeCycleImpl lifeCycle, final WorkerProcess2 process) {
		super(lifeCycle);
		this.process = process;
	}

	@Override
	protected void run() throws Exception {
		if (process == null) {
			// nothing to watch - the process is gone already
			return;
		}
		// Blocks until the process exits; a cancel interrupts the wait.
		final int exitValue = process.waitFor();
		if (log.isDebugEnabled()) {
			log.debug("====== Worker " + lifeCycle.getName() + " process " + process.getPid() + " exited with value " + exitValue);
		}
	}

	@Override
	protected void onComplete() throws Exception {
		// The termination is reported before super.onComplete(), so the jobs are marked before
		// onPrepare reacts. A null process skips only the report.
		if (process != null) {
			lifeCycle.onProcessTerminated(process.getPid());
		}
		super.onComplete();
	}

	public WorkerProcess2 getProcess() {
		return process;
	}
}
