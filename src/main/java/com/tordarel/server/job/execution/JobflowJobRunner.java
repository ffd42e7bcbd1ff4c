/*
 * Narrows the graph runner to jobflow jobs: a request applies only when it is a
 * GraphExecutionCommand whose job type is jobflow, and all analysis and execution are inherited.
 */
package com.tordarel.server.job.execution;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;

@SuppressWarnings("deprecation")
public class JobflowJobRunner extends GraphJobRunner {

	@Override
	public boolean isApplicableForRequest(JobExecutionCommand command) {
		if (!(command instanceof GraphExecutionCommand)) {
			return false;
		}
		
		if(command.getJobType().isJobflow()) {
			return true; // ok
		}
		
		return false; // not compatible with this job 		
	}

}
