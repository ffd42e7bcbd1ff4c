/*
 * Forwards work to other cluster nodes, so code on this node can run, inspect and kill jobs,
 * handle sandbox files, temp spaces, locks, logs and debugging on a node chosen by ID. Most
 * methods get the node's remote API from ClusterConnector and pass a token from SecurityService,
 * made for that node, as the first argument. File and stream transfers instead build an HTTP URL
 * under the node's base URL from ClusterInfoGatherer and send GET or POST requests that carry
 * session and cluster tokens as query parameters. A write to a remote sandbox file can use a
 * reverse transfer: getSandboxResourceOutput registers a request ID in pendingStreams, asks the
 * node to connect back, and waits on streamLock until establishReverseDataTransfer, running on the
 * callback thread, supplies the output stream. Many calls catch failures and return a Response
 * with an error message instead of throwing.
 */
package com.tordarel.server.cluster;

import com.tordarel.server.api.sandbox.ClusterRequestParams;
import com.tordarel.server.archivator.TaskCallback;
import com.tordarel.server.archivator.TaskArchivatorProcessor.ArchiveRequest;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.nodeapi.ClusterNodeApi;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.TempspaceUsedException;
import com.tordarel.server.facade.api.misc.FileFilter;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.EdgeDebugInfo;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.facade.api.resp.SupportPackageOptions;
import com.tordarel.server.authority.GraphRunHandle;
import com.tordarel.server.healthmonitor.HealthMonitorInfoWithHistory;
import com.tordarel.server.job.debug.RunEvent;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.StoragesInfoProvider;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.utils.FileFilters.SerializableFilter;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.worker.commons.io.RemoteEdgeChunkConsumer;
import com.tordarel.server.worker.commons.utils.RemoteEdgeUtils;
import com.tordarel.server.worker.commons.utils.io.AbortingHttpMethodInputStream;
import com.tordarel.server.worker.commons.utils.io.HttpMethodInputStream;
import com.tordarel.server.worker.errors.WorkerException;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.annotation.Resource;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetel.ctl.debug.Breakpoint;
import org.jetel.ctl.debug.DebugCommand.CommandType;
import org.jetel.ctl.debug.ListVariableResult;
import org.jetel.ctl.debug.RunToMark;
import org.jetel.ctl.debug.StackFrame;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.util.file.FileUtils;
import org.jetel.util.stream.CloseOnceOutputStream;
import org.jetel.util.string.StringUtils;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.ContentDisposition;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.util.FileCopyUtils;

/**
 * Provides access to remote nodes of the cluster.
 */
public class ClusterProxy {
	public static final String CLUSTER_PROXY_NAME = "clusterProxy";
	private static Logger log = Logger.getLogger(ClusterProxy.class);
	/**
	 * Message key that createErrorResponse attaches, together with the caught exception and the
	 * node ID as its parameter, when a delegated entity call throws.
	 */
	public static final String CALL_FAILED_MESSAGE_KEY = "MSG_NODE_CALL_FAILED";
	/**
	 * Message key for the fallback responses built when a node call fails: the log tail, suspend,
	 * resume and placeholder methods and createUnavailableResponse use it, with the node ID as its
	 * parameter.
	 */
	public static final String UNAVAILABLE_MESSAGE_KEY = "MSG_NODE_UNAVAILABLE";
	/**
	 * Configuration property read as an int number of milliseconds; it is the socket timeout for
	 * downloadDataFromNode and the wait deadline in getSandboxResourceOutput, where a value of
	 * zero or less means waiting with no deadline.
	 */
	public static final String REVERSE_DATA_TIMEOUT_PROPERTY = "cluster.reverseDataTransfer.connection.readTimeout";
	
	/**
	 * Supplies each node's base HTTP URL for the download and upload requests, and this node's own
	 * ID for the reverse transfer requests and the local-node checks.
	 */
	private ClusterInfoGatherer clusterInfoGatherer;
	private SecurityService security;
	/**
	 * Resolves a node ID, or a URL in getClusterNodeInfo, to the remote API object that almost
	 * every method calls.
	 */
	private ClusterConnector clusterConnector;
	private StoragesInfoProvider storagesInfoProvider;
	/**
	 * Used only to submit the kill notification events after a failed kill request, so that
	 * submitting them does not delay the rethrown exception.
	 */
	private TaskExecutor taskExecutor;
	private ClusterEventCreator clusterEventNotificator;
	private ServerConfiguration configuration;
	/**
	 * The API of this node itself; processCallback calls it directly when the callback's token
	 * owner is this node, and nothing else uses it.
	 */
	private ClusterNodeApi clusterNodeApi;
	
    /**
     * Source of reverse transfer request IDs; incrementAndGet hands out 1, 2, 3 and so on, so IDs
     * are unique within this proxy instance.
     */
    private AtomicLong requestIdCounter = new AtomicLong(0L);
    /**
     * Monitor for the handshake between getSandboxResourceOutput, which waits on it, and
     * establishReverseDataTransfer, which stores a stream and calls notifyAll on it.
     */
    private Object streamLock = new Object();
    /**
     * Maps a reverse transfer request ID to the stream supplied by the remote node; a key with a
     * null value is a request still waiting for the node to connect back. The synchronized wrapper
     * covers the puts and removes made outside streamLock.
     */
    private Map<Long, OutputStream> pendingStreams = Collections.synchronizedMap(new HashMap<Long, OutputStream>());
		
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		// Registers this proxy with the gatherer as well, so the two hold references to each other
		// once injection is done.
		this.clusterInfoGatherer.setClusterProxy(this);
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setClusterConnector(ClusterConnector clusterConnector) {
		this.clusterConnector = clusterConnector;
	}
	
	@Resource
	public void setStoragesInfoProvider(StoragesInfoProvider storagesInfoProvider) {
		this.storagesInfoProvider = storagesInfoProvider;
	}
	
	/**
	 * Injected by bean name, so the pool named threadPool is used and not any other TaskExecutor
	 * bean.
	 */
	@Resource(name = "threadPool")
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	
	@Resource
	public void setClusterEventNotificator(ClusterEventCreator clusterEventNotificator) {
		this.clusterEventNotificator = clusterEventNotificator;
	}
	
	@Resource
	public void setClusterNodeApi(ClusterNodeApi clusterNodeApi) {
		this.clusterNodeApi = clusterNodeApi;
	}
	
	/**
	 * Starts a graph on a node.
	 * 
	 * @param command command specifying which graph to execute on which node and using what parameters
	 * @return Record of started job.
	 */
	public RunRecord executeJob(String nodeId, JobExecutionCommand command) {
		// The token is made for the target node, so a node only receives tokens naming itself.
		return clusterConnector.getClusterNodeApi(nodeId).executeJob(clusterToken(nodeId), command);
	}
	
	/**
	 * @return token for calling methods on the given node
	 */
	private String clusterToken(String nodeId) {
		// A new token is asked from SecurityService on every call; none is cached here.
		return security.generateNodeToken(nodeId);
	}
	
	public Response<List<RunRecord>> killLocalJob(String nodeId, final long runId, final boolean recursive) {
		final ClusterNodeApi clusterNodeApi = clusterConnector.getClusterNodeApi(nodeId);
		if (log.isDebugEnabled()) {
			log.debug("kill job runId:" + runId + " recursive:" + recursive);
		}
		try {
			// A node that answers, even with an error response, is returned as is; only a
			// RemoteAccessException takes the fallback path below.
			Response<List<RunRecord>> resp = clusterNodeApi.killLocalJob(clusterToken(nodeId), runId, recursive);
			if (log.isDebugEnabled()) {
				log.debug("kill job runId:" + runId + " result:" + resp);
			}
			return resp;
		}catch(RemoteAccessException ex) {
			log.warn("Request to abort remote job failed, run ID #" + runId + ", submitting abort job notification");
			// When the node cannot be reached, a kill event for the same run and recursion flag is
			// submitted to the thread pool, and the original exception is still rethrown, so the
			// caller sees the failure while the kill is retried by other means.
			taskExecutor.execute(() -> clusterEventNotificator.startKillLocalJobEvent(nodeId, runId, recursive));
			throw ex;
		}
	}
	
	public RunRecord getRunRecordForRunningGraph(String nodeId, long runId) {
		// Shorthand for a call that waits for no status.
		return getRunRecordForRunningGraph(nodeId, runId, null, false, 0);
	}
		
	public RunRecord getRunRecordForRunningGraph(String nodeId, long runId, Result status, boolean includeTrackingDetail, long timeoutMillis) {
		// A null status together with a zero timeout is what the shorter overload passes for an
		// immediate read.
		RunRecord rec = clusterConnector.getClusterNodeApi(nodeId).getRunRecordForRunningGraph(clusterToken(nodeId), runId, status, includeTrackingDetail, timeoutMillis);
		
		if(rec != null) {
			// The record from the node carries only a user ID, so the User object is looked up on
			// this node before the record is returned; a null record is passed through untouched.
			rec.setUser(security.getUserById(rec.getUserId()));
		}
		
		return rec;
	}
	
	public Response<List<RunRecord>> killLocalJobs(final String nodeId, final User user, final JobFilter filter, final boolean recursive) {
		final ClusterNodeApi clusterNodeApi = clusterConnector.getClusterNodeApi(nodeId);
		try {
			return clusterNodeApi.killLocalJobs(clusterToken(nodeId), user, filter, recursive);
		}catch (RemoteAccessException ex) {
			log.warn("Request to abort remote jobs failed, submitting abort jobs notification");
			// Same fallback as killLocalJob: the kill-jobs event is submitted with the node,
			// filter and recursion flag, and the failure is rethrown.
			taskExecutor.execute(() -> clusterEventNotificator.startKillLocalJobsEvent(nodeId, filter, recursive));
			throw ex;
		}
	}

	public long getExecutionLogSize(String nodeId, final long runId) {
		return clusterConnector.getClusterNodeApi(nodeId).getExecutionLogSize(clusterToken(nodeId), runId);
	}
	 
	public InputStream getExecutionLogs(String nodeId, User user, long runId, long maxSize) {
		// Streams the run's log over HTTP rather than through the remote API, sending maxSize to
		// the node as a parameter; null is returned when the node answers 404.
		URL url = buildNodeUrl(nodeId, "downloadLog");

		Map<String, String> params = new HashMap<>();
		params.put(ClusterRequestParams.PARAM_SESSION_TOKEN, security.createSessionToken(user, null));
		params.put(ClusterRequestParams.PARAM_CLUSTER_TOKEN, clusterToken(nodeId));
		params.put(ClusterRequestParams.PARAM_RUN_ID, String.valueOf(runId));
		params.put(ClusterRequestParams.PARAM_MAX_SIZE, String.valueOf(maxSize));
		
		// Waits up to 60000 ms between socket reads and asks for gzip, which executeGetRequest
		// undoes before the caller reads.
		InputStreamHandler handler = executeGetRequest(url, params, 60000, true);
		if(handler != null) {
			return handler.getInputStream();
		}
		
		return null;
	}

	/**
	 * Gets wrangler subgraph archived with the execution log
	 * @param nodeId node ID
	 * @param user User to be used to create a session token
	 * @param runId Run ID
	 * @return InputStream with the subgraph content
	 */
	public InputStream getArchivedWranglerSubgraph(String nodeId, User user, long runId) {
		
		// Same request shape as getExecutionLogs, but the parameter names are written out here and
		// no size limit is sent.
		URL url = buildNodeUrl(nodeId, "downloadWranglerSubgraph");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		params.put("runId", String.valueOf(runId));
		
		InputStreamHandler handler = executeGetRequest(url, params, 60000, true);
		if(handler != null) {
			return handler.getInputStream();
		}
		
		return null;
	}

	public InputStreamHandler getSupportPackage(String nodeId, User user, SupportPackageOptions options) {
		URL url = buildNodeUrl(nodeId, "downloadSupportPackage");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		// Both options are sent as the strings true or false.
		params.put("serverConfiguration", String.valueOf(options.isIncludeServerConfiguration()));
		params.put("limitSize", String.valueOf(options.isLimitPackageSize()));
		
		return executeGetRequest(url, params, 60000, true);
	}

	/**
	 * Sends HTTP GET request to remote server
	 * 
	 * @param url URL to get
	 * @param params request parameters
	 * @param timeout socket timeout in milliseconds
	 * @param gzip support gzip compression
	 * @return InputStream with response data. null if the remote resource is not found
	 * @throws CloverServerException if any exception is thrown
	 */
	private InputStreamHandler executeGetRequest(URL url, Map<String, String> params, int timeout, boolean gzip) {
		// Only the socket (read) timeout is set; the connect timeout keeps the library default.
		RequestConfig config = RequestConfig.custom().setSocketTimeout(timeout).build();
		// A new client is built for each request; redirects are not followed, so a 3xx answer
		// takes the error branch below.
		CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config).disableRedirectHandling().build();
	
		// Kept outside the try so the catch block can close the stream if a later step fails.
		InputStream resultStream = null;
		
		try {
			List<NameValuePair> paramList = new ArrayList<>();
			for(Entry<String, String> entry : params.entrySet()) {
				paramList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}

			// The URI is rebuilt from the scheme, host, port and path of the URL, with the params
			// as the query; a URL that names no port gives -1, which the builder leaves out.
			URI uri = new URIBuilder()
				.setScheme(url.getProtocol())
				.setHost(url.getHost())
				.setPort(url.getPort())
				.setPath(url.getPath())
				.addParameters(paramList)
				.build();
			
			HttpGet httpGet = new HttpGet(uri);
			
			// The node may then answer with a gzip body; the Content-Encoding check below decides
			// whether to unzip.
			if (gzip) {
				httpGet.addHeader("Accept-Encoding", "gzip"); 
			}
			
			// Execution errors such as timeouts or refused connections land in the catch block,
			// which wraps them in CloverServerException.
			CloseableHttpResponse resp = httpClient.execute(httpGet);
			
			final int statusCode = resp.getStatusLine().getStatusCode();
			// Only 200 yields a stream; 404 yields null and every other status an exception.
			if (statusCode == 200) {
			    resultStream = resp.getEntity().getContent();
			    
			    // A Content-Encoding containing gzip in any letter case wraps the raw stream so
			    // the caller reads the unpacked bytes.
			    Header contentEncoding = resp.getFirstHeader("Content-Encoding");
			    if (contentEncoding != null && contentEncoding.getValue().toLowerCase().contains("gzip")) {
			    	resultStream = new GZIPInputStream(resultStream);
			    }
			    
			    // Zero when the node sends no such header or a value that is not a long, for
			    // example an empty value.
			    long fileSize = 0;
			    Header fileSizeHeader = resp.getFirstHeader("fileSizeHeader");
			    if (fileSizeHeader != null) {
			    	try {
			    		fileSize = Long.parseLong(fileSizeHeader.getValue());
				    } catch (NumberFormatException e) {
				    	// ignore
				    }
			    }
			    
			    // Zero stands for an absent or unparsable fileLastModified header as well.
			    long lastModified = 0;
			    Header fileLastModifiedHeader = resp.getFirstHeader("fileLastModified");
			    if (fileLastModifiedHeader != null) {
			    	try {
			    		lastModified = Long.parseLong(fileLastModifiedHeader.getValue());
				    } catch (NumberFormatException e) {
				    	// ignore
				    }
			    }

			    // Stays null when the header is missing or cannot be parsed as a
			    // Content-Disposition.
			    String filename = null; 
			    Header contentDisposition = resp.getFirstHeader("Content-Disposition");
				if (contentDisposition != null) {
					try {
						filename = ContentDisposition.parse(contentDisposition.getValue()).getFilename();
				    } catch (IllegalArgumentException e) {
				    	// ignore
				    }
			    }
				
				// On this path the client is not closed here; it is handed with the request to the
				// stream wrapper inside the returned handler, so the connection stays open while
				// the caller reads.
				return InputStreamHandler.create(new AbortingHttpMethodInputStream(resultStream, httpGet, httpClient), fileSize, lastModified, filename);
			} else if (statusCode != 404) {
				httpClient.close();
				// This exception is thrown inside the try, so the catch below also logs it, closes
				// the client a second time and wraps it in a new CloverServerException with the
				// same message.
				throw new CloverServerException("From URL:" + url + " returned status:" + statusCode + " " + resp.getEntity().getContent());
			} else {
				// A 404 is not treated as a failure: the client is closed, the URL logged, and
				// null returned, which the callers pass on as a null stream.
				httpClient.close();
				log.error("404 error on url "+url.toString());
				return null;
			}
		} catch(Exception ex) {
			// Every failure is logged, then the partly opened stream and the client are closed;
			// errors while closing are only logged at debug level so they do not hide the first
			// exception.
			log.error(ex.getMessage(), ex);
			if(resultStream != null) {
				try {
					resultStream.close();
				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug(e.getMessage(), e);
					}
				}
			}
			try {
				httpClient.close();
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug(e.getMessage(), e);
				}
			}
			// Callers therefore only ever see CloverServerException from this method, with the
			// message of the original exception.
			throw new CloverServerException(ex.getMessage(), ex);
		} 
	}
	
	public InputStream getEdgeDebugData(String nodeId, User user, EdgeDebugOptions options) {
		URL url = buildNodeUrl(nodeId, "downloadEdgeDebugData");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", security.generateNodeToken(nodeId));
		params.put("sandboxCode", options.getSandbox().getCode());
		params.put("graphPath", options.getGraphPath());
		params.put("edgeID", options.getEdgeID());
		params.put("writerRunID", String.valueOf(options.getWriterRunId()));
		params.put("readerRunID", String.valueOf(options.getReaderRunId()));
		params.put("startRecords", String.valueOf(options.getStartRecord()));
		params.put("recordCount", String.valueOf(options.getRecordCount()));
		params.put("filterExpression", options.getFilterExpression());
		if (options.getFieldSelection() != null) {
			// The field names are joined with commas, so a selection of a and b is sent as the
			// single value a,b; with no selection the parameter is left out.
			params.put("fieldSelection", StringUtils.join(Arrays.asList(options.getFieldSelection()), ","));
		}
		
		// No gzip is asked for here, unlike the log download.
		InputStreamHandler handler = executeGetRequest(url, params, 60000, false);
		if(handler != null) {
			return handler.getInputStream();
		}
		
		return null;
	}
	
	public WorkerState startWorker(String nodeId, long workerId) throws WorkerException {
		return clusterConnector.getClusterNodeApi(nodeId).startWorker(clusterToken(nodeId), workerId);
	}

	public WorkerState restartWorker(String nodeId, long workerId) throws WorkerException {
		return clusterConnector.getClusterNodeApi(nodeId).restartWorker(clusterToken(nodeId), workerId);
	}

	public WorkerState restartWorkerNow(String nodeId, long workerId, User user) throws WorkerException {
		return clusterConnector.getClusterNodeApi(nodeId).restartWorkerNow(clusterToken(nodeId), workerId, user);
	}
	
	/**
	 * @param nodeId node ID for which the URL should be built
	 * @param path path of the new URL appended to the base URL of the node
	 * @return URL of the specified node with the path element after context
	 * @throws CloverServerException if the base URL cannot be used to construct a valid URL  
	 */
	private URL buildNodeUrl(String nodeId, String path) {
		// The node's base HTTP URL comes from the gatherer's cluster information.
		NodeInfo nodeInfo = clusterInfoGatherer.getNodeInfo(nodeId);
		try {
			URL url = new URL(nodeInfo.getHttpUrl());
			// The path is appended to the base URL's own path, so a base path of /app with path
			// downloadLog gives /app/downloadLog on the same host and port.
			return new URL(url, url.getPath() + "/" + path);
		} catch (MalformedURLException e) {
			throw new CloverServerException(e.getMessage(), e);
		}
	}
	
	/**
	 * Same joining as buildNodeUrl, but for a base URL supplied by the caller instead of one
	 * looked up by node ID.
	 */
	private URL buildUrl(String baseUrl, String path) {
		try {
			URL url = new URL(baseUrl);
			return new URL(url, url.getPath() + "/" + path);
		} catch (MalformedURLException e) {
			throw new CloverServerException(e.getMessage(), e);
		}
	}

	/**
	 * @param sandbox sandbox code
	 * @param path item path
	 * @return sandbox item at the given location, as returned by the node
	 */
	public SandboxItem getSandboxItem(String nodeId, String sandbox, String path) {
		return clusterConnector.getClusterNodeApi(nodeId).getSandboxItem(clusterToken(nodeId), sandbox, path);
	}

	/**
	 * Set last modified time
	 * 
	 * @param nodeId node ID
	 * @param sandbox sandbox code
	 * @param path file path
	 * @param lastModified last modified time
	 * @return response of the node
	 */
	public Response<Object> setLastModified(String nodeId, String sandbox, String path, long lastModified) {
		return clusterConnector.getClusterNodeApi(nodeId).setLastModified(clusterToken(nodeId), sandbox, path, lastModified);
	}

	public Response<SandboxItem[]> getSandboxContent(String nodeId, String sandbox, SerializableFilter filter) {
		return clusterConnector.getClusterNodeApi(nodeId).getSandboxItems(clusterToken(nodeId), sandbox, filter);
	}

	public Collection<String> getSandboxItemNames(String nodeId, String sandbox, String path) {
		return clusterConnector.getClusterNodeApi(nodeId).getSandboxItemNames(clusterToken(nodeId), sandbox, path);
	}

	/**
	 * The download goes over HTTP; zip is sent to the node as true or false.
	 */
	public InputStreamHandler getFileContent(String nodeId, User user, String sandbox, String file, boolean zip) {
		URL url = buildNodeUrl(nodeId, "downloadFile");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		params.put("sandbox", sandbox);
		params.put("file", file);
		params.put("zip", Boolean.valueOf(zip).toString());
		
		// gzip is asked for only when zip is false; a zip download is taken as the node sends it.
		return executeGetRequest(url, params, 60000, !zip);
	}
	
	/**
	 * Downloads data from cluster node.
	 * @param nodeId ID of node from which data is downloaded
	 * @param user user to be used to create session token
	 * @param dataTransferRequestId data transfer request ID 
	 * @param baseUrl baseUrl of data uploading node (used instead of the node's URL if not null)
	 * @return InputStream with data from cluster node
	 */
	public InputStream downloadDataFromNode(String nodeId, User user, Long dataTransferRequestId, String baseUrl) {
		URL url;
		
		// A caller-supplied base URL replaces the node's registered URL, while the cluster token
		// is still made for nodeId.
		if (baseUrl != null) {
			url = buildUrl(baseUrl, "reverseDataTransfer"); 
		} else {
			url = buildNodeUrl(nodeId, "reverseDataTransfer");
		}
		
		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", security.generateNodeToken(nodeId));
		params.put("reverseDataTransferRequestId", dataTransferRequestId.toString());
		
		// Unlike the fixed 60000 ms of the other downloads, the read timeout here comes from the
		// reverse transfer property.
		InputStreamHandler handler = executeGetRequest(url, params, configuration.getIntProperty(REVERSE_DATA_TIMEOUT_PROPERTY), false);
		if(handler != null) {
			return handler.getInputStream();
		}
		
		return null;
	}
	
	public SandboxItem[] getFolderContent(String nodeId, String sandbox, String path, boolean recursive, SerializableFilter filter) {
		return clusterConnector.getClusterNodeApi(nodeId).getFolderContent(clusterToken(nodeId), sandbox, path, recursive, filter);
	}

	public Response<SandboxItem> updateSandboxFile(String nodeId, User user, String sandbox, String path, InputStream stream, boolean append) {
		URL url = buildNodeUrl(nodeId, "uploadSandboxFile");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		params.put("storage", sandbox);
		params.put("file", path);
		params.put("append", String.valueOf(append));

		// The file body is posted to the node first; any failure there throws
		// CloverServerException before the item is read back.
		executePostRequest(url, params, stream);
		
		// After the upload the item is read again through the remote API, so the returned Response
		// holds the node's current view of the file.
		SandboxItem si = clusterConnector.getClusterNodeApi(nodeId).getSandboxItem(clusterToken(nodeId), sandbox, path);
		Response<SandboxItem> response = new Response<>();
		response.setBean(si);
		return response;
	}

	public void uploadSandboxZip(String nodeId, User user, String sandbox, InputStream stream, boolean overwriteExisting, boolean deleteMissing) {
		URL url = buildNodeUrl(nodeId, "uploadSandboxZip");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		params.put("storage", sandbox);
		params.put("overwriteExisting", String.valueOf(overwriteExisting));
		params.put("deleteMissing",String.valueOf(deleteMissing));

		// The zip is posted as the request body; the two flags are sent as true or false and acted
		// on by the node.
		executePostRequest(url, params, stream);
	}
	
	/**
	 * Sends HTTP POST request to remote server
	 * 
	 * @param url URL to post to
	 * @param params request parameters
	 * @param stream request data 
	 * @throws CloverServerException if any exception is thrown
	 */
	private void executePostRequest(URL url, Map<String, String> params, InputStream stream) {
	
		// An empty configuration, so all timeouts keep the library defaults.
		RequestConfig config = RequestConfig.custom().build();
		
		// Try-with-resources closes the client however the request ends.
		try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config).disableRedirectHandling().build()) {
			
			List<NameValuePair> paramList = new ArrayList<>();
			for (Entry<String, String> entry: params.entrySet()) {
				paramList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			
			URI uri = new URIBuilder()
				.setScheme(url.getProtocol())
				.setHost(url.getHost())
				.setPort(url.getPort())
				.setPath(url.getPath())
				.addParameters(paramList)
				.build();
			
			HttpPost httpPost = new HttpPost(uri);
			// The entity is built without a length, so the body is read from the stream while it
			// is sent rather than loaded first.
			InputStreamEntity inputStreamEntity = new InputStreamEntity(stream);
			httpPost.setEntity(inputStreamEntity);
			
			HttpResponse resp = httpClient.execute(httpPost);
			final int statusCode = resp.getStatusLine().getStatusCode();
			// The caller's stream is closed only after a 200 answer; a failure to close it is
			// logged as a warning and does not fail the upload.
			if (statusCode == 200) {
				try {
					stream.close();
				} catch (Exception e) {
					log.warn("Cannot close data stream:" + e.getMessage(), e);
				}
			} else {
				// Thrown inside the try, so the catch below logs it and wraps it again in a
				// CloverServerException with the same message.
				throw new CloverServerException("From URL:" + url + " returned status:" + statusCode + " resp:"+resp);
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new CloverServerException(ex.getMessage(),ex);
		} 
	}
	
	public OutputStream getSandboxResourceOutput(String nodeId, User user, String sandbox, String path, boolean append) {
		// Each request gets a new ID, which the remote node sends back when it connects to deliver
		// the stream.
		Long requestId = requestIdCounter.incrementAndGet();
		// The key must exist before the remote call, because establishReverseDataTransfer rejects
		// unknown IDs and the node may connect back before this thread starts waiting.
		pendingStreams.put(requestId, null);
		//sending request to other node
		try {
			// This node's ID and the request ID tell the remote node where to connect back; the
			// null last argument means no base URL override.
			clusterConnector.getClusterNodeApi(nodeId).updateSandboxFile(clusterToken(nodeId), clusterInfoGatherer.getNodeId(), requestId, sandbox, path, append, null);
		} catch (RuntimeException e) {
			// A failed request removes its key so no entry is left waiting that nothing will fill.
			pendingStreams.remove(requestId);
			throw e;
		}
		
		// For example a timeout of 30000 sets the deadline 30 seconds ahead; since each wait lasts
		// up to 10 seconds, the timeout is found at the check after about 30 seconds.
		int timeout = configuration.getIntProperty(REVERSE_DATA_TIMEOUT_PROPERTY);
		long deadline = System.currentTimeMillis() + timeout;
		// wait until the other node establishes the reverse data transfer
		synchronized (streamLock) {
			// Pending requests are registered with a null value; a non-null entry means the remote
			// node has connected back through establishReverseDataTransfer. The loop wakes every
			// 10 seconds only to log and re-check. When a positive reverse-transfer timeout is
			// configured, the request is dropped once it elapses without the node connecting back.
			while (pendingStreams.get(requestId) == null) {
				// Zero or a negative timeout skips this check, so the loop waits until the stream
				// arrives or the thread is interrupted.
				if (timeout > 0 && System.currentTimeMillis() >= deadline) {
					pendingStreams.remove(requestId);
					throw new ClusterException("Reverse data transfer not established; requestId:" + requestId);
				}
				try {
					// wait releases streamLock, which lets establishReverseDataTransfer enter and
					// store the stream; a notifyAll for another request also wakes this thread,
					// which then just checks its own key again.
					streamLock.wait(10*1000);
					log.info("Waiting for OS " + requestId);
				} catch (InterruptedException e) {
					pendingStreams.remove(requestId);
					throw new CloverServerException(e);
				}
			}
			// Removing the entry hands the stream to the caller and frees the ID; a later callback
			// for the same ID would then be rejected.
			OutputStream stream = pendingStreams.remove(requestId);
			log.info("Reverse data transfer established; " + requestId
					+" Returning OutputStream: "+stream);
			return stream;
		}
	}

	/**
	 * Registers and sends the reverse transfer request like getSandboxResourceOutput, including
	 * the caller's base URL, but returns the request ID at once instead of waiting for the stream.
	 */
	public long sendSandboxResourceOutputRequest(String nodeId, User user, String sandbox, String path, boolean append, String baseUrl) {
		Long requestId = requestIdCounter.incrementAndGet();
		pendingStreams.put(requestId, null);
		clusterConnector.getClusterNodeApi(nodeId).updateSandboxFile(clusterToken(nodeId), clusterInfoGatherer.getNodeId(), requestId, sandbox, path, append, baseUrl);
		return requestId;
	}

    public void establishReverseDataTransfer(long requestId, CloseOnceOutputStream stream){
		synchronized (streamLock) {
			// Only IDs registered by one of the two request methods are accepted; an ID already
			// removed, for example after getSandboxResourceOutput timed out, throws
			// ClusterException.
			if (pendingStreams.containsKey(requestId)) {
				pendingStreams.put(requestId, stream);
				log.info("Reverse data transfer established; " + requestId);
				// Wakes every thread waiting on streamLock; each one checks its own request ID, so
				// only the matching waiter goes on.
				streamLock.notifyAll();
			} else {
				throw new ClusterException("Can't establish reverse data transfer; requestId:" + requestId + " not found");
			}
		}

		// wait for transfer finish
		Object closeMonitor = stream.getClosingMonitor();
		synchronized (closeMonitor) {
			// The loop tests isAlreadyClosed under the stream's own closing monitor, and the 5
			// second wait means the state is checked again even if no notify arrives.
			while (!stream.isAlreadyClosed()) {
				try {
					closeMonitor.wait(5000);
					if (log.isTraceEnabled()) {
						log.trace("Waiting for job finish " + requestId);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait with ClusterException while the stream may still
					// be open.
					throw new ClusterException("Reverse data transfer interrupted; " + requestId, e);
				}
			}
			log.info("Reverse data transfer closed; " + requestId);
		}


    }
	
	public Response<Object> deleteSandboxFile(String nodeId, String sandbox, String path) {
		return clusterConnector.getClusterNodeApi(nodeId).deleteSandboxFile(clusterToken(nodeId), sandbox, path);
	}
	
	public Response<Object> deleteSandboxFolder(String nodeId, String sandbox, String path, boolean recursive) {
		return clusterConnector.getClusterNodeApi(nodeId).deleteSandboxFolder(clusterToken(nodeId), sandbox, path, recursive);
	}

	public Response<Object> createSandboxFolder(String nodeId, String sandbox, String path, boolean makeParents) {
		return clusterConnector.getClusterNodeApi(nodeId).createSandboxFolder(clusterToken(nodeId), sandbox, path, makeParents);
	}

	public Response<Object> createSandboxFile(String nodeId, String sandbox, String path, boolean makeParents) {
		return clusterConnector.getClusterNodeApi(nodeId).createSandboxFile(clusterToken(nodeId), sandbox, path, makeParents);
	}
	
	public Response<Object> setLastModified(String nodeId, String sandbox, String path, Date lastModified) {
		return clusterConnector.getClusterNodeApi(nodeId).setLastModified(clusterToken(nodeId), sandbox, path, lastModified);
	}
	
	public Response<TaskLog> processTask(String nodeId, IServerEvent trigger, Task task, TaskCallback originator) {
		return clusterConnector.getClusterNodeApi(nodeId).processTask(clusterToken(nodeId), trigger, task, originator);
	}
	
	public Response<Object> processTaskCallback(String nodeId, TaskCallback originator, Response<TaskLog> response) {
		return clusterConnector.getClusterNodeApi(nodeId).processTaskCallback(clusterToken(nodeId), originator, response);
	}
	
	public void setApprovedPhaseNumber(String nodeId, long runId, int phaseNumber, Map<Long, GraphRunHandle> handles, DictionaryValuesContainer container) {
		clusterConnector.getClusterNodeApi(nodeId).setApprovedPhaseNumber(clusterToken(nodeId), runId, phaseNumber, handles, container);
	}
	
	public RemoteEdgeChunkConsumer createRemoteEdgeDataConsumer(User user, WorkerEdgeId remoteEdgeId) {
		// The URL points at the edge's source node; the connect, read, chunk wait and handshake
		// timeouts are read from configuration, and certificate validation stays on unless the SSL
		// property is set to true.
		return RemoteEdgeUtils.createRemoteEdgeDataConsumer(
				buildNodeUrl(remoteEdgeId.getSourceNodeId(), "remoteEdgeDataSource"),
				security.createSessionToken(user, null),
				remoteEdgeId,
				configuration.getIntProperty("cluster.edge.connectTimeout"),
				configuration.getIntProperty("cluster.edge.readTimeout"),
				configuration.getIntProperty("cluster.edge.chunkWaitTimeout"),
				configuration.getIntProperty("cluster.edge.handshakeTimeout"),
				configuration.getBooleanProperty("cluster.ssl.disableCertificateValidation", false)
			);
	}

	@Deprecated
	public InputStream getClusterDataStream(String nodeId, User user, long dataSourceRunId, long dataDestinationRunId, String graphElementId) {
		// Opens a data pipe on the node with a POST whose parameters are all in the query string
		// and whose body is empty.
		URL url = buildNodeUrl(nodeId, "clusterDataPipe");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		params.put("dataSourceRunId", Long.toString(dataSourceRunId));
		params.put("dataDestinationRunId", Long.toString(dataDestinationRunId));
		params.put("graphElementId", graphElementId);

		try {
			// No timeouts are set, so the library defaults apply to the pipe.
			RequestConfig config = RequestConfig.custom().build();
			CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config).disableRedirectHandling().build();
			
			List<NameValuePair> paramList = new ArrayList<>();
			for(Entry<String, String> entry : params.entrySet()) {
				paramList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}

			URI uri = new URIBuilder()
				.setScheme(url.getProtocol())
				.setHost(url.getHost())
				.setPort(url.getPort())
				.setPath(url.getPath())
				.addParameters(paramList)
				.build();
		
			HttpPost httpPost = new HttpPost(uri);
			InputStream resultStream = null;
			try {
				// Handled like executeGetRequest: a 200 answer returns a stream that holds the
				// request and client, a 404 closes the client and returns null, and any other
				// status throws.
				CloseableHttpResponse resp = httpClient.execute(httpPost);
				final int statusCode = resp.getStatusLine().getStatusCode();
				if (statusCode == 200) {
				    resultStream = resp.getEntity().getContent();
					return new HttpMethodInputStream(resultStream, httpPost, httpClient);
				} else if (statusCode != 404){
					httpClient.close();
					throw new CloverServerException("From URL:" + url + " returned status:" + statusCode + " " + resp.getEntity().getContent());
				} else {
					httpClient.close();
					return null;
				}
			} catch(Exception ex) {
				log.error(ex.getMessage(), ex);
				try {
					FileUtils.close(resultStream);
				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug(e.getMessage(), e);
					}
				}
				throw new CloverServerException(ex.getMessage(), ex);
			} 
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new CloverServerException(ex.getMessage(), ex);
		} 
	}
	
	public void getStorageContentInZip(String nodeId, User user, String sandbox, OutputStream stream) {
		URL url = buildNodeUrl(nodeId, "downloadStorage");

		Map<String, String> params = new HashMap<>();
		params.put("sessionToken", security.createSessionToken(user, null));
		params.put("clusterToken", clusterToken(nodeId));
		params.put("storage", sandbox);
		
		InputStreamHandler handler = executeGetRequest(url, params, 60000, false);
		try {
			// The whole zip from the node is copied into the caller's stream; copy errors are
			// logged and rethrown as CloverServerException.
			FileCopyUtils.copy(handler.getInputStream(), stream);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CloverServerException(e.getMessage(), e);
		}
	}

	/**
	 * Copy sandbox item from source sandbox to target sandbox.
	 */
	public Response<SandboxItem> copySandboxFile(Storage sandboxFrom, String sourcePath, Storage sandboxTo, String targetPath, boolean overwrite) {
		// Sets of nodes that hold the whole content of each storage; a partitioned storage may
		// have no such node.
		Set<String> sourceNodes = storagesInfoProvider.wholeContentAvailabilityNodes(sandboxFrom);
		Set<String> targetNodes = storagesInfoProvider.wholeContentAvailabilityNodes(sandboxTo);
		// Without a node holding all of the target there is no place to run the copy, so the call
		// is refused.
		if (targetNodes.isEmpty()) {
			throw new UnsupportedOperationException("No node has whole content of target storage (most probably it's partitioned sandbox). Operations on such storages can be done only per location");
		}
		/*
		 * If exists a node that has whole content of both source and target sandbox,
		 * we can execute copy on such node.
		 */
		Set<String> nodes = sourceNodes;
		// retainAll narrows sourceNodes in place to the nodes that hold both storages.
		nodes.retainAll(targetNodes);
		/*
		 * Try to execute the copy event on a node with the whole content of both
		 * sandboxes.
		 * If such node does not exists, use a node with the whole content
		 * of target sandbox.
		 */
		String copyNodeId = nodes.size() > 0 ?  nodes.iterator().next() : targetNodes.iterator().next();
		// If this node holds both storages, or is the one picked, the copy has to be done locally,
		// so this throws ClusterException instead of calling a node that could route the request
		// back here.
		if(nodes.contains(clusterInfoGatherer.getNodeId()) || copyNodeId.equals(clusterInfoGatherer.getNodeId())) {
			/*
			 * The copy can be done on the current node, a remote call is not needed.
			 */
			throw new ClusterException(String.format("No need for remote execution for copying from storage %s to storage %s, this copy can be done by call to localSandbox manager. Remote call could lead to endless loop", sandboxFrom, sandboxTo));
		}
		// The chosen node receives the request and fetches the item from the source storage into
		// the target itself.
		return clusterConnector.getClusterNodeApi(copyNodeId).fetchSandboxItem(clusterToken(copyNodeId), 
				sandboxFrom.getCode(), 
				sourcePath, 
				sandboxTo.getCode(), 
				targetPath, 
				overwrite);
	}

	public Response<Lock> approveLock(String nodeId, Lock lock) {
		return clusterConnector.getClusterNodeApi(nodeId).approveLock(clusterToken(nodeId), lock);
	}
	
	public Response<Boolean> isLockValid(String nodeId, Lock lock) {
		return clusterConnector.getClusterNodeApi(nodeId).isLockValid(clusterToken(nodeId), lock);
	}
	
	/**
	 * Move items from source sandbox to target sandbox.
	 */
	public Response<List<SandboxItem>> moveSandboxFile(String nodeId, Storage sandboxFrom, String sourcePath, Storage sandboxTo, String targetPath, boolean overwrite) {
		// Node choice works as in copySandboxFile; the difference is that the node is asked to
		// fetch all items under the source path.
		Set<String> sourceNodes = storagesInfoProvider.wholeContentAvailabilityNodes(sandboxFrom);
		Set<String> targetNodes = storagesInfoProvider.wholeContentAvailabilityNodes(sandboxTo);
		if (targetNodes.isEmpty()) {
			throw new UnsupportedOperationException("No node has whole content of target storage (most probably it's partitioned sandbox). Operations on such storages can be done only per location");
		}
		/*
		 * If exists a node that has both source and target sandbox available,
		 * we can execute the operation on such node.
		 */
		Set<String> nodes = sourceNodes;
		nodes.retainAll(targetNodes);
		/*
		 * Try to execute the operation on a node with the whole content of both
		 * sandboxes.
		 * If such node does not exists, use a node with the whole content
		 * of target sandbox.
		 */
		String copyNodeId = nodes.size() > 0 ?  nodes.iterator().next() : targetNodes.iterator().next();
		// Same guard as in the copy: this node holding both storages, or being the one picked,
		// throws ClusterException.
		if(nodes.contains(clusterInfoGatherer.getNodeId()) || copyNodeId.equals(clusterInfoGatherer.getNodeId())) {
			/*
			 * The operation can be done on the current node, a remote call is not needed.
			 */
			throw new ClusterException(String.format("No need for remote execution for copying from storage %s to storage %s, this copy can be done by call to localSandbox manager. Remote call could lead to endless loop", sandboxFrom, sandboxTo));
		}
		return clusterConnector.getClusterNodeApi(copyNodeId).fetchSandboxItems(clusterToken(copyNodeId), 
				sandboxFrom.getCode(), 
				sourcePath, 
				sandboxTo.getCode(), 
				targetPath, 
				overwrite);
	}
	
	/**
	 * Create a new local temp space on remote node.
	 * 
	 * @param tempSpace temp space to create, its node ID selects the node
	 */
	public Response<Boolean> createSingleLocalTempSpace(ServerTempSpace tempSpace) {
		String nodeId = tempSpace.getNodeId();
		// The temp space is created on the node through its clearTempSpace call; the node ID is
		// taken from the temp space itself.
		Response<Boolean> response = clusterConnector.getClusterNodeApi(nodeId).clearTempSpace(clusterToken(nodeId), tempSpace);
		// The result is logged at ERROR when the response type is error, and at INFO otherwise,
		// for this and the other temp space calls.
		log.log(response.getType() == ResponseType.error ? Level.ERROR : Level.INFO,
				"Create temp space " + tempSpace + " on node " + nodeId 
				+ " with result: " + response);
		return response;
	}

	/**
	 * Disable temp space on a node
	 * 
	 * @param tempSpace temp space to disable
	 */
	public Response<Boolean> disableTempSpace(ServerTempSpace tempSpace) {
		String nodeId = tempSpace.getNodeId();
		Response<Boolean> response = clusterConnector.getClusterNodeApi(nodeId).disableTempSpace(clusterToken(nodeId), tempSpace);
		log.log(response.getType() == ResponseType.error ? Level.ERROR : Level.INFO,
				"Disable temp space " + tempSpace + " on node " + nodeId 
				+ " with result: " + response);
		return response;
	}

	/**
	 * Enable temp space on a node
	 * 
	 * @param tempSpace temp space to enable
	 */
	public Response<Boolean> enableTempSpace(ServerTempSpace tempSpace) {
		String nodeId = tempSpace.getNodeId();
		Response<Boolean> response = clusterConnector.getClusterNodeApi(nodeId).enableTempSpace(clusterToken(nodeId), tempSpace);
		log.log(response.getType() == ResponseType.error ? Level.ERROR : Level.INFO,
				"Enable temp space " + tempSpace + " on node " + nodeId 
				+ " with result: " + response);
		return response;
	}

	/**
	 * Deletes temp space on its node.
	 * 
	 * @param tempSpace temp space
	 * @param checkOnly true to only check whether the temp space can be deleted
	 * @param ignoreFinished true to ignore run directories of finished runs
	 * @param deleteFiles true to delete the temp space's directory too
	 * @throws IOException IO exception occured during deleting folder from filesystem
	 * @throws TempspaceUsedException when running jobs use the temp space
	 */
	public Response<Boolean> deleteTempSpace(ServerTempSpace tempSpace, boolean checkOnly,
			boolean ignoreFinished, boolean deleteFiles) throws IOException, TempspaceUsedException {
		String nodeId = tempSpace.getNodeId();
		// The node does the check or the delete; IOException and TempspaceUsedException from it
		// pass straight to the caller.
		Response<Boolean> response = clusterConnector.getClusterNodeApi(nodeId).deleteTempSpace(
				clusterToken(nodeId), tempSpace, checkOnly, ignoreFinished, deleteFiles);
		log.log(response.getType() == ResponseType.error ? Level.ERROR : Level.INFO,
				"Delete temp space " + tempSpace + " on node " + nodeId 
				+ " with result: " + response);
		return response;
	}
	
	/**
	 * Retrieves information about all currently existing temp spaces on given node.
	 */
	@Deprecated
	public List<TempSpaceInfo> getLocalTempSpaces(String nodeId) {
		return clusterConnector.getClusterNodeApi(nodeId).getTempSpaceInfos(clusterToken(nodeId));
	}
	
	/**
	 * Gets the list of active run IDs using the specified temp space
	 * @param tempSpace Temp space to get IDs of running graphs using this temp space
	 * @return List of active run IDs using the temp space.
	 */
	public Response<Collection<Long>> getRunIdsUsingTempSpace(String nodeId, ServerTempSpace tempSpace) {
		return clusterConnector.getClusterNodeApi(nodeId).getRunIdsUsingTempSpace(clusterToken(nodeId), tempSpace);
	}

	/**
	 * Try to create location root folder.
	 */
	public Response<Boolean> createLocationRoot(String nodeId, SandboxLocation location) {
		return clusterConnector.getClusterNodeApi(nodeId).createLocationRoot(clusterToken(nodeId), location);
	}
	
	

	public Response<Object> validateStorageRoot(String nodeId, Storage storage) {
		return clusterConnector.getClusterNodeApi(nodeId).validateStorageRoot(clusterToken(nodeId), storage);
	}
	
	public List<EdgeDebugInfo> getEdgeDebugInfo(String nodeId, long runId, String edgeId) {
		return clusterConnector.getClusterNodeApi(nodeId).getEdgeDebugInfo(clusterToken(nodeId), runId, edgeId);
	}
	
	public void archive(String nodeId, User user, TaskArchivator originator, ArchiveRequest archiveRequest) {
		clusterConnector.getClusterNodeApi(nodeId).archive(clusterToken(nodeId), user, originator, archiveRequest);
	}
	
	public void archiveCallback(String nodeId, Response<Object> response, ArchiveRequest archiveRequest) {
		clusterConnector.getClusterNodeApi(nodeId).archiveCallback(clusterToken(nodeId), response, archiveRequest);
	}

	
	public NodeInfo getClusterNodeInfo(String nodeId) {
		// Asks for node information without a cluster token, either by node ID or by the URL
		// variant below.
		return clusterConnector.getClusterNodeApi(nodeId).getNodeInfo();
	}
	
	public NodeInfo getClusterNodeInfo(URL httpUrl) {
		return clusterConnector.getClusterNodeApi(httpUrl).getNodeInfo();
	}
	
	public Response<String> getLogTail(String nodeId, LogType type, LocalDateTime since) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).getLogTail(clusterToken(nodeId), type, since);
		} catch (Exception e) { // do not interrupt command
			Response<String> response = new Response<>();
			response.setBean(null);
			response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY).addParam(nodeId));
			return response;
		}	
	}
	
	public Response<Object> setLogTailSize(String nodeId, LogType type, int byteCount) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).trimLog(clusterToken(nodeId), type, byteCount);
		} catch (Exception e) { // do not interrupt command
			Response<Object> response = new Response<>();
			// On failure the body is set to 0 and the unavailable message is added.
			response.setBean(0);
			response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY).addParam(nodeId));
			return response;
		}	
	}
	
	public Response<Integer> getLogTailSize(String nodeId, LogType type) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).getLogSize(clusterToken(nodeId), type);
		} catch (Exception e) { // do not interrupt command
			Response<Integer> response = new Response<>();
			response.setBean(0);
			response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY).addParam(nodeId));
			return response;
		}	
	}
	
	public Response<NodeStatus> suspend(String nodeId, SuspendCommand command) {
		try {
			// A failure yields a response with no body and only the unavailable message; the
			// exception itself is not attached.
			return clusterConnector.getClusterNodeApi(nodeId).suspend(clusterToken(nodeId), command);
		} catch (Exception e) { // do not interrupt command
			Response<NodeStatus> response = new Response<>();
			response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY).addParam(nodeId));
			return response;
		}		
	}
	
	public Response<NodeStatus> resume(String nodeId, SuspendCommand command) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).resume(clusterToken(nodeId), command);
		} catch (Exception e) { // do not interrupt command
			Response<NodeStatus> response = new Response<>();
			// Unlike suspend, the caught exception is attached to the message.
			response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY, e).addParam(nodeId));
			return response;
		}		
	}
	
	public Response<Object> validate(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).validate(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			// For the entity calls, a failure becomes a response with the call-failed message and
			// the exception, so the caller decides how to treat a node that could not answer.
			return createErrorResponse(nodeId, e);
		}		
	}
	
	public Response<Object> preUpdate(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).preUpdate(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			return createErrorResponse(nodeId, e);
		}
	}
	
	public Response<Object> preCreate(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).preCreate(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			return createErrorResponse(nodeId, e);
		}
	}
	
	public Response<Object> updated(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).updated(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			return createErrorResponse(nodeId, e);
		}
	}
	
	public Response<Object> created(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).created(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			return createErrorResponse(nodeId, e);
		}
	}
	
	public Response<Object> preDelete(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).preDelete(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			return createErrorResponse(nodeId, e);
		}
	}
	
	public Response<Object> deleted(String nodeId, Object entity) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).deleted(clusterToken(nodeId), entity);
		} catch (Exception e) { // do not interrupt command
			return createErrorResponse(nodeId, e);
		}
	}
	
	private Response<Object> createErrorResponse(String nodeId, Throwable e) {
		// ThreadDeath is rethrown so that stopping a thread is not turned into an ordinary error
		// response.
		if (e instanceof ThreadDeath) {
			throw (ThreadDeath) e;
		}
		
		Response<Object> response = new Response<>();
		// The response has no body, only the call-failed message naming the node and carrying the
		// exception.
		response.addMessage(Message.createKeyMsg(MessageType.error, CALL_FAILED_MESSAGE_KEY, e).addParam(nodeId));
		return response;
	}
	
	private <T> Response<T> createUnavailableResponse(Response<T> response, String nodeId, Throwable e) {
		// Adds the unavailable message to the given response, naming the node, and returns the
		// same object with its body left as it was.
		response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY).addParam(nodeId));
		return response;
	}
	
	public Response<String> resolvePlaceholders(String nodeId, String string) {
		try {
			// On failure the caller gets a null body and the unavailable message instead of the
			// resolved string.
			return clusterConnector.getClusterNodeApi(nodeId).resolvePlaceholders(clusterToken(nodeId), string);
		} catch (Exception e) { // do not interrupt command
			Response<String> response = new Response<>();
			response.setBean(null);
			response.addMessage(Message.createKeyMsg(MessageType.error, UNAVAILABLE_MESSAGE_KEY).addParam(nodeId));
			return response;
		}
	}
	
	public Response<Boolean> reloadLicense(String nodeId) {
		// Not wrapped like the calls around it, so a failure to reach the node reaches the caller
		// as an exception.
		return clusterConnector.getClusterNodeApi(nodeId).reloadLicense(clusterToken(nodeId));
	}
	
	public Response<List<UserAccess>> getUsersAccesses(String nodeId) {
		try {
			// A new empty Response is filled with the unavailable message, so the caller gets no
			// list for an unreachable node.
			return clusterConnector.getClusterNodeApi(nodeId).getUsersAccesses(clusterToken(nodeId));
		} catch (Exception e) { // do not interrupt command
			return createUnavailableResponse(new Response<>(), nodeId, e);
		}
	}
	
	public Response<List<SandboxItemDifference>> synchronizeStorageIndex(String nodeId, String sandboxCode, FileFilter fileFilter, List<SandboxItem> indexedItems) {
		try {
			return clusterConnector.getClusterNodeApi(nodeId).synchronizeStorageIndex(clusterToken(nodeId), sandboxCode, fileFilter, indexedItems);
		} catch (Exception e) { // do not interrupt command
			return createUnavailableResponse(new Response<>(), nodeId, e);
		}
	}
	
	public List<RunEvent> takeDebugEvents(String nodeId, User currentUser, Collection<Long> runIDs) {
		// The debug calls pass the user along with the node token, and any failure reaches the
		// caller as an exception.
		return clusterConnector.getClusterNodeApi(nodeId).takeDebugEvents(clusterToken(nodeId), currentUser, runIDs);
	}
	
	public List<org.jetel.ctl.debug.Thread> getThreads(String nodeId, User currentUser, long runID) {
		return clusterConnector.getClusterNodeApi(nodeId).getThreads(clusterToken(nodeId), currentUser, runID);
	}
	
	public List<StackFrame> getStackFrames(String nodeId, User currentUser, long runID, long threadID) {
		return clusterConnector.getClusterNodeApi(nodeId).getStackFrames(clusterToken(nodeId), currentUser, runID, threadID);
	}
	
	public void resumeThread(String nodeId, User currentUser, long runID, Long threadID) {
		clusterConnector.getClusterNodeApi(nodeId).resumeThread(clusterToken(nodeId), currentUser, runID, threadID);
	}
	
	public void suspendThread(String nodeId, User currentUser, long runID, Long threadID) {
		clusterConnector.getClusterNodeApi(nodeId).suspendThread(clusterToken(nodeId), currentUser, runID, threadID);
	}
	
	public void addBreakpoints(String nodeId, User currentUser, Collection<Long> runIDs,  List<Breakpoint> breakpoints) {
		clusterConnector.getClusterNodeApi(nodeId).addBreakpoints(clusterToken(nodeId), currentUser, runIDs,  breakpoints);
	}
	
	public void removeBreakpoints(String nodeId, User currentUser, Collection<Long> runIDs, List<Breakpoint> breakpoints) {
		clusterConnector.getClusterNodeApi(nodeId).removeBreakpoints(clusterToken(nodeId), currentUser, runIDs, breakpoints);
	}
	
	public void modifyBreakpoint(String nodeId, User currentUser, Collection<Long> runIDs, Breakpoint breakpoint) {
		clusterConnector.getClusterNodeApi(nodeId).modifyBreakpoint(clusterToken(nodeId), currentUser, runIDs, breakpoint);
	}
	
	public void setBreakingEnabled(String nodeId, User currentUser, Collection<Long> runIDs, boolean breakingEnabled) {
		clusterConnector.getClusterNodeApi(nodeId).setBreakingEnabled(clusterToken(nodeId), currentUser, runIDs, breakingEnabled);
	}
	
	public void stepThread(String nodeId, User currentUser, long runID, long threadID, CommandType command) {
		clusterConnector.getClusterNodeApi(nodeId).stepThread(clusterToken(nodeId), currentUser, runID, threadID, command);
	}
	
	public void runToLine(String nodeId, User currentUser, long runID, long threadID, RunToMark runToMark) {
		clusterConnector.getClusterNodeApi(nodeId).runToLine(clusterToken(nodeId), currentUser, runID, threadID, runToMark);
	}
	
	public ListVariableResult listVariables(String nodeId, User currentUser, long runID, long threadID, int frameDepth, boolean includeGlobals) {
		return clusterConnector.getClusterNodeApi(nodeId).listVariables(clusterToken(nodeId), currentUser, runID, threadID, frameDepth, includeGlobals);	
	}
	
	/**
	 * The expression result is returned as a plain Object, and the checked Exception in the
	 * signature lets node failures pass through.
	 */
	public Object evaluateExpression(String nodeId, User currentUser, String expression, long runID, long threadID, int frameDepth) throws Exception {
		return clusterConnector.getClusterNodeApi(nodeId).evaluateExpression(clusterToken(nodeId), currentUser, expression, runID, threadID, frameDepth);
	}
	
	public Response<List<ListenerTaskEvent>> getListenerEvents(String nodeId, AbstractEventListener listener) {
		return clusterConnector.getClusterNodeApi(nodeId).getListenerEvents(clusterToken(nodeId), listener);
	}
	
	public String getRemoteEdgeDataSourceLocation(String nodeId, long runId) {
		return clusterConnector.getClusterNodeApi(nodeId).getRemoteEdgeDataSourceLocation(clusterToken(nodeId), runId);
	}
	
	public void updateInvocationHistory(String nodeId, List<HealthMonitorInfoWithHistory> infos) {
		clusterConnector.getClusterNodeApi(nodeId).updateInvocationHistory(clusterToken(nodeId), infos);
	}
	
	public <T> void processCallback(final String tokenOwnerNodeId, ClusterCallExecutor.InvocationHandle callback, Response<T> response) {
		ClusterNodeApi clusterNodeApi;
		
		// When the token owner is this node, the local API is called directly instead of going
		// through the connector.
		if(Objects.equals(clusterInfoGatherer.getNodeId(), tokenOwnerNodeId)) {
			// no need to use cluster node api proxy for local call
			clusterNodeApi = this.clusterNodeApi;
		} else {
			clusterNodeApi = clusterConnector.getClusterNodeApi(tokenOwnerNodeId);
		}
		
		// The token is made for the owner node in both cases, so the local call gets the same kind
		// of token as a remote one.
		clusterNodeApi.processCallback(clusterToken(tokenOwnerNodeId), callback, response);
	}

}
