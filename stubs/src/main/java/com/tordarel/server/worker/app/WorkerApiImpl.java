/*
 * Stand-in for the worker program's API, the BaseWorkerApi the server calls through its
 * HttpInvoker proxy at http://localhost:<apiPort>/workerApi: state and heartbeat, engine plugins,
 * job execution and tracking, abort and release, phase approval, asynchronous configuration
 * checks, metadata propagation and connection validation, JNDI listing, licences, log tail, heap
 * and thread dumps, and wrangler metadata detection.
 */
package com.tordarel.server.worker.app;

import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.worker.commons.api.BaseWorkerApi;
import com.tordarel.server.worker.commons.api.ExecutionCommand;
import com.tordarel.server.worker.commons.api.Heartbeat;
import com.tordarel.server.worker.commons.api.WorkerRunningConfiguration;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.debug.MiniGraphGenerator.MiniGraphExecution;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.commons.jndi.JndiHelper;
import com.tordarel.server.worker.commons.utils.ValidateConnectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.data.DataRecord;
import org.jetel.data.formatter.CloverDataFormatter;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.SerializableException;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.ContextProvider.Context;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.plugin.Plugins;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.metadata.DetectedMetadata;

import com.sun.management.HotSpotDiagnosticMXBean;

public class WorkerApiImpl implements BaseWorkerApi {

	private static final Logger logger = LogManager.getLogger(WorkerApiImpl.class);

	private final WorkerJobs jobs;
	private final HeartbeatSender heartbeat;
	private final LogTailAppender logTail;
	private final JndiHelper jndiHelper = new JndiHelper();
	private final WranglerMetadataDetector wranglerDetector = new WranglerMetadataDetector();

	private final AsyncOperations<ConfigurationStatus> checkConfigOperations = new AsyncOperations<>("CheckConfig");
	private final AsyncOperations<MetadataPropagationResult> propagateOperations = new AsyncOperations<>("MetadataPropagation");
	private final AsyncOperations<ValidateConnectionStatus> validateOperations = new AsyncOperations<>("ConnectionValidation");

	/** Callbacks of requests this worker made to the server, answered by callbackSuccess/Failure. */
	private final Map<Integer, CompletableFuture<Object>> callbacks = new ConcurrentHashMap<>();

	private volatile WorkerRunningConfiguration runningConfiguration;
	private final List<LicenseDescriptor> licenses = Collections.synchronizedList(new ArrayList<>());

	public WorkerApiImpl(WorkerJobs jobs, HeartbeatSender heartbeat, LogTailAppender logTail) {
		this.jobs = jobs;
		this.heartbeat = heartbeat;
		this.logTail = logTail;
	}

	@Override
	public Heartbeat state() {
		return heartbeat.createHeartbeat();
	}

	@Override
	public List<String> getPlugins() {
		return new ArrayList<>(Plugins.getPluginDescriptors().keySet());
	}

	@Override
	public void execute(ExecutionCommand executionCommand) {
		jobs.execute(executionCommand);
	}

	/**
	 * The next records of a data view run (a mini graph), in the engine's binary record format.
	 * The server's worker proxy calls this with the number of records wanted and the time to wait
	 * for them (milliseconds) in place of the phase and port.
	 */
	@Override
	public DataView getMiniGraphSemiResult(long runId, int records, long timeoutMillis) {
		MiniGraphExecution execution = jobs.getMiniGraphExecution(runId);
		if (execution == null) {
			throw new JetelRuntimeException("Run " + runId + " is not a data view run of this worker");
		}
		try {
			if (!execution.isReady() && !execution.waitForReady(timeoutMillis)) {
				return dataView(execution, 0, false, new ByteArrayOutputStream());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CloverDataFormatter formatter = createFormatter(execution, out);
			boolean noMoreData = false;
			int count = 0;
			for (int i = 0; i < records; i++) {
				try {
					DataRecord record = execution.nextRecord(timeoutMillis);
					if (record == null) {
						noMoreData = true;
						break;
					}
					formatter.write(record);
					count++;
				} catch (TimeoutException e) {
					// what has come so far is sent; the server asks again
					break;
				}
			}
			formatter.flush();
			formatter.close();
			return dataView(execution, count, noMoreData, out);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new JetelRuntimeException("Reading data of run " + runId + " was interrupted", e);
		} catch (IOException | ComponentNotReadyException e) {
			throw new JetelRuntimeException("Data of run " + runId + " cannot be read: " + e.getMessage(), SerializableException.wrap(e));
		}
	}

	private static CloverDataFormatter createFormatter(MiniGraphExecution execution, ByteArrayOutputStream out)
			throws ComponentNotReadyException, IOException {
		CloverDataFormatter formatter = new CloverDataFormatter();
		formatter.setDirect(false);
		Context context = ContextProvider.registerGraph(execution.getGraph());
		try {
			formatter.init(execution.getMetadata());
		} finally {
			ContextProvider.unregister(context);
		}
		formatter.setDataTarget(out);
		return formatter;
	}

	/** A view of the given records; an empty one still carries the stream's header for the metadata. */
	private static DataView dataView(MiniGraphExecution execution, int count, boolean noMoreData, ByteArrayOutputStream out)
			throws ComponentNotReadyException, IOException {
		if (count == 0 && out.size() == 0) {
			CloverDataFormatter formatter = createFormatter(execution, out);
			formatter.flush();
			formatter.close();
		}
		DataView view = new DataView();
		view.setRecordStream(out.toByteArray());
		view.setRecordCount(count);
		view.setNoMoreData(noMoreData);
		return view;
	}

	@Override
	public List<JndiNode> fetchJndiObjectsList(JndiNode.NodeType nodeType) {
		return jndiHelper.fetchJndiObjectsList(nodeType);
	}

	@Override
	public Response<JndiNode> fetchJndiTree(String path, boolean childrenOnly) {
		return jndiHelper.fetchJndiTree(new Properties(), path, childrenOnly);
	}

	/** Reads a graph from its XML with its own authority proxy, so sandbox files resolve for its run. */
	private TransformationGraph readGraph(String graphXml, GraphRuntimeContext runtimeContext) throws Exception {
		GraphRuntimeContext context = runtimeContext != null ? runtimeContext : new GraphRuntimeContext();
		jobs.createAuthorityProxy(context);
		return TransformationGraphXMLReaderWriter.loadGraph(new ByteArrayInputStream(graphXml.getBytes(StandardCharsets.UTF_8)), context);
	}

	/**
	 * Checks a job: read from its XML when the server sends the content, else loaded from its job
	 * URL (the context's, or the path the server sends). The status holds the problems of reading
	 * the job (its pre-check problems) and those its components report; a job that cannot be read
	 * at all is a problem of the status too, so the server always gets a status to read.
	 */
	private ConfigurationStatus checkJob(String jobUrl, String jobXml, GraphRuntimeContext runtimeContext) {
		try {
			if (jobXml != null && !jobXml.trim().isEmpty()) {
				return readGraph(jobXml, runtimeContext).checkConfig(null);
			}
			GraphRuntimeContext context = runtimeContext != null ? runtimeContext : new GraphRuntimeContext();
			if (context.getJobUrl() == null) {
				context.setJobUrl(jobUrl);
			}
			return jobs.loadGraph(context, jobs.createAuthorityProxy(context)).checkConfig(null);
		} catch (Exception e) {
			ConfigurationStatus status = new ConfigurationStatus();
			status.addError(null, null, SerializableException.wrap(e));
			return status;
		}
	}

	/** The server sends the job's path in graphSource and its content, if any, in graphName. */
	@Override
	public void startCheckConfigOperation(long callbackId, String graphSourceName, final String graphSource, final String graphName,
			final GraphRuntimeContext runtimeContext) {
		checkConfigOperations.start(callbackId, () -> checkJob(graphSource, graphName, runtimeContext));
	}

	@Override
	public Response<AsyncOperationResult<ConfigurationStatus>> getCheckConfigOperationResult(long callbackId, Long timeout) {
		return checkConfigOperations.getResult(callbackId, timeout);
	}

	/** Checks the job file at graphSource (a job URL), or the content the server sends in graphName, in the given context. */
	@Override
	@Deprecated
	public Response<ConfigurationStatus> getCheckConfigResult(String graphSourceName, String graphSource, String graphName,
			GraphRuntimeContext runtimeContext) {
		return new Response<>(checkJob(graphSource, graphName, runtimeContext));
	}

	@Override
	public Response<Object> abortCheckConfigOperation(long callbackId) {
		return checkConfigOperations.abort(callbackId);
	}

	/** The graph's XML comes in graphSource, or (as the server's RemoteWorker sends it) in graphName. */
	@Override
	public void startPropagateMetadataOperation(long callbackId, String graphSourceName, String graphSource, String graphName,
			final GraphRuntimeContext runtimeContext) {
		final String xml = graphSource != null ? graphSource : graphName;
		propagateOperations.start(callbackId, () -> MetadataPropagationResult.propagate(readGraph(xml, runtimeContext)));
	}

	@Override
	public Response<AsyncOperationResult<MetadataPropagationResult>> getPropagateMetadataOperationResult(long callbackId, Long timeout) {
		return propagateOperations.getResult(callbackId, timeout);
	}

	@Override
	public Response<Object> abortPropagateMetadataOperation(long callbackId) {
		return propagateOperations.abort(callbackId);
	}

	/**
	 * Validates a connection of the given type (connectionName) with the given properties in the
	 * context of the job whose path comes in graphName (as the server's RemoteWorker sends it), or
	 * of the job's XML when that comes instead.
	 */
	@Override
	public void startValidateConnectionOperation(long callbackId, final String connectionName, final String graphName,
			final Properties parameters, final GraphRuntimeContext runtimeContext) {
		validateOperations.start(callbackId, () -> {
			TransformationGraph graph;
			if (graphName != null && graphName.trim().startsWith("<")) {
				graph = readGraph(graphName, runtimeContext);
			} else if (runtimeContext != null && runtimeContext.getJobUrl() != null) {
				graph = jobs.loadGraph(runtimeContext, jobs.createAuthorityProxy(runtimeContext));
			} else {
				graph = new TransformationGraph("connection_validation");
			}
			Response<ValidateConnectionStatus> validation = ValidateConnectionUtils.validateConnection(graph, connectionName, parameters);
			return validation.getBean();
		});
	}

	@Override
	public Response<AsyncOperationResult<ValidateConnectionStatus>> getValidateConnectionOperationResult(long callbackId, Long timeout) {
		return validateOperations.getResult(callbackId, timeout);
	}

	@Override
	public Response<Object> abortValidateConnectionOperation(long callbackId) {
		return validateOperations.abort(callbackId);
	}

	@Override
	public void initializeWorker(WorkerRunningConfiguration workerConfiguration) {
		this.runningConfiguration = workerConfiguration;
		heartbeat.setInitialized(true);
		logger.info("Worker initialized by the server");
	}

	/** The configuration the server set with initializeWorker, or null before. */
	public WorkerRunningConfiguration getRunningConfiguration() {
		return runningConfiguration;
	}

	@Override
	public void abortAllJobs() {
		jobs.abortAll();
	}

	/** Keeps the server's licences; the worker runs only what the server has already admitted. */
	@Override
	public void reloadLicense(List<LicenseDescriptor> newLicenses) {
		synchronized (licenses) {
			licenses.clear();
			if (newLicenses != null) {
				licenses.addAll(newLicenses);
			}
		}
		logger.info("Licences reloaded: " + licenses.size());
	}

	public List<LicenseDescriptor> getLicenses() {
		synchronized (licenses) {
			return new ArrayList<>(licenses);
		}
	}

	@Override
	public String getLogTail(LocalDateTime windowStart) {
		return logTail.getTail(windowStart);
	}

	@Override
	public void setLogTailSize(int logTailSize) {
		logTail.setMaxLines(logTailSize);
	}

	@Override
	public int getLogTailSize() {
		return logTail.getMaxLines();
	}

	@Override
	public GraphTracking getGraphTracking(long runId) {
		return jobs.getGraphTracking(runId);
	}

	@Override
	public void abortGraphExecution(long runId) {
		jobs.abort(runId);
	}

	@Override
	public void releaseJob(long runId) {
		jobs.release(runId);
	}

	@Override
	public void setApprovedPhaseNumber(long runId, int nextApprovedPhaseNumber, DictionaryValuesContainer dictionary) {
		jobs.setApprovedPhaseNumber(runId, nextApprovedPhaseNumber, dictionary);
	}

	/** Registers a callback this worker waits on; the server answers it by its ID. */
	public CompletableFuture<Object> registerCallback(int callbackId) {
		CompletableFuture<Object> future = new CompletableFuture<>();
		callbacks.put(callbackId, future);
		return future;
	}

	@Override
	public void callbackSuccess(int callbackId, Object result) {
		CompletableFuture<Object> future = callbacks.remove(callbackId);
		if (future == null) {
			logger.warn("Result of unknown callback " + callbackId + " ignored");
			return;
		}
		future.complete(result);
	}

	@Override
	public void callbackFailure(int callbackId, Exception e) {
		CompletableFuture<Object> future = callbacks.remove(callbackId);
		if (future == null) {
			logger.warn("Failure of unknown callback " + callbackId + " ignored", e);
			return;
		}
		future.completeExceptionally(e);
	}

	@Override
	public Response<Object> saveHeapDump(File file, boolean onlyLive) {
		Response<Object> response = new Response<>();
		try {
			HotSpotDiagnosticMXBean diagnostic = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			diagnostic.dumpHeap(file.getAbsolutePath(), onlyLive);
			response.setBean(file.getAbsolutePath());
		} catch (IOException | RuntimeException e) {
			logger.error("Heap dump to " + file + " failed", e);
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Heap dump to " + file + " failed: " + e.getMessage(),
					SerializableException.wrap(e)));
		}
		return response;
	}

	@Override
	public Response<Object> saveThreadDump(File file) {
		Response<Object> response = new Response<>();
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			out.write("Thread dump of worker process " + ProcessHandle.current().pid() + " at " + LocalDateTime.now() + "\n\n");
			for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
				out.write(formatThread(info));
			}
			response.setBean(file.getAbsolutePath());
		} catch (IOException | RuntimeException e) {
			logger.error("Thread dump to " + file + " failed", e);
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Thread dump to " + file + " failed: " + e.getMessage(),
					SerializableException.wrap(e)));
		}
		return response;
	}

	/** The whole stack of a thread (ThreadInfo.toString cuts it after a few frames). */
	private static String formatThread(ThreadInfo info) {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId())
				.append(info.isDaemon() ? " daemon" : "").append(" prio=").append(info.getPriority())
				.append(' ').append(info.getThreadState());
		if (info.getLockName() != null) {
			sb.append(" on ").append(info.getLockName());
		}
		if (info.getLockOwnerName() != null) {
			sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
		}
		sb.append('\n');
		for (StackTraceElement element : info.getStackTrace()) {
			sb.append("\tat ").append(element).append('\n');
		}
		sb.append('\n');
		return sb.toString();
	}

	@Override
	public DetectedMetadata autodetectWranglerMetadataForNewSource(WSource source, String charset) {
		return wranglerDetector.detectNewSource(source, charset);
	}

	@Override
	public DataRecordMetadata autodetectWranglerMetadataForGraph(WSource source, String recipeUrl) {
		return wranglerDetector.detectForGraph(source, recipeUrl);
	}

	public void shutdown() {
		checkConfigOperations.shutdown();
		propagateOperations.shutdown();
		validateOperations.shutdown();
	}
}
