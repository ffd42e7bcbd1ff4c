package com.tordarel.server.worker.manager;

/**
 * Worker task bound to one worker life cycle. A task that watches for a condition (process end,
 * missing heartbeat, drained jobs) returns from {@link #run()} when the condition occurs; then
 * {@link #onPrepare()} is called, unless the task has been cancelled in the meantime.
 */
public abstract class BaseWorkerTask extends AbstractWorkerTask {

	protected final WorkerLifeCycleImpl lifeCycle;

	/**
	 * Rejecting null here lets subclasses use lifeCycle without checking it.
	 */
	protected BaseWorkerTask(final WorkerLifeCycleImpl lifeCycle) {
		if (lifeCycle == null) {
			throw new NullPointerException("lifeCycle");
		}
		this.lifeCycle = lifeCycle;
	}

	@Override
	protected void onComplete() throws Exception {
		onPrepare();
	}

	/**
	 * Reaction on the watched condition, typically a state transition of the worker. Does nothing
	 * by default.
	 */
	protected void onPrepare() {
	}

	/**
	 * Sleeps for the given time.
	 * 
	 * @throws InterruptedException when the task is cancelled while sleeping
	 */
	protected static void pause(final long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
