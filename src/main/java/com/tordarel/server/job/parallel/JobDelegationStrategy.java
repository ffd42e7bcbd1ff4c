/*
 * Forwards a job execution request to another cluster node instead of running it here.
 * isApplicableForRequest accepts only commands whose required or suggested node differs from this
 * node and that carry no execution visitor, and createRuntimeEnvironment wraps the command, user
 * and sandbox in a NodeDelegate. execute calls the remote node through clusterProxy. When only a
 * suggested node was given and it cannot be reached, execute picks another node with
 * chooseExecutionNode, or runs the original environment's second phase locally if that choice is
 * this node. Run record creation and job logger setup are skipped here, executionStarted releases
 * and deletes the local log, and handleFailure marks the run record as failed.
 */
package com.tordarel.server.job.parallel;

import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.NodeSuspendedException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobExecutionStarter;
import com.tordarel.server.job.AbstractLifeCycleStrategy;
import com.tordarel.server.job.AbstractRuntimeEnvironment;
import com.tordarel.server.job.RuntimeEnvironmentCore;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.springframework.remoting.RemoteConnectFailureException;

/**
 * A life cycle that is responsible for delegation of job execution to another server node.
 */

public class JobDelegationStrategy extends AbstractJobExecutionStarter {
	
    static final Logger logger = Logger.getLogger(JobDelegationStrategy.class);
    
	@Override
	public boolean isApplicableForRequest(JobExecutionCommand jobExecutionCommand) {
		String ourNodeId = clusterInfoGatherer.getNodeId();
		
		// Commands with an UNKNOWN execution type are never delegated.
		if (jobExecutionCommand.getExecutionType() == RunRecord.ExecutionType.UNKNOWN) {
			return false;
		}
		
		//delegate only when node is explicitly specified
		if ((jobExecutionCommand.getNodeIdRequired() == null || ourNodeId.equals(jobExecutionCommand.getNodeIdRequired()))
				&& (jobExecutionCommand.getNodeIdSuggested() == null || ourNodeId.equals(jobExecutionCommand.getNodeIdSuggested()))) {
			// Returns false when the required and suggested nodes are each absent or equal to this
			// node; for example, required null and suggested equal to this node means the job
			// stays local, so delegation needs at least one of them to name another node.
			return false;
		}
		
		//with node delegation visitor cannot be used - visitors cannot be serialized
		if (jobExecutionCommand.getExecutionVisitor() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot delegate command with a visitor specified (" + jobExecutionCommand.getExecutionVisitor() + "). Node specified: " + jobExecutionCommand.getNodeIdRequired());
			}
			return false;
		}
		
		return true;
	}
	
	@Override
	public void checkExecutionPossible(User user, JobExecutionCommand jobExecutionCommand) throws Exception {
		super.checkExecutionPossible(user, jobExecutionCommand);
		
		String nodeId = jobExecutionCommand.getNodeIdRequired();
		// Only a required node is checked for suspension, and isAllowSuspendedNode lets the
		// command through even then.
		if (nodeId != null && clusterInfoGatherer.isSuspendedNode(nodeId) && !jobExecutionCommand.isAllowSuspendedNode()) {
			throw new NodeSuspendedException("Cluster node '" + nodeId + "' is suspended", nodeId);
		}
	}

	@Override
	public NodeDelegate createRuntimeEnvironment(User user, JobExecutionCommand jobExecutionCommand) {
    	Sandbox sandbox = sandboxManager.getCachedSandboxByCode(jobExecutionCommand.getSandboxCode());
		// The delegate gets a fresh core and no original environment here, unlike in
		// recreateRuntimeEnvironment.
		NodeDelegate nodeDelegate = new NodeDelegate(new RuntimeEnvironmentCore());
		nodeDelegate.setJobExecutionCommand(jobExecutionCommand);
		nodeDelegate.setUser(user);
		nodeDelegate.setSandbox(sandbox);
		
		return nodeDelegate;
	}
	
	@Override
	public IRuntimeEnvironment analyzeRequest(IRuntimeEnvironment runtimeEnvironment) throws Exception {
		return runtimeEnvironment;
	}
	
	@Override
	public IRuntimeEnvironment recreateRuntimeEnvironment(IRuntimeEnvironment runtimeEnvironment) {
    	// The delegate shares the replaced environment's core and keeps a reference to it, so
    	// delegateExecution can hand it to executeJobAsync2ndPhase; NodeDelegate.isRuntimeEnvMark
    	// also falls back to that environment's marks.
    	NodeDelegate nodeDelegate = new NodeDelegate(((AbstractRuntimeEnvironment) runtimeEnvironment).getCore());
    	nodeDelegate.setOriginalRuntimeEnvironment(runtimeEnvironment);
    	
    	if (runtimeEnvironment.getRunRecord() != null) {
    		// The existing run record is written to the database only when it is present and the
    		// command asks for a persistent run record.
    		if (runtimeEnvironment.getJobExecutionCommand().isPersistentRunRecord()) {
    			runRecordHelper.updateDbRunRecord(runtimeEnvironment.getRunRecord());
    		}
    	}
    	
    	return nodeDelegate;
	}

	@Override
	public void createRunRecord(IRuntimeEnvironment runtimeEnvironment) throws Exception {
		//run record is created for the new job on remote server -- it is not needed here
		//runRecord will be set by delegateExecution()
	}
	
	@Override
	public void prepareJobLogger(IRuntimeEnvironment runtimeEnvironment) {
		//job logger preparation can be skipped -- it is done on the executing server
	}
	
	@Override
	public Response<RunRecord> execute(IRuntimeEnvironment runtimeEnvironment) throws Exception {
		
		Response<RunRecord> response = null;
		
		// The marks make timer setup and executionStarted run once per environment; because
		// NodeDelegate also consults the original environment's marks, a mark already set there
		// skips the step here too.
		if (!runtimeEnvironment.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.INIT_TIMERS)) {
	    	preExecuteTimers(runtimeEnvironment);
	    	runtimeEnvironment.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.INIT_TIMERS);
		}
		
	    // Returns either the remote run record or, on local fallback, the response of the local
	    // second phase.
	    response =  delegateExecution(runtimeEnvironment);
	    
	    if (!runtimeEnvironment.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.EXECUTION_STARTED)) {
	    	executionStarted(runtimeEnvironment);
	    	runtimeEnvironment.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.EXECUTION_STARTED);
	    }
	    
	    // When delegation produced no response or no bean, the caller still gets a response, whose
	    // bean falls back to the start-time copy of the run record.
	    if (response == null) {
	    	response = new Response<RunRecord>();
	    }
	    if (response.getBean() == null) {
	    	//remember the start time for later use - run record is not meaningful at this point
			response.setBean(runtimeEnvironment.getRunRecordStartTime());
	    }
	    
	    return response;
	}

	/**
	 * Makes one attempt on the required node, or else on the suggested node; only in the suggested
	 * case does a connection failure or NodeUnavailableException lead to a second node choice and
	 * one more attempt.
	 */
	private Response<RunRecord> delegateExecution(IRuntimeEnvironment runtimeEnvironment) throws Exception {
		RunRecord rr = null;
		boolean tryToDelegateAgain = false;
		boolean delegationFailed = false;
		
		NodeDelegate delegate = (NodeDelegate)runtimeEnvironment;
		
		JobExecutionCommand jobExecutionCommand = delegate.getJobExecutionCommand();

		//run ID: set run Id to be the same as the delegating node
		if (delegate.getRunRecord() != null && delegate.getRunRecord().isPersistent()) {
			// The remote job reuses this node's run ID only when the local run record is
			// persistent.
			jobExecutionCommand.setRunId(delegate.getRunRecord().getId());
		}

		//try to delegate execution to the suggested node 
		String lastNodeId = jobExecutionCommand.getNodeIdRequired();
		// A required node is tried alone; with only a suggested node, tryToDelegateAgain allows a
		// fallback if the first attempt fails.
		if (lastNodeId == null) {
			lastNodeId = jobExecutionCommand.getNodeIdSuggested();
			tryToDelegateAgain = true;
		}

		Exception exceptionOnDelegate = null;
		
		try {
			rr = clusterProxy.executeJob(lastNodeId, jobExecutionCommand);
			delegate.setRunRecord(rr);
			//in case of first execution attempt failing
		} catch (RemoteConnectFailureException e) {
			if (!tryToDelegateAgain) {
				// With a required node, the connection failure goes straight to the caller.
				throw e;
			}
			exceptionOnDelegate = e;
			delegationFailed = true;
			logger.info("Cannot delegate jobExecution to the " + lastNodeId + " " + jobExecutionCommand + " " + e.getClass() + " " + e.getMessage());
		} catch (NodeUnavailableException e) {
			if (!tryToDelegateAgain) {
				throw e;
			}
			exceptionOnDelegate = e;
			delegationFailed = true;
			logger.info("Cannot delegate jobExecution to the " + lastNodeId + " " + jobExecutionCommand + " " + e.getClass() + " " + e.getMessage());
		}

		Response<RunRecord> response = new Response<RunRecord>();
		if (delegationFailed) {
			//execute graph remotely
			
			//node selection
			String nodes;

			//reusing already suggested node
			String nodeIdSuggested = jobExecutionCommand.getNodeIdSuggested();
			try {
				// The previously suggested node is passed to the choice, and the result replaces
				// the suggestion in the command, so the second executeJob targets the new node.
				nodes = chooseExecutionNode(jobExecutionCommand, nodeIdSuggested);
				if (logger.isDebugEnabled()) {
					logger.debug("Node selected: " + nodes);
				}
				jobExecutionCommand.setNodeIdSuggested(nodes);
			} catch (ClusterException e) {
				logger.info("Cannot get secondary nodeId for job execution; " + e.getMessage());
				// If no node can be chosen, the original delegation failure is rethrown rather
				// than the ClusterException.
				throw exceptionOnDelegate;
			}

			// When the chosen node is this one, the job runs locally through the original
			// environment, and the delegate's run record stays unset.
			if (nodes.equals(clusterInfoGatherer.getNodeId())) {
				//execute locally
				IRuntimeEnvironment realRuntimeEnvironment = delegate.getOriginalRuntimeEnvironment();
				//interleave the second phase of execution after the first phase
				return jobExecutor.executeJobAsync2ndPhase(realRuntimeEnvironment); 
			}

			//run graph on the selected cluster node
			rr = clusterProxy.executeJob(nodes, jobExecutionCommand);
			delegate.setRunRecord(rr);
		}
		
		// Only when a run record came back is the start time recorded and the delegate registered
		// as running locally; otherwise an empty response is returned.
		if (rr != null) {
			delegate.setRunRecordStartTime(rr);
			
			localExecutionManager.addRunningJob(delegate);
		
			response.setBean(rr);
		
		    if (Response.ResponseType.ok == response.getType()) {
		    	// The message carries the remote run's ID and its start time.
		    	Message message = Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_EXECUTED").addParam(delegate.getRunRecord().getId()).addParam(delegate.getRunRecordStartTime().getStartTime());
		    	response.addMessage(message);
		    }
		}
	
		return response;
	}
	
	/**
	 * Also releases the job logger and deletes the obsolete local log file.
	 */
	@Override
	public void executionStarted(IRuntimeEnvironment runtimeEnvironment) {
		super.executionStarted(runtimeEnvironment);
		
    	NodeDelegate delegate = (NodeDelegate) runtimeEnvironment;
    	
    	// Without a run record, as after local fallback, there is nothing to release or delete;
    	// the log file is removed because logging happens on the executing server, and a failed
    	// deletion is only logged.
    	if (delegate.getRunRecord() != null) {
			//close log file handle
    		executionHelper.releaseJobLogger(delegate.getLogAppender(), delegate.getRunRecord().getId());

    		//delete redundant log file to save disk space
    		Path logFilePath = runRecordHelper.getReadableLogFile(delegate.getRunRecord());
    		if (logFilePath != null) {
				try {
					Files.delete(logFilePath);
				} catch (IOException e) {
					logger.error("Could not delete obsolete log file: " + logFilePath, e);
				}
    		}
    	}
	}

    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST")
    @Override
	public void handleFailure(IRuntimeEnvironment runtimeEnvironment, Throwable ex) {
		//failure updates
		RunRecord rro = runtimeEnvironment.getRunRecord();
		try {
			if (rro != null) {
				// The ERROR status, stop time and message go onto a copy, which reaches the
				// environment only through the database update for persistent run records.
				RunRecord rr = rro.createCopy();
				rr.setStatus(Result.ERROR);
				rr.setStopTime(DateUtils.getCurrentTime());
				rr.setErrMessage(ex.getMessage());

				if (runtimeEnvironment.getJobExecutionCommand().isPersistentRunRecord()) {
					//update runRecord in database
					try {
						rro = runRecordHelper.updateDbRunRecord(rr);
						runtimeEnvironment.setRunRecord(rro);
					} catch (Exception e) {
						logger.error("Failed to update run record: " + e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			logger.error("An error occurred during run record update", e);
		}
    	// Environment release runs whatever the outcome of the run record update, and its errors
    	// are only logged, so the later steps still run.
    	try {
			//release execution environment
			executionManager.releaseEnvironment(runtimeEnvironment);
		} catch (Exception e) {
			logger.error("An error occurred during execution environemnt release", e);
		}
        // License and suspended-node failures are logged without a stack trace.
        if ((ex instanceof CloverLicenseException) || (ex instanceof NodeSuspendedException)) {
        	logger.error("Job execution failed: " + ex.getMessage());
        } else {
        	logger.error("Job execution failed: " + ex.getMessage(), ex);
        }
		if (rro != null) {
			// rro is the updated record when the database update succeeded, otherwise the
			// original; the cast to NodeDelegate is why the cast warning is suppressed.
			executionHelper.releaseJobLogger(((NodeDelegate) runtimeEnvironment).getLogAppender(), rro.getId());
		}
	}
	
	@Override
	public boolean isJobQueueSupported() {
		// Delegated jobs bypass the job queue.
		return false;
	}

}
