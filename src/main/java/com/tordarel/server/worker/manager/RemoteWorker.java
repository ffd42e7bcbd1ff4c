/*
 * Represents one separately running worker process as seen from the server: each request is
 * forwarded through getApi() to that process, while JMX access for CTL debugging is opened lazily
 * through a JmxClient built from the process's JMX port. Most calls first pass checkAlive, which
 * only asks whether a heartbeat has arrived, so a worker counts as usable from its first heartbeat
 * whatever its lifecycle state; acceptCommand instead looks at the RUNNING and SUSPENDED states.
 * The JMX client and debug bean are cached per process and cleared together by resetState.
 * setExecutionHelper must be called before checkConfiguration.
 */
package com.tordarel.server.worker.manager;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.JmxClient;
import com.tordarel.server.worker.WorkerInfo;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.commons.api.ExecutionCommand;
import com.tordarel.server.worker.commons.api.Heartbeat;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.errors.WorkerRuntimeException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetel.ctl.debug.DebugJMXMBean;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.SerializableException;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.metadata.DetectedMetadata;

public class RemoteWorker extends WorkerLifeCycleImpl implements WorkerInfo {

	private static final Logger logger = Logger.getLogger(RemoteWorker.class);
	
	/**
	 * Injected through setExecutionHelper; only checkConfiguration reads it, to build the runtime
	 * context, so it must be set before that call.
	 */
	private ExecutionHelper executionHelper;

	/**
	 * Created on first use by getJmxClient from the JMX port known at that moment and dropped by
	 * resetState, so the next use builds a new client from the then current parameters.
	 */
	private JmxClient jmxClient;
	
	/**
	 * Cached by attachCtlDebugManager and returned by getDebugJMX; null until attached and again
	 * after resetState.
	 */
	private DebugJMXMBean debugMBean;
	
	private final long workerId;
	
	/**
	 * Built once from ID and name, e.g. ID 3 and name w1 give [worker3@w1]; getName returns this
	 * prefix, so every message and the reported status name carry it rather than the bare worker
	 * name.
	 */
	private final String logPrefix;
	
	public RemoteWorker(long workerId, String workerName) {
		super(workerName);
		this.workerId = workerId;
		this.logPrefix = "[worker" + workerId + "@" + workerName + "]";
	}

	/**
	 * Synchronized like getJmxClient and attachCtlDebugManager, so a reset cannot interleave with
	 * lazily creating the JMX client or fetching the debug bean.
	 */
	@Override
	protected synchronized void resetState() {
		super.resetState();
		jmxClient = null;
		debugMBean = null;
	}
	
	/**
	 * A RUNNING worker takes any command; a SUSPENDED one takes only a command that carries a
	 * parent run ID, so one whose parent run ID is null is refused; every other state refuses.
	 */
	@Override
	public boolean acceptCommand(GraphExecutionCommand command) {
		if (isConnected()) {
			return true;
		}
		if (isSuspended() && command.getParentRunId() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void executeCommand(GraphRuntimeContext context, GraphExecutionCommand command, MiniGraphOptions options) {
		if (!acceptCommand(command)) {
			throw new IllegalStateException("Worker " + getName() + " is not ready");
		}
		// Stamping the current process sequence ID lets WorkerJobCleaner match this job to this
		// worker process when it later collects, releases or counts that process's jobs.
		command.setProcessSeqId(getProcessSeqId());
		ExecutionCommand executionCommand = new ExecutionCommand(context, command.getWorkerPlan(), options, command.isPersistentRunRecord());
		getApi().execute(executionCommand);
	}
	
	@Override
	public void killRun(long runId) {
		// Unlike most calls here, abort and release do not throw when no heartbeat has arrived or
		// the remote call fails: they only log, so a caller tidying up runs is not interrupted.
		if (!isReady()) {
			logger.error("Cannot abort job, worker " + getName() + " is not alive");
			return;
		}
		try {
			getApi().abortGraphExecution(runId);
		} catch (Throwable e) {
			String message = ExceptionUtils.getMessage(e);
			logger.error("Cannot abort job: " + message);
		}
	}
	
	@Override
	public void deleteRun(long runId) {
		if (!isReady()) {
			logger.error("Cannot release job, worker " + getName() + " is not alive");
			return;
		}
		try {
			getApi().releaseJob(runId);
		} catch (Throwable e) {
			String message = ExceptionUtils.getMessage(e);
			logger.error("Cannot release job: " + message);
		}
	}
	
	@Override
	public DataView getDataView(final long runId, final int nodeId, final long dataVersion) {
		checkAlive();
		return getApi().getMiniGraphSemiResult(runId, nodeId, dataVersion);
	}
	
	@Override
	public List<JndiNode> listJndiNodes(JndiNode.NodeType type) {
		checkAlive();
		return getApi().fetchJndiObjectsList(type);
	}
	
	@Override
	public Response<JndiNode> fetchJndiTree(String id, boolean findParent) {
		checkAlive();
		return getApi().fetchJndiTree(id, findParent);
	}
	
	@Override
	public void runGraphWithStrings(long runId, Sandbox sandbox, String engineGraphXml, String watchedEdge, GraphRuntimeContext runtimeContext) {
		checkAlive();
		// Starts an asynchronous check on the worker; its outcome is then polled with
		// getConfigurationStatus under the same run ID.
		getApi().startCheckConfigOperation(runId, sandbox.getCode(), engineGraphXml, watchedEdge, runtimeContext);
	}
	
	@Override
	public Response<AsyncOperationResult<ConfigurationStatus>> getConfigurationStatus(long runId, Long operationId) throws TimeoutException {
		checkAlive();
		return getApi().getCheckConfigOperationResult(runId, operationId);
	}
	
	@Override
	public Response<ConfigurationStatus> checkConfiguration(Sandbox sandbox, String graphUrl, String propertiesUrl) {
		checkAlive();
		// The runtime context is built from the sandbox and graph URL through executionHelper,
		// which must already be set.
		return getApi().getCheckConfigResult(sandbox.getCode(), graphUrl, propertiesUrl, executionHelper.createGraphRuntimeContext(sandbox, graphUrl));
	}
	
	@Override
	public void startMetadataPropagation(long runId, String engineGraphXml, GraphRuntimeContext runtimeContext) {
		checkAlive();
		getApi().startPropagateMetadataOperation(runId, null, null, engineGraphXml, runtimeContext);
	}
	
	@Override
	public Response<AsyncOperationResult<MetadataPropagationResult>> getMetadataPropagationResult(long runId, Long operationId) {
		checkAlive();
		return getApi().getPropagateMetadataOperationResult(runId, operationId);
	}
	
	@Override
	public void validateConnection(long runId, Sandbox sandbox, String engineGraphXml, Properties parameters, GraphRuntimeContext runtimcContext) {
		checkAlive();
		// The connection type sent to the worker is read from the type property of the given
		// parameters; the whole properties object is passed along as well.
		getApi().startValidateConnectionOperation(runId, parameters.getProperty("type"), engineGraphXml, parameters, runtimcContext);
	}
	
	@Override
	public Response<AsyncOperationResult<ValidateConnectionStatus>> getValidateConnectionResult(long runId, Long operationId) throws TimeoutException {
		checkAlive();
		return getApi().getValidateConnectionOperationResult(runId, operationId);
	}
	
	@Override
	public Response<Object> abortMetadataPropagation(long runId) {
		checkAlive();
		return getApi().abortPropagateMetadataOperation(runId);
	}
	
	/**
	 * Aborts the worker's configuration check operation for the run.
	 */
	@Override
	public Response<Object> abortWorker(long runId) {
		checkAlive();
		return getApi().abortCheckConfigOperation(runId);
	}
	
	@Override
	public Response<Object> abortValidateConnection(long runId) {
		checkAlive();
		return getApi().abortValidateConnectionOperation(runId);
	}
	
	@Override
	public String getLogTail(final LocalDateTime since) {
		checkAlive();
		return getApi().getLogTail(since);
	}
	
	@Override
	public void setLogSize(final int size) {
		checkAlive();
		getApi().setLogTailSize(size);
	}
	
	@Override
	public int getLogSize() {
		checkAlive();
		return getApi().getLogTailSize();
	}
	
	@Override
	public GraphTracking getGraphTracking(final long runId) {
		// Throws WorkerRuntimeException here, where checkAlive would throw IllegalStateException,
		// when no heartbeat has arrived.
		if (!isReady()) {
			throw new WorkerRuntimeException("Graph tracking request failed, worker " + getName() + " is not alive");
		}
		try {
			return getApi().getGraphTracking(runId);
		} catch (Exception e) {
			// A failure while the worker is in DESTROYED state yields null instead of an
			// exception, so callers must accept a null tracking result; any other failure is
			// wrapped.
			if (isDestroyed()) {
				// worker was destroyed during this request
				return null;
			}
			throw new WorkerRuntimeException("Graph tracking request failed", e);
		}
	}
	
	@Override
	public void setDictionary(final long runId, final int phaseNo, final DictionaryValuesContainer contentContainer) {
		if (!isReady()) {
			throw new WorkerRuntimeException("Cannot approve phase number, worker " + getName() + " is not alive");
		}
		try {
			// Any failure, errors included, is wrapped in WorkerRuntimeException.
			getApi().setApprovedPhaseNumber(runId,phaseNo, contentContainer);
		} catch (Throwable e) {
			throw new WorkerRuntimeException("Cannot approve phase number", e);
		}
	}
	
	@Override
	public synchronized void attachCtlDebugManager(JobDebugService debugService) {
		// The bean is fetched only while none is cached; checkAlive runs only on that path, so a
		// repeated call does nothing even when no heartbeat has arrived.
		if (debugMBean == null) {
			checkAlive();
			this.debugMBean = getJmxClient().getDebugMBean().getBean();
		}
	}

	@Override
	public <T> void sendResponse(int callbackID, T response) {
		checkAlive();
		getApi().callbackSuccess(callbackID, response);
	}

	@Override
	public void sendError(int callbackID, Exception exception) {
		checkAlive();
		// The exception is wrapped with SerializableException before it is handed to the worker
		// callback.
		getApi().callbackFailure(callbackID, SerializableException.wrap(exception));
	}
	
	@Override
	public int getApiPort() {
		return processParams.getApiPort();
	}
	
	@Override
	public int getDebugPort() {
		return processParams.getDebugPort();
	}
	
	@Override
	public URL resolveUrl(String path) {
		try {
			return new URL("http://localhost:" + processParams.getApiPort() + "/" + path);
		} catch (MalformedURLException e) {
			throw new CloverServerException(e);
		}
	}

	@Override
	public DebugJMXMBean getDebugJMX() {
		return debugMBean;
	}

	/**
	 * Liveness here means a heartbeat has been received, not that the lifecycle state is RUNNING.
	 */
	private void checkAlive() throws IllegalStateException {
		if (!isReady()) {
			throw new IllegalStateException("Worker " + getName() + " is not alive");
		}
	}

	@Override
	public boolean isReady() {
		return getHeartbeat() != null; // treat worker as ready whenever a heartbeat has been received
	}
	
	@Override
	public boolean isConnected() {
		return getState() == WorkerState.RUNNING;
	}

	@Override
	public boolean isSuspended() {
		return getState() == WorkerState.SUSPENDED;
	}
	
	private boolean isDestroyed() {
		return getState() == WorkerState.DESTROYED;
	}
	
	@Override
	public long getId() {
		return workerId;
	}
	
	@Override
	public String getName() {
		return logPrefix;
	}
	
	@Override
	public WorkerStatus getStatus() {
		// Port fields are filled only when process parameters exist and runtime figures only when
		// a heartbeat exists, so a worker that never started reports just ID, name, command line,
		// error cause, last heartbeat time and state.
		WorkerStatus worker = new WorkerStatus(getId(), getName());
		if (processParams != null) {
			worker.setServerPort(processParams.getServerPort());
			worker.setApiPort(processParams.getApiPort());
			worker.setJmxPort(processParams.getJmxPort());
			worker.setDebugPort(processParams.getDebugPort());
			worker.setSslPort(processParams.getSslPort());
		}
		worker.setCommandLine(commandLine);
		worker.setErrorCause(errorCause);
		worker.setLastHeartbeatTime(getLastHeartbeatTime());
		Heartbeat heartbeat = getHeartbeat();
		if (heartbeat != null) {
			// Uptime counts from runningSinceNanos and is 0 while that value is not positive; e.g.
			// if System.nanoTime() is 5,000,000,000 ns past it, uptime is 5000 ms.
			worker.setUptime(runningSinceNanos > 0 ? TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - runningSinceNanos) : 0);
			worker.setUsedHeapMemory(heartbeat.getUsedHeapMemory());
			worker.setCommittedHeapMemory(heartbeat.getCommittedHeapMemory());
			worker.setMaxHeapMemory(heartbeat.getMaxHeapMemory());
			worker.setUsedNonHeapMemory(heartbeat.getUsedNonHeapMemory());
			worker.setCommittedNonHeapMemory(heartbeat.getCommittedNonHeapMemory());
			worker.setMaxNonHeapMemory(heartbeat.getMaxNonHeapMemory());
			worker.setUsedDirectMemory(heartbeat.getUsedDirectMemory());
			worker.setMaxDirectMemory(heartbeat.getMaxDirectMemory());
			worker.setThreadCount(heartbeat.getThreadCount());
			worker.setRunningJobs(heartbeat.getRunningJobs());
			worker.setJvmLoad(heartbeat.getJvmLoad());
		}
		worker.setState(getState());
		return worker;
	}
	
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}
	
	/**
	 * Creates the client from the JMX port on first call; synchronized so concurrent callers share
	 * a single client.
	 */
	private synchronized JmxClient getJmxClient() {
		if (jmxClient == null) {
			jmxClient = new JmxClient(processParams.getJmxPort());
		}
		return jmxClient;
	}
	
	@Override
	public Response<Object> dumpHeap(File heapDump, boolean dumpLive) {
		checkAlive();
		try {
			// The inherited heartbeatPaused flag is raised only for the duration of the dump; the
			// finally block clears it whether the dump returns or throws, and a failure is
			// rethrown after logging.
			heartbeatPaused = true;
			logger.info("Worker is about to dump heap to file " + heapDump.getAbsolutePath());
			return getApi().saveHeapDump(heapDump, dumpLive);
		} catch (Exception e) {
			logger.error("Worker heap dump failed", e);
			throw e;
		} finally {
			heartbeatPaused = false;
			logger.info("Worker resumed after heap dump");
		}
	}
	
	@Override
	public Response<Object> dumpThreads(File destination) {
		checkAlive();
		return getApi().saveThreadDump(destination);
	}

	@Override
	public DetectedMetadata detectMetadataForNewSource(WSource source, String name) {
		checkAlive();
		return getApi().autodetectWranglerMetadataForNewSource(source, name);
	}
	
	@Override
	public DataRecordMetadata detectMetadataForGraph(WSource source, String name) {
		checkAlive();
		return getApi().autodetectWranglerMetadataForGraph(source, name);
	}
	
}
