/*
 * Declares the operations the server can call on a worker. They cover graph runs, configuration
 * checks, metadata propagation and detection, connection validation, JNDI browsing, dictionary
 * updates, debugging, tracking, and status and port queries. Several operations come as a start
 * call plus a separate fetch by run or request ID, such as startMetadataPropagation with
 * getMetadataPropagationResult and validateConnection with getValidateConnectionResult.
 */
package com.tordarel.server.worker;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;

import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.jetel.ctl.debug.DebugJMXMBean;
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

public interface WorkerOperations {

	/**
	 * Checks whether the graph can be executed.
	 */
	boolean acceptCommand(GraphExecutionCommand executionCommand);

	/**
	 * Returns nothing, so any outcome of the run has to be observed through other calls.
	 */
	void executeCommand(GraphRuntimeContext context, GraphExecutionCommand executionCommand, MiniGraphOptions miniGraphOptions);

	void killRun(long runId);

	void deleteRun(long runId);

	DataView getDataView(long runId, int requestId, long timeout);

	List<JndiNode> listJndiNodes(JndiNode.NodeType nodeType);

	Response<JndiNode> fetchJndiTree(String path, boolean detect);

	void runGraphWithStrings(long runId, Sandbox sandbox, String transformationUrl, String graphConfig, GraphRuntimeContext context);

	/**
	 * Callers must catch or declare the checked TimeoutException. maxAge is a boxed Long and may
	 * be passed as null.
	 */
	Response<AsyncOperationResult<ConfigurationStatus>> getConfigurationStatus(long runId, Long maxAge) throws TimeoutException;

	Response<ConfigurationStatus> checkConfiguration(Sandbox sandbox, String string, String graphXML);

	void startMetadataPropagation(long runId, String sourceId, GraphRuntimeContext context);
	
	/**
	 * requestId is a boxed Long here, while the other request IDs in this interface are primitive.
	 */
	Response<AsyncOperationResult<MetadataPropagationResult>> getMetadataPropagationResult(long runId, Long requestId);
	
	void validateConnection(long loDBRunId, Sandbox sandbox,
			String identifier, Properties protectGraphParams, GraphRuntimeContext context);

	/**
	 * Declares the same checked TimeoutException as getConfigurationStatus.
	 */
	Response<AsyncOperationResult<ValidateConnectionStatus>> getValidateConnectionResult(long requestId, Long maxAge)
			throws TimeoutException;

	/**
	 * Each abort call takes only the run ID and wraps its answer in a Response of Object.
	 */
	Response<Object> abortMetadataPropagation(long loDBRunId);

	Response<Object> abortWorker(long loDBRunId);

	Response<Object> abortValidateConnection(long loDBRunId);

	GraphTracking getGraphTracking(long loDBRunId);

	/**
	 * The timeout is an int here, while getDataView takes its timeout as a long.
	 */
	void setDictionary(long requestId, int timeout, DictionaryValuesContainer newDictionaryValuesHolder);

	void attachCtlDebugManager(JobDebugService job);

	<T> void sendResponse(int requestId, T result);

	/**
	 * Takes the same request ID as sendResponse, but carries an exception instead of a result.
	 */
	void sendError(int requestId, Exception e);

	boolean isReady();

	boolean isConnected();

	WorkerStatus getStatus();

	String getName();

	int getApiPort();

	int getDebugPort();

	URL resolveUrl(String path);

	/**
	 * Returns the CTL debug MBean interface directly, not wrapped in a holder.
	 */
	DebugJMXMBean getDebugJMX();
	
	DetectedMetadata detectMetadataForNewSource(WSource source, String detectionMode);

	DataRecordMetadata detectMetadataForGraph(WSource source, String name);
}
