/*
 * Read-only view of what identifies a job execution: sandbox, job file, loaded graph, execution
 * commands, run record and the running job. Implementations in ExecutionContexts return null for
 * whichever of these they lack.
 */
package com.tordarel.server.authority;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;

import org.jetel.graph.TransformationGraph;

public interface ExecutionContext {

	public Sandbox getSandbox();
	
	public String getJobFile();
	
	public TransformationGraph getGraph();
	
	public JobExecutionCommand getJobExecutionCommand();
	
	public GraphExecutionCommand getGraphExecutionCommand();
	
	public RunRecord getRunRecord();
	
	public TransformationJob getEventGraphRun();
	
}
