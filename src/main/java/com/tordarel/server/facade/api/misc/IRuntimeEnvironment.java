package com.tordarel.server.facade.api.misc;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;

import java.util.concurrent.Future;

import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;

/**
 * Runtime environment of one job execution (graph, jobflow, wrangler job or a delegate of a job run
 * on another node): the command that started it, its run record, user and sandbox, and the marks the
 * life-cycle strategies put on it.
 */
public interface IRuntimeEnvironment {

	/**
	 * Mark of a state the execution went through; see the life-cycle strategies' marks.
	 */
	public static interface IMark {
	}

	TransformationGraph getGraph();

	GraphRuntimeContext getGraphRuntimeContext();

	GraphRuntimeContext getRuntimeContext();

	/**
	 * Future holding the Result of the execution once it ends.
	 */
	Future<Result> getFutureResult();

	String getMBeanName();

	String getDebugMBeanName();

	GraphExecutionCommand getGraphExecutionCommand();

	JobExecutionCommand getJobExecutionCommand();

	void setJobExecutionCommand(JobExecutionCommand jobExecutionCommand);

	Integer getAllFinishedPhaseNum();

	JobInfo getJobInfo();

	RunRecord getRunRecord();

	void setRunRecord(RunRecord runRecord);

	/**
	 * @return the run record as it was when the execution started
	 */
	RunRecord getRunRecordStartTime();

	void setRunRecordStartTime(RunRecord runRecord);

	Sandbox getSandbox();

	User getUser();

	void setUser(User user);

	RunRecord.ExecutionType getExecutionType();

	JobType getJobType();

	/**
	 * @return the object to synchronize on (wait/notify) while waiting for a status change of the job
	 */
	Object getMonitorJobStatus();

	/**
	 * Marks accumulate: nothing in this interface removes one.
	 */
	void addRuntimeEnvMark(IMark runtimeEnvMark);

	/**
	 * True when the mark was added through addRuntimeEnvMark.
	 */
	boolean isRuntimeEnvMark(IMark runtimeEnvMark);

	/**
	 * Releases what only the start of the execution needed.
	 */
	void afterStartupCleanup();
}
