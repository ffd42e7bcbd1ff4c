/*
 * Passes a job execution failure to the job's request strategy, either on the calling thread or as
 * a named task on a thread pool, and then always throws to the caller. The thrown exception is an
 * ExecutionFailureException carrying the run id when the run record has a positive id, otherwise
 * the original cause if it is an Exception, otherwise the cause wrapped in a
 * CloverServerException.
 */
package com.tordarel.server.job;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.commons.concurrent.NamedRunTask;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ExecutionFailureException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;

public class ExecutionFailureHandler {

	private static final Logger logger = Logger.getLogger(ExecutionFailureHandler.class);
	
	/**
	 * Injected through setThreadPool and needed only by the async variant.
	 */
	private TaskExecutor threadPool;
	
	public void handleExecutionFailure(final IRuntimeEnvironment runtimeEnv, final JobRequestStrategy strategy, final Throwable cause) throws Exception {
		// If the strategy throws, its exception reaches the caller instead and the rethrow is
		// skipped.
		strategy.handleFailure(runtimeEnv, cause);
		rethrowExecutionFailure(runtimeEnv, cause);
	}
	
	public void handleExecutionFailureAsync(final IRuntimeEnvironment runtimeEnv, final JobRequestStrategy strategy, final Throwable cause) throws Exception {
		// Stays 0 without an environment or run record, so the task is then named
		// "FailureHandler_0".
		long runId = 0;
		if (runtimeEnv != null && runtimeEnv.getRunRecord() != null) {
			runId = runtimeEnv.getRunRecord().getId();
		}
		String name = "FailureHandler_" + runId;
		NamedRunTask task = new NamedRunTask(name, runId, () -> {
			try {
				strategy.handleFailure(runtimeEnv, cause);
			} catch (Exception e) {
				// Exceptions caused by the original failure are not logged here, because the
				// caller already receives that failure through the rethrow.
				if (!ExceptionUtils.isCausedBy(e, cause)) {
					logger.error("An error occurred during execution failure processing", e);
				}
			}
		});
		// Submitted before the rethrow, so the caller gets the exception at once while the
		// strategy handles the failure in the background.
		threadPool.execute(task);
		rethrowExecutionFailure(runtimeEnv, cause);
	}
	
	private void rethrowExecutionFailure(final IRuntimeEnvironment runtimeEnv, final Throwable cause) throws Exception {
		if (runtimeEnv != null && runtimeEnv.getRunRecord() != null && runtimeEnv.getRunRecord().getId() > 0) {
			throw new ExecutionFailureException("Job execution failed", cause, runtimeEnv.getRunRecord().getId());
		}
		if(cause instanceof Exception) {
			throw (Exception)cause;
		}
		throw new CloverServerException(cause);
	}

	@Resource(name="threadPool")
	public void setThreadPool(TaskExecutor threadPool) {
		this.threadPool = threadPool;
	}
	
}
