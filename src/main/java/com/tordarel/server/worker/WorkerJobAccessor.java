/*
 * Gives worker API implementations the server-side authority proxy of a job, found by run ID in
 * the job registry. Run ID 0 selects the default proxy. Any other ID must belong to a running
 * local job whose runtime context holds a proxy. When the lookup fails, getServerAuthorityProxy
 * throws JobAbortedException if the job is among the finished jobs, and IllegalArgumentException
 * otherwise.
 */
package com.tordarel.server.worker;

import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.worker.commons.api.JobAbortedException;

import javax.annotation.Resource;

import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;

public abstract class WorkerJobAccessor {

	protected JobRegistry localExecutionManager;
	protected WorkerManager workerManager;

	protected TransformationJob getRunningLocalJob(long runId) {
		// An unknown run ID yields null. A running job of another type fails the cast with a
		// ClassCastException.
		return (TransformationJob) localExecutionManager.getRunningLocalJobsUnmodifiable().get(runId);
	}

	protected ServerAuthorityProxy getAuthorityProxy(TransformationJob job) {
		if (job != null) {
			GraphRuntimeContext graphRuntimeContext = job.getGraphRuntimeContext();
			if (graphRuntimeContext != null) {
				// Both casts expect the proxy to be a ServerAuthorityProxy.
				return (ServerAuthorityProxy) graphRuntimeContext.getAuthorityProxy();
			}
		}
		return null;
	}
	
	private ServerAuthorityProxy getAuthorityProxyForJob(long runId) {
		// run ID 0 stands for the default authority proxy
		if (runId == 0L) {
			return (ServerAuthorityProxy) IAuthorityProxy.getDefaultProxy();
		}
		TransformationJob job = getRunningLocalJob(runId);
		return getAuthorityProxy(job);
	}
	
	protected ServerAuthorityProxy getServerAuthorityProxy(long runId) {
		ServerAuthorityProxy serverAuthorityProxy = getAuthorityProxyForJob(runId);
		if (serverAuthorityProxy == null) {
			String errorMessage = String.format("Cannot obtain ServerAuthorityProxy, job #%d is not running", runId);
			// For example, run 42 that has just finished gives JobAbortedException, while a run ID
			// the registry has never seen gives IllegalArgumentException.
			if (localExecutionManager.getDoneJobsUnmodifiable().containsKey(runId)) {
				throw new JobAbortedException(errorMessage);
			} else {
				throw new IllegalArgumentException(errorMessage);
			}
		}
		return serverAuthorityProxy;
	}
	
	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}
	
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
	
}
