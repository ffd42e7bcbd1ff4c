/*
 * Starts a reduced "view data" execution of a graph and then serves its records in batches on
 * later calls. startViewData builds a graph document from a sandbox file or from replacement
 * source, parses and checks it, and submits it as a hidden asynchronous job. On success it stores
 * a ViewDataEntry in the views map under the run record id. fetchDataView reads through that entry
 * either from the job's worker operations or directly from the MiniGraphExecution, serializing
 * records with a CloverDataFormatter into bytes. stopViewData removes and kills an entry, and
 * removeExpired does so for entries idle longer than 30 minutes.
 */
package com.tordarel.server.debug;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.ViewDataOptions;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.http.HttpRequestParams;
import com.tordarel.server.utils.http.HttpResponseBuffer;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.debug.MiniGraphGenerator;
import com.tordarel.server.worker.commons.debug.MiniGraphGenerator.MiniGraphExecution;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.data.DataRecord;
import org.jetel.data.formatter.CloverDataFormatter;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationException;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.ContextProvider.Context;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.context.ServletContextAware;
import org.w3c.dom.Document;

public class MiniGraphDataViewer implements ServletContextAware {

	private static final Logger LOG = Logger.getLogger(MiniGraphDataViewer.class);
	
	/** Configuration property; when true, ViewData execution run records are persisted. */
	public static final String PERSIST_PROPERTY = "graph.viewData.persist";
	public static final String FAILED_CREATE_MSG_KEY = "MSG_FAILED_TO_CREATE_MINIGRAPH";
	private static final String FAILED_EXECUTE_MSG_KEY = "MSG_FAILED_TO_EXECUTE_MINIGRAPH";
	private static final String READ_DATA_ERROR_MSG_KEY = "MSG_ERROR_READING_DATA";
	public static final String VIEW_DATA_JOB_NAME = "ViewData";
	
	/**
	 * Idle limit for removeExpired, compared against differences of System.nanoTime values rather
	 * than wall-clock time.
	 */
	private static long EXPIRY_NANOS = TimeUnit.MINUTES.toNanos(30);
	
	private ServerConfiguration configuration;
	private SandboxManager2 sandboxManager;
	private ExecutionHelper executionHelper;
	private JobExecutor jobExecutor;
	private JobKiller jobKiller;
	private ClusterInfoGatherer clusterInfoGatherer;
	private SecurityService security;
	private JobManager executionManager;
	private JobRegistry localExecutionManager;
	private ServletContext servletContext;
	
	public MiniGraphDataViewer() {
	}
	
	/**
	 * Keys are the decimal run record ids returned by startViewData; the concurrent map lets
	 * removeExpired iterate while other calls put or remove entries.
	 */
	private Map<String, ViewDataEntry> views = new ConcurrentHashMap<>();

	/**
	 * Pairs the submitted job with its prepared execution; lastAccessNanos starts at creation time
	 * and is refreshed by each fetchDataView call.
	 */
	private static class ViewDataEntry {
		
		long lastAccessNanos = System.nanoTime();
		
		TransformationJob runningJob;
		
		MiniGraphExecution graphExecution;
		
	}
	
	/**
	 * Returns a response whose bean is the view id on success, or error messages with no bean on
	 * failure; a null graphPath is rejected with an exception instead of a message.
	 */
	public Response<String> startViewData(
		User user, 
		ViewDataOptions options,
		MiniGraphGenerator generator) {
		
		Response<String> response = new Response<>();
		
		Sandbox sandbox = options.getSandbox();
		String graphPath = options.getGraphPath();
		String graphReplacement = options.getGraphReplacement();
		
		Document graphDocument = null;
		InputStream in = null;
		// The node id must be set before createMiniGraphOptions, which copies it into the options.
		options.setNodeId(clusterInfoGatherer.getNodeId());
		MiniGraphOptions opts = createMiniGraphOptions(options, generator);
		
		// graphPath is required even when replacement source is given, because it becomes the
		// GRAPH_FILE property and the job URL.
		if (graphPath == null && graphReplacement == null) {
			throw new IllegalArgumentException("Both graphPath and graphReplacement are null");
		} else if (graphPath == null) {
			throw new IllegalArgumentException("graphPath is null");
		}
		
		try {
			// Non-blank replacement source wins over the sandbox file; a whitespace-only
			// replacement falls back to reading the file at graphPath.
			if (!UnicodeBlanks.isBlank(graphReplacement)) {
				in = new ByteArrayInputStream(graphReplacement.getBytes(Charset.forName("UTF-8")));
			} else {
				in = sandboxManager.getFileContent(user, sandbox.getCode(), graphPath).getInputStream();
			}
			graphDocument = generator.createGraphDocument(in, opts);
		} catch (CloverServerException e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_CREATE_MSG_KEY, e).addParam(e.getMessage()));
			return response;
		} finally {
			// Runs on both success and CloverServerException, so the input is always closed once
			// the document is built or creation fails.
			IOUtils.closeQuietly(in);
		}

		// These properties are added to the runtime context that createGraph builds.
		Properties additionalProps = new Properties();
		additionalProps.setProperty("SANDBOX_CODE", sandbox.getCode());
		additionalProps.setProperty("SANDBOX_ROOT", sandboxManager.getSandboxRootPath(sandbox));
		additionalProps.setProperty("GRAPH_FILE", graphPath);

		TransformationGraph graph = null;
		try {
			graph = createGraph(graphDocument, additionalProps, sandbox);
		} catch (RuntimeException | MalformedURLException | XMLConfigurationException | GraphConfigurationException e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_CREATE_MSG_KEY, e).addParam(e.getMessage()));
			return response;
		}
		
		// The graph is registered as the current context while the execution is prepared and
		// checked; the finally block unregisters it even on the early error returns.
		Context ctx = ContextProvider.registerGraph(graph);
		ViewDataEntry entry = new ViewDataEntry();
		try {
			entry.graphExecution = generator.prepareExecution(graph, opts, clusterInfoGatherer.isClusterEnabled());
			graph.getPreCheckConfigStatus().clear();
			
			// toException yields null when the check found no errors, so only a real configuration
			// error ends the call here.
			ConfigurationException ex = graph.checkConfig(null).toException();
			if (ex != null) {
				response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_CREATE_MSG_KEY, ex).addParam(ex.getMessage()));
				return response;
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_CREATE_MSG_KEY, e).addParam(e.getMessage()));
			return  response;
		} finally {
			ContextProvider.unregister(ctx);
		}
		
		try {
			// Persistence stays off when the property is absent or empty; Boolean.valueOf is true
			// only for "true" in any case, so "yes" also leaves it off.
			String persistProp = configuration.getProperty(MiniGraphDataViewer.PERSIST_PROPERTY);
			boolean persist = false;
			
			if (!StringUtils.isEmpty(persistProp)) {
				persist = Boolean.valueOf(persistProp);
			}
			
			GraphExecutionCommand edReq = new GraphExecutionCommand(
				VIEW_DATA_JOB_NAME,
				clusterInfoGatherer.getNodeId(),
				sandbox.getCode(),
				graphPath,
				graph, null,
				persist,
				null,
				null,
				null
			);
			// Hidden execution with events enabled; required parameters are not validated, and the
			// minigraph options travel with the command.
			edReq.setFireEvents(true);
			edReq.setHiddenExecution(true);
			edReq.setValidateRequiredParameters(false);
			edReq.setMiniGraphOptions(opts);
			
			// REST jobs get a synthetic HTTP context with empty parameter maps, a fresh response
			// buffer and the endpoint's default values.
			if (graph.getStaticJobType() == JobType.RESTJOB) {
				edReq.setHttpContext(new ServletHttpContext(new HttpRequestParams(Collections.<String, String[]>emptyMap(), Collections.<String, String[]>emptyMap()),
								new HttpResponseBuffer(), Utils.getServletTempDirectory(servletContext), graph.getEndpointSettings().getDefaultValues()));
			}
			
			RunRecord record = jobExecutor.executeJobAsync(
				user,
				edReq
			).getBean();
			// The running job is taken from the local registry by the new record id; fetchDataView
			// and stopViewData use it later.
			entry.runningJob = (TransformationJob) localExecutionManager.getRunningLocalJobsUnmodifiable().get(record.getId());
			
			// When submission already ended in ERROR, no entry is stored, and the error message
			// and stack trace go out as two separate messages.
			if (record.getStatus() == Result.ERROR) {
				String message = record.getErrMessage();
				String stackTrace = record.getErrException();
				response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_EXECUTE_MSG_KEY).addParam(message));
				response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_EXECUTE_MSG_KEY).addParam(stackTrace));
			} else {
				// For example record id 1234 becomes "1234", the id later passed to fetchDataView
				// and stopViewData.
				String dataViewId = Long.toString(record.getId());
				views.put(dataViewId, entry);
				response.setBean(dataViewId);
			}
		} catch (CloverServerException e) {
			// The cause's message is preferred, falling back to the exception's own message when
			// no cause is set.
			if (e.getCause() != null) {
				response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_EXECUTE_MSG_KEY).addParam(e.getCause().getMessage()));
			} else {
				response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_EXECUTE_MSG_KEY).addParam(e.getMessage()));
			}
			LOG.warn("Could not execute minigraph", e);
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_EXECUTE_MSG_KEY, e).addParam(e.getMessage()));
			LOG.warn("Could not execute minigraph", e);
		}

		return response;
	}
	
	/**
	 * Parses the document with a non-strict runtime context whose context URL is the sandbox URL,
	 * so relative references resolve inside the sandbox.
	 */
	public TransformationGraph createGraph(Document graphXML, Properties additionalProps, Sandbox sandbox)
			throws MalformedURLException, XMLConfigurationException, GraphConfigurationException {
		
		GraphRuntimeContext ctx = new GraphRuntimeContext();
		ctx.addAdditionalProperties(additionalProps);
		ctx.setAuthorityProxy(executionHelper.getAuthorityProxyInstance(null));
		ctx.setStrictGraphFactorization(false);
		ctx.setContextURL(SandboxUrlUtils.getSandboxUrl(sandbox.getCode()));
		
		TransformationGraphXMLReaderWriter reader = new TransformationGraphXMLReaderWriter(ctx);
		return reader.read(graphXML);
	}
	
	/**
	 * Returns at most records records. Each wait is bounded by timeoutMillis, and an unknown or
	 * already removed id throws IllegalArgumentException.
	 */
	public Response<DataView> fetchDataView(String id, int records, long timeoutMillis) {
		
		Response<DataView> response = new Response<>();
		
		ViewDataEntry entry = views.get(id);
		if (entry == null) {
			throw new IllegalArgumentException("Data is not available anymore.");
		}
		// Refreshing the access time keeps an actively polled view from being removed by
		// removeExpired.
		entry.lastAccessNanos = System.nanoTime();
		long dataViewId = entry.runningJob.getRunRecord().getId();
		RunRecord record = executionManager.getRunRecordForRunningLocally(dataViewId, Result.RUNNING, false, timeoutMillis);
		
		// With worker state the data comes from the worker; if that fails after the job finished
		// OK, an empty view marked noMoreData is returned instead of an error.
		WorkerOperations workerOperations = entry.runningJob.getWorkerState();  
		if (workerOperations != null) {
			try {
				Result status = record.getStatus();
				if (status == Result.ERROR || status == Result.ABORTED) {
					return createErrorResponse(entry);
				}
				response.setBean(workerOperations.getDataView(dataViewId, records, timeoutMillis));
			} catch (Exception e) {
				if (entry.runningJob.getRunRecord().getStatus() == Result.FINISHED_OK) {
					return createDataViewResponse(entry.graphExecution, true);
				} else {
					return createErrorResponse(entry);
				}
			}
		} else {
			// Without worker state, records are pulled straight from the local execution.
			MiniGraphExecution execution = entry.graphExecution;
			Result status = entry.graphExecution.getResult();
			if (status == Result.ERROR || status == Result.ABORTED) {
				return createErrorResponse(entry);
			}
			
			// If the execution is not ready within the timeout and the job has not stopped, an
			// empty view with noMoreData false is returned so the caller can poll again.
			if (!execution.isReady()) {
				try {
					if (!execution.waitForReady(timeoutMillis)) {
						if (!getRunRecord(entry).getStatus().isStop()) {
							return createDataViewResponse(entry.graphExecution, false);
						}
					}
				} catch (Exception e) {
					response.addMessage(Message.createKeyMsg(MessageType.error, READ_DATA_ERROR_MSG_KEY, e));
					return response;
				}
			}
			
			// Status is read again after the wait, since the job may have failed or been aborted
			// meanwhile.
			status = getRunRecord(entry).getStatus();
			if (status == Result.ERROR || status == Result.ABORTED) {  // mini graph execution failed
				return createErrorResponse(entry);
			}
			
			try {
				boolean noMoreData = false;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				CloverDataFormatter formatter = createFormatter(execution, out);
				int recCount = 0;
				
				if (!noMoreData) {
					// A null record marks the end of the stream; a timeout ends the batch early
					// but keeps what was read. For example records 100, 40 arrive, then a timeout
					// gives recCount 40 and noMoreData false.
					for (int i = 0; i < records; i++) {
						try {
							DataRecord record1 = execution.nextRecord(timeoutMillis);
							if (record1 == null) {
								noMoreData = true;
								break;
							} else {
								formatter.write(record1);
								recCount++;
							}
						} catch (TimeoutException e) {
							break;
						}
					}
				}
				// Flushing and closing before toByteArray ensures buffered records reach the
				// output bytes.
				formatter.flush();
				formatter.close();
				
				// Any component in ERROR turns the whole fetch into an error response, even if
				// records were read.
				for (Node node : execution.getGraph().getNodes().values()) {
					if (node.getResultCode() == Result.ERROR) {
						return createErrorResponse(entry);
					}
				}
				
				// An empty, finished stream counts as an error only when the execution or the run
				// record reports ERROR or ABORTED; then the error details are returned.
				if (noMoreData && recCount == 0) {
					status = execution.getResult();
					Result recordStatus = getRunRecord(entry).getStatus();
					if (status == Result.ERROR || status == Result.ABORTED || recordStatus == Result.ERROR || recordStatus == Result.ABORTED) {
						return createErrorResponse(entry);
					}
				}
				
				DataView dataView = new DataView();
				dataView.setRecordStream(out.toByteArray());
				dataView.setNoMoreData(noMoreData);
				dataView.setRecordCount(recCount);
				
				response.setBean(dataView);
			} catch (Exception e) {
				LOG.error("Error while fetching data view.", e);
				response.addMessage(Message.createKeyMsg(MessageType.error, READ_DATA_ERROR_MSG_KEY, e));
			}
		}
		
		return response;
	}
	
	/**
	 * Builds a view with zero records whose stream holds only what the formatter writes on flush
	 * and close for the metadata.
	 */
	private Response<DataView> createDataViewResponse(MiniGraphExecution execution, boolean noMoreData) {
		Response<DataView> response = new Response<DataView>();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CloverDataFormatter formatter = createFormatter(execution, out);
			DataView dataView = new DataView();
			dataView.setRecordCount(0);
			dataView.setNoMoreData(noMoreData);
			formatter.flush();
			formatter.close();
			dataView.setRecordStream(out.toByteArray());
			response.setBean(dataView);
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, READ_DATA_ERROR_MSG_KEY, e));
		}
		return response;
	}
	
	/**
	 * The entry is removed first, so a later fetch with this id throws; the kill is skipped when
	 * the execution result is already a stop state.
	 */
	public void stopViewData(User user, String id) {
		
		ViewDataEntry entry = views.remove(id);
		if (entry == null || entry.graphExecution.getResult().isStop()) {
			return;  // nothing to kill
		}
		
		try {
			jobKiller.killJob(user, entry.runningJob.getRunRecord(), false);
		} catch (Exception e) {
			// A missing run record means the job already ended, so it is logged at trace level
			// only.
			if (e instanceof RunRecordNotFoundException) {
				LOG.trace("Graph view data execution already finished.");
			} else {
				LOG.error("Could not stop view data graph execution.", e);
			}
		}
	}
	
	/**
	 * Expired ids are collected first and stopped afterwards as the system user. For example an
	 * entry last fetched 31 minutes ago is stopped, while one fetched 29 minutes ago is kept.
	 */
	public void removeExpired() {
		long now = System.nanoTime();
		Map<String, ViewDataEntry> expired = new HashMap<>();
		for (Entry<String, ViewDataEntry> entry : views.entrySet()) {
			if (now - entry.getValue().lastAccessNanos > EXPIRY_NANOS) {
				expired.put(entry.getKey(), entry.getValue());
			}
		}
		for (Entry<String, ViewDataEntry> entry : expired.entrySet()) {
			stopViewData(security.getSystemUser(), entry.getKey());
		}
	}

	/**
	 * Initializes the formatter with the execution's metadata while its graph is the registered
	 * context; the registration is undone before the target is attached.
	 */
	private CloverDataFormatter createFormatter(MiniGraphExecution execution, ByteArrayOutputStream out) throws ComponentNotReadyException, IOException {
		CloverDataFormatter formatter = new CloverDataFormatter();
		formatter.setDirect(false);
		Context ctx = ContextProvider.registerGraph(execution.getGraph());
		formatter.init(execution.getMetadata());
		ContextProvider.unregister(ctx);
		formatter.setDataTarget(out);
		
		return formatter;
	}
	

	/**
	 * Waits once, for at most 10 seconds, on the job's status monitor if the run record has not
	 * reached a stop state. A stopped job yields its error message, otherwise "Unknown error"; the
	 * error details are logged at info level, and an interrupt is rethrown wrapped in a
	 * RuntimeException.
	 */
	@SuppressFBWarnings(value = { "WA_NOT_IN_LOOP" })
	private Response<DataView> createErrorResponse(ViewDataEntry entry) {
		// wait for status change
		TransformationJob job = entry.runningJob;
		Object monitor = job.getMonitorJobStatus();
		synchronized (monitor) {
			if (!job.getRunRecord().getStatus().isStop()) {
				try {
					monitor.wait(10000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		Response<DataView> response = new Response<>();
		
		RunRecord record = job.getRunRecord();
		
		String errMsg;
		if (record.getStatus().isStop()) {
			errMsg = record.getErrMessage();
			LOG.info("Fetching data view for Data Inspector failed. Details:\n" + record.getErrException());
		} else {
			errMsg = "Unknown error";
		}
		response.addMessage(Message.createKeyMsg(MessageType.error, FAILED_EXECUTE_MSG_KEY).addParam(errMsg));
		return response;
	}
	
	private RunRecord getRunRecord(ViewDataEntry entry) {
		return entry.runningJob.getRunRecord();
	}
	
	/**
	 * Copies view options into minigraph options, including the node id set earlier by
	 * startViewData and the generator itself.
	 */
	private MiniGraphOptions createMiniGraphOptions(ViewDataOptions options, MiniGraphGenerator generator) {
		MiniGraphOptions opts = new MiniGraphOptions();
		opts.setJobUrl(options.getGraphPath());
		opts.setJobSource(options.getGraphReplacement());
		opts.setClusterNodeId(options.getNodeId());
		opts.setComponentId(options.getComponentID());
		opts.setFilterExpression(options.getFilterExpression());
		opts.setMetadata(options.getMetadata());
		opts.setStartRecord(options.getStartRecord());
		opts.setGraphGenerator(generator);
		return opts;
	}
	
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	/**
	 * The servlet context supplies the temp directory for REST job HTTP contexts.
	 */
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

}
