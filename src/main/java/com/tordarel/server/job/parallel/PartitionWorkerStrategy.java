/*
 * Runs parallel graph partitions on the worker node a command names. It accepts a command only
 * when its execution type is PARTITION_WORKER and this node's ID matches either the required or
 * the suggested node ID. analyzeRequest passes the environment through unchanged. Before
 * execution, the superclass adjustments run first. Then, for non-worker executions, the job's
 * graph is replaced by the result of applying the command's worker plan to it.
 */
package com.tordarel.server.job.parallel;

import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.execution.GraphJobRunner;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.cluster.WorkerPlanUtils;

import org.jetel.graph.TransformationGraph;

/**
 * Strategy of execution of parallel graph partitions in worker role.
 */
public class PartitionWorkerStrategy extends GraphJobRunner {

	@Override
	public boolean isApplicableForRequest(JobExecutionCommand jobExecutionCommand) {
		if (RunRecord.ExecutionType.PARTITION_WORKER == jobExecutionCommand.getExecutionType()) {
			final String myNodeId = clusterInfoGatherer.getNodeId();
			if (myNodeId.equals(jobExecutionCommand.getNodeIdRequired()) || myNodeId.equals(jobExecutionCommand.getNodeIdSuggested())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IRuntimeEnvironment analyzeRequest(IRuntimeEnvironment transformationJob) throws Exception {
		return transformationJob;
	}

	@Override
	public void preExecuteModifyJobDefinition(IRuntimeEnvironment runtimeEnvironment) throws Exception {
		super.preExecuteModifyJobDefinition(runtimeEnvironment);
		
		if (!isWorkerExecution(runtimeEnvironment)) {
			// The cast requires the environment to be a TransformationJob here.
			TransformationJob job = (TransformationJob)runtimeEnvironment;
			
			GraphExecutionCommand graphExecutionCommand = job.getGraphExecutionCommand();

			TransformationGraph graph = job.getGraph();
			// A job with no graph is left unchanged, so there is no plan to apply.
			if (graph != null) {
				job.setGraph(WorkerPlanUtils.applyWorkerPlan(graph, graphExecutionCommand.getWorkerPlan()));
			}
		}
	}

	
}
