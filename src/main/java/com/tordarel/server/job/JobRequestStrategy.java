package com.tordarel.server.job;

import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Steps for starting a job; a strategy is chosen by isApplicableForRequest for the given command.
 */
public interface JobRequestStrategy {

	/**
	 * Decides whether this strategy handles the command; the first matching strategy is expected
	 * to serve it.
	 */
	boolean isApplicableForRequest(JobExecutionCommand command);

	/** Check if execution of the specified request is possible.
	 * @param cmd
	 */
	void checkExecutionPossible(User user, JobExecutionCommand cmd) throws Exception;

	/** Create the initial runtime environment object.
	 */
	IRuntimeEnvironment createRuntimeEnvironment(User user, JobExecutionCommand cmd);

	/** Analyze the request and fill all the request data (job file name, run record ID, ...) into the specified environment.
	 */
	IRuntimeEnvironment analyzeRequest(IRuntimeEnvironment requestEnv) throws Exception;

	/** Create the runtime environment object from the specified request environment.
	 */
	IRuntimeEnvironment recreateRuntimeEnvironment(IRuntimeEnvironment requestEnv);

	/** Create run record for the specified environment.
	 */
	void createRunRecord(IRuntimeEnvironment runtimeEnv) throws Exception;

	/**
	 * Prepares job logging, so that a dedicated log file may be created
	 * 
	 * @param runtimeEnv
	 */
	void prepareJobLogger(IRuntimeEnvironment runtimeEnv);

	/** Perform any checks that must happen before adding the job to the execution queue.
	 */
	void preQueueCheck(IRuntimeEnvironment runtimeEnv);

	/** Execute pre init actions for listeners.
	 */
	void preExecuteInitListeners(IRuntimeEnvironment runtimeEnv);

	/** Execute pre execution preparation, before adding to the execution queue.
	 */
	void preExecutePreparation(IRuntimeEnvironment runtimeEnv);

	/** Modify run record to add time when the separate timer will finish this job if it doesn't finish until then.
	 */
	void preExecuteTimers(IRuntimeEnvironment runtimeEnv);
	
	/** Execute the specified job.
	 */
	Response<RunRecord> execute(IRuntimeEnvironment runtimeEnv) throws Exception;

	/** Perform any necessary actions once the job starts to run.
	 */
	void executionStarted(IRuntimeEnvironment runtimeEnv) throws Exception;

	/** Handle the issues that arose during the execution of the specified job.
	 */
	void handleFailure(IRuntimeEnvironment runtimeEnv, Throwable t);
	
	/**
	 * @return <code>true</code> if the execution mode may use a job queue, <code>false</code> otherwise
	 */
	boolean isJobQueueSupported();
	
}
