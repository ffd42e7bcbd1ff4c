package com.tordarel.server.job;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.commons.concurrent.RunIdAwareCallable;
import com.tordarel.server.execution.ConcurrentExecutionLimiter;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import javax.annotation.Resource;

/**
 * Base for job starters that hand the actual start to the thread pool, so execute() returns right
 * after submission and the blocking start sequence runs in a StartTask.
 */
public abstract class AbstractJobStarter extends AbstractJobExecutionStarter {
	
	/**
	 * Start task which runs the start sequence and handles aborts and errors.
	 */
	private class StartTask implements Callable<Response<RunRecord>> {
		private final AbstractParentRuntimeEnvironment environment;
		/**
		 * Counted down exactly once in the finally block, so waiters are released whether the
		 * start succeeded, failed or was aborted.
		 */
		private final CountDownLatch completionLatch = new CountDownLatch(1);
		
		public StartTask(AbstractParentRuntimeEnvironment environment) {
			this.environment = environment;
		}

		@Override
		public Response<RunRecord> call() throws Exception {
			// Stays null, so a failed or aborted start completes the future with a null response.
			Response<RunRecord> response = null;
			try {
				return runStartSequence(environment);
			} catch (Throwable t) {
				// Thread death is handled first, before any failure handling is attempted.
				ExceptionUtils.handleThreadDeath(t);
				// An abort shows up here as an exception from checkNotAborted, so it is only
				// logged, not reported as an execution failure.
				if (environment.isAbortRequestFlag()) {
					LOG.info("Job start has been interrupted");
				} else {
					try {
						executionFailureHandler.handleExecutionFailureAsync(environment, AbstractJobStarter.this,
						        t);
					} catch (Exception eh) {
						// Skips logging when the handler merely rethrew or wrapped the original
						// failure, to avoid reporting the same error twice.
						if (!ExceptionUtils.isCausedBy(eh, t)) {
							LOG.error("An error occurred while processing execution failure", eh);
						}
					}
				}
				// release the graph slot
				concurrentExecutionGraphManager.releaseSlot(environment);
				return response;
			} finally {
				try {
					// Runs on success, failure and abort alike; the latch is counted down in an
					// inner finally so a failure here cannot leave waiters blocked.
					localExecutionManager.removeStartingJob(environment.getRunRecord().getId());
				} finally {
					completionLatch.countDown();
				}
			}
		}
		
		public CountDownLatch getCompletionLatch() {
			return completionLatch;
		}
	}
	
	private ExecutionFailureHandler executionFailureHandler;
	
	protected ConcurrentExecutionLimiter concurrentExecutionGraphManager;	

	@Override
	public void preQueueCheck(IRuntimeEnvironment environment) {

		// The job is registered as running before the suspension and permission checks, which may
		// throw.
		localExecutionManager.addRunningJob(environment);

		JobExecutionCommand jobExecutionCommand = environment.getJobExecutionCommand();

		// subjobs skip the suspension check
		if (jobExecutionCommand.getParentRunId() == null) {
			suspensionManager.checkExecution(jobExecutionCommand.isAllowSuspendedNode(),
					jobExecutionCommand.getSandboxCode(), jobExecutionCommand.getJobFile(), environment.getUser());
		}
		// Applies to subjobs too, unlike the suspension check above.
		security.checkPermission(SandboxPermission.PermissionType.execute, environment.getUser(), environment.getSandbox());
	}

	@Override
	public Response<RunRecord> execute(IRuntimeEnvironment runtimeEnv) {
		if (!(runtimeEnv instanceof AbstractParentRuntimeEnvironment)) {
			throw new IllegalArgumentException(
					String.format("Env %s is not an instance of %s", runtimeEnv, AbstractParentRuntimeEnvironment.class));
		}
		AbstractParentRuntimeEnvironment env = (AbstractParentRuntimeEnvironment) runtimeEnv;

		long runId = runtimeEnv.getRunRecord().getId();

		StartTask startTask = new StartTask(env);
		// The latch is attached before submission, so it is already present when the task can
		// first run.
		env.setExecutionStartTaskCompletionLatch(startTask.getCompletionLatch());
		// submit the start task to the executor
		Future<Response<RunRecord>> future = threadPool
		        .submit(new RunIdAwareCallable("JobStarter_" + runId, runId, startTask));
		env.setExecutionStartTaskFuture(future);

		// Returned before the start sequence finishes; it only reports that the job was submitted,
		// with its run id and start time.
		Response<RunRecord> response = new Response<RunRecord>(env.getRunRecord());

		response.addMessage(Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_EXECUTED").addParam(runId)
		        .addParam(runtimeEnv.getRunRecord().getStartTime()));

		return response;
	}


	@Override
	public boolean isJobQueueSupported() {
		return true;
	}

	/**
	 * Starts the job. This method is executed from {@link StartTask}, do not
	 * call directly. This call is blocking. It handles only actual start of the
	 * job, not the queueing.
	 * 
	 * @param n
	 *            runtime environment of the job
	 * @return response with info about the running job in response bean
	 * @throws Exception
	 */
	private Response<RunRecord> runStartSequence(AbstractParentRuntimeEnvironment n) throws Exception {
		AbstractParentRuntimeEnvironment env = n;

		Response<RunRecord> response = null;

		// An abort or thread interrupt is checked between every stage, so a cancelled start stops
		// at the next stage boundary by throwing InterruptedException.
		checkNotAborted(env);

		preExecuteCheck(env);

		checkNotAborted(env);

		preExecutePrepareJobDefinition(env);

		checkNotAborted(env);

		preExecuteModifyJobDefinition(env);

		checkNotAborted(env);

		// executed only once per environment, guarded by a mark
		if (!env.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.INIT_TIMERS)) {
			// The mark is added only after preExecuteTimers returns, so if it throws, a later
			// start sequence on the same environment runs it again.
			preExecuteTimers(env);
			env.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.INIT_TIMERS);
		}

		checkNotAborted(env);

		response = executeGraph(env);

		checkNotAborted(env);

		// executed only once per environment, guarded by a mark
		if (!env.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.EXECUTION_STARTED)) {
			executionStarted(env);
			env.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.EXECUTION_STARTED);
		}

		checkNotAborted(env);

		// Implementations may return null or an empty response; both are completed here from the
		// environment.
		if (response == null) {
			response = new Response<RunRecord>();
		}
		if (response.getBean() == null) {
			response.setBean(env.getRunRecordStartTime());
		}

		return response;
	}

	/**
	 * Checks whether everything is in place so that the pre-execution stage of
	 * execution can begin. Throws an exception if execution cannot continue.
	 */
	protected abstract void preExecuteCheck(IRuntimeEnvironment runtimeEnv) throws Exception;

	protected abstract void preExecutePrepareJobDefinition(IRuntimeEnvironment runtimeEnv) throws Exception;

	/**
	 * Method for applying any kind of pre-execution modifications of the
	 * transformation graphs.
	 */
	protected abstract void preExecuteModifyJobDefinition(IRuntimeEnvironment runtimeEnv) throws Exception;

	/**
	 * Executes graph. No pre or post-stages.
	 * 
	 * You should return (possibly set) response with run record inside. If you
	 * return null, the run record will be obtained from environment.
	 */
	protected abstract Response<RunRecord> executeGraph(IRuntimeEnvironment env) throws Exception;

	protected void checkNotAborted(AbstractParentRuntimeEnvironment env) throws InterruptedException {
		// Thread.interrupted() clears the interrupt flag, so the interruption survives only as the
		// thrown exception.
		if (env.isAbortRequestFlag() || Thread.interrupted()) {
			throw new InterruptedException("Job execution has been interrupted");
		}
	}
	
	@Resource
	public void setExecutionFailureHandler(ExecutionFailureHandler executionFailureHandler) {
		this.executionFailureHandler = executionFailureHandler;
	}

	@Resource
	public void setConcurrentExecutionGraphManager(ConcurrentExecutionLimiter concurrentExecutionGraphManager) {
		this.concurrentExecutionGraphManager = concurrentExecutionGraphManager;
	}	
}
