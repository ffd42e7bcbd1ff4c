/*
 * Holds the graph string and an optional job type for one propagation run. The one-argument
 * constructor leaves jobType null, and the tasks then keep the context's own job type.
 */
package com.tordarel.server.execution;

import org.jetel.graph.JobType;

public class PropagationRequest {
	private String graphPath;
	private JobType jobType;

	public PropagationRequest(String graphPath) {
		this.graphPath = graphPath;
	}

	public PropagationRequest(String graphPath, JobType jobType) {
		this(graphPath);
		this.jobType = jobType;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public JobType getJobType() {
		return jobType;
	}
}
