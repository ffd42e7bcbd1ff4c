package com.tordarel.server.worker.manager;

import java.util.concurrent.Callable;

/**
 * Background task of a worker life cycle, submitted to the worker executor. Its future is tracked
 * by the life cycle and cancelled (interrupted) when the worker changes state.
 */
public interface ScheduledWorkerTask extends Callable<Object> {

	/**
	 * Runs the task body and its completion step.
	 * 
	 * @throws InterruptedException when the task has been cancelled
	 */
	Object runTask() throws Exception;

}
