package com.tordarel.server.worker.commons.api;

import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;

import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.metadata.DetectedMetadata;

/**
 * Worker methods that is not related to its role, e.g. to worker/submitter/worker manager, but
 * is common for all API implementation.
 *
 */
public interface BaseWorkerApi {

	/**
	 * Returns information about worker capabilities
	 */
	public Heartbeat state();
	
	/**
	 * Returns a list of all plugins registered in worker configuration.
	 */
	public List<String> getPlugins();

	/**
	 * This method is called remotely from the master to trigger the actual worker to execute a prepared sub-graph.
	 * 
	 * @param executionCommand
	 */
	public void execute(ExecutionCommand executionCommand);

	/**
	 * Returns output of a data generating sub-graph finished on a worker recently. Each sub-graph finished on a worker
	 * has a finished phase number. The number is part of result's identifier together with
	 * its runId as debug operations are triggered from client.
	 * 
	 * @param runId
	 * @param finishedPhase
	 * @param finishedPort
	 */
	public DataView getMiniGraphSemiResult(long runId, int finishedPhase, long finishedPort);

	/**
	 * Returns JNDI node list
	 * 
	 * @param nodeType
	 */
	public List<JndiNode> fetchJndiObjectsList(JndiNode.NodeType nodeType);

	/**
	 * Returns JNDI tree from root
	 * 
	 * @param path
	 * @param childrenOnly
	 */
	public Response<JndiNode> fetchJndiTree(String path, boolean childrenOnly);
	
	/**
	 * Starts check configuration of graph or metadata with graph runtime context (asynchronously)
	 * 
	 * @param callbackId
	 * @param graphSourceName
	 * @param graphSource
	 * @param graphName
	 * @param runtimeContext
	 */
	public void startCheckConfigOperation(long callbackId, String graphSourceName, String graphSource, String graphName,
			GraphRuntimeContext runtimeContext);
	
	/**
	 * Returns the result of check configuration operation (asynchronously)
	 * 
	 * @param callbackId
	 * @param timeout
	 */
	public Response<AsyncOperationResult<ConfigurationStatus>> getCheckConfigOperationResult(long callbackId, Long timeout);

	/**
	 * Returns result of configuration check.
	 * @deprecated use {@link #getCheckConfigOperationResult(long, Long)} instead 
	 * 
	 * @param graphSourceName
	 * @param graphSource
	 * @param graphName
	 * @param runtimeContext
	 */
	@Deprecated
	public Response<ConfigurationStatus> getCheckConfigResult(String graphSourceName, String graphSource,
			String graphName, GraphRuntimeContext runtimeContext);

	/**
	 * Aborts running check config operation for given callbackId 
	 * @param callbackId
	 */
	public Response<Object> abortCheckConfigOperation(long callbackId);
	
	/**
	 * Starts metadata propagation (asynchronously) on graph with graph runtime context
	 * 
	 * @param callbackId
	 * @param graphSourceName
	 * @param graphSource
	 * @param graphName
	 * @param runtimeContext
	 */
	public void startPropagateMetadataOperation(long callbackId, String graphSourceName, String graphSource,
			String graphName, GraphRuntimeContext runtimeContext);

	/**
	 * Returns results of metadata propagation (asynchronously)
	 * @param callbackId
	 * @param timeout
	 */
	public Response<AsyncOperationResult<MetadataPropagationResult>> getPropagateMetadataOperationResult(long callbackId, Long timeout);

	/**
	 * Aborts running metadata propagation operation for given callbackId
	 * @param callbackId
	 */
	public Response<Object> abortPropagateMetadataOperation(long callbackId);
	
	
	/**
	 * Starts connection validation (asynchronously)
	 * @param callbackId
	 * @param connectionName
	 * @param graphName
	 * @param parameters
	 * @param runtimeContext
	 */
	public void startValidateConnectionOperation(long callbackId, String connectionName,
			String graphName, Properties parameters, GraphRuntimeContext runtimeContext);
	
	/**
	 * Returns results of connection validation (asynchronously)
	 * @param callbackId
	 * @param timeout
	 */
	public Response<AsyncOperationResult<ValidateConnectionStatus>> getValidateConnectionOperationResult(long callbackId, Long timeout);

	/**
	 * Aborts running connection validation operation for given callbackId 
	 * @param callbackId
	 */
	public Response<Object> abortValidateConnectionOperation(long callbackId);
	
	/**
	 * Initializes the worker with the given running configuration.
	 * 
	 * @param workerConfiguration
	 */
	public void initializeWorker(WorkerRunningConfiguration workerConfiguration);

	/**
	 * This method is called remotely from the master on all live nodes to abort running job. If the job is not executing on
	 * the node or the abort was already called, the method should have no effect.
	 */
	public void abortAllJobs();

	/**
	 * Refresh the license from global context and add the new licenses from the parameter
	 * 
	 * @param licenses new licenses
	 */
	public void reloadLicense(List<LicenseDescriptor> licenses);

	/**
	 * Returns the last lines from log ordered from oldest to newest.
	 * 
	 * @param windowStart - include all logged events from windowStart to current time
	 */
	public String getLogTail(LocalDateTime windowStart);

	/**
	 * Sets log tail max size
	 * 
	 * @param logTailSize
	 */
	public void setLogTailSize(int logTailSize);
	
	/**
	 * Returns log tail max size
	 */
	public int getLogTailSize();

	/**
	 * Returns snapshot of running job.
	 * 
	 * @param runId
	 */
	public GraphTracking getGraphTracking(long runId);

	/**
	 * Abort running job with runId.
	 * 
	 * @param runId
	 */
	public void abortGraphExecution(long runId);

	/**
	 * Release job/graph from worker
	 * @param runId
	 */
	public void releaseJob(long runId);


	/**
	 * Publishes the number of so far approved phases for given runId. Granting permission for finished phase allows the
	 * corresponding job to proceed to receive the next job runtime context including a fresh dictionary. This job will
	 * publish its new state when the new phase will finish.
	 * 
	 * @param runId the runId
	 * @param nextApprovedPhaseNumber
	 * @param dictionary
	 */
	public void setApprovedPhaseNumber(long runId, int nextApprovedPhaseNumber, DictionaryValuesContainer dictionary);

	/**
	 * Calls the callback on the submitter side with the result
	 * 
	 * @param callbackId
	 * @param result
	 */
	public void callbackSuccess(int callbackId, Object result);

	/**
	 * Calls the callback on the submitter side with an exception
	 * 
	 * @param callbackId
	 * @param e
	 */
	public void callbackFailure(int callbackId, Exception e);
	
	/**
	 * save heap dump to file
	 * 
	 * @param file dump file
	 * @param onlyLive if only live objects
	 */
	public Response<Object> saveHeapDump(File file, boolean onlyLive);

	/**
	 * save thread dump to file
	 * 
	 * @param file dump file
	 */
	public Response<Object> saveThreadDump(File file);
	
	/**
	 * Autodetect wrangler metadata for definition of a new source.
	 * @param source
	 * @param charset
	 */
	public DetectedMetadata autodetectWranglerMetadataForNewSource(WSource source, String charset);
	
	/**
	 * Compute wrangler metadata for given source.
	 * @param source
	 * @param recipeUrl
	 */
	public DataRecordMetadata autodetectWranglerMetadataForGraph(WSource source, String recipeUrl);
	
}
