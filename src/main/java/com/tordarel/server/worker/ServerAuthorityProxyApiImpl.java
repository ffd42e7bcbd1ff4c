/*
 * Answers the calls a worker process makes back to the server for a running job, each keyed by the
 * caller's runId. Most methods resolve the run's server authority proxy through the inherited
 * getServerAuthorityProxy and forward the other arguments to it. The file-handle methods expand a
 * sandbox path into storage parts and describe each one as a local file or as a remote entry. The
 * remote-edge methods pair the caller with the worker at the other end of an edge. The kill
 * methods have asynchronous variants that run on the injected thread pool and report back through
 * the worker's state under a requestId.
 */
package com.tordarel.server.worker;

import com.tordarel.server.authority.GraphRunHandle;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.sandbox.SandboxManager2.StorageAndPath;
import com.tordarel.server.sandbox.StoragesInfoProvider;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.api.ClasspathConfiguration;
import com.tordarel.server.worker.commons.api.Heartbeat;
import com.tordarel.server.worker.commons.api.ServerAuthorityProxyApi;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.runtime.CommonServerAuthorityProxy.WorkerInfo4FileApportioning;
import com.tordarel.server.worker.commons.utils.LoggingProxy;
import com.tordarel.server.worker.commons.utils.WrapExceptionProxy;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.SerializableException;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy.RunStatus;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.metadata.DataRecordMetadata;

/*
 * Receives server services through @Resource setters and implements the
 * ServerAuthorityProxyApi of the Client-Worker protocol.
 */
public class ServerAuthorityProxyApiImpl extends WorkerJobAccessor implements ServerAuthorityProxyApi {

	private static Logger log = Logger.getLogger(ServerAuthorityProxyApiImpl.class);

	private SandboxManager2 sandboxManager;
	private SecurityService security;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterProxy clusterProxy;
	private StoragesInfoProvider storagesInfoProvider;
	/**
	 * Injected under the name "threadPool"; it runs the AsyncTask instances that killJobAsync and
	 * killExecutionGroupAsync create.
	 */
	private Executor executor;
	private ServerFacade serverFacade;
	
	/**
	 * Builds the layers from the inside out: ApiProxyFactory's proxy of impl, then
	 * WrapExceptionProxy, then a LoggingProxy tagged "ServerAuthorityProxyApi", then
	 * RestrictedWorkerProxy bound to the inherited workerManager. An incoming call passes through
	 * them outermost first. The argument impl, not this, is what gets wrapped.
	 */
	public ServerAuthorityProxyApi installLoggingProxies(ServerAuthorityProxyApiImpl impl) {
		return RestrictedWorkerProxy.createProxy(
				LoggingProxy.newInstance("ServerAuthorityProxyApi",
						WrapExceptionProxy.newInstance(ApiProxyFactory.createProxy(impl, ServerAuthorityProxyApi.class), ServerAuthorityProxyApi.class),
						ServerAuthorityProxyApi.class), ServerAuthorityProxyApi.class, workerManager);
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource
	public void setStoragesInfoProvider(StoragesInfoProvider storagesInfoProvider) {
		this.storagesInfoProvider = storagesInfoProvider;
	}

	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	@Resource(name="threadPool")
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}
	
	/**
	 * runId is ignored and the input comes back with a prefix, so "ping" returns "SAP_API: ping".
	 */
	@Override
	public String echo(long runId, String input) {
		return "SAP_API: "+input;
	}
	
	/**
	 * Gets user to perform operation with. 
	 */
	private User resolveUser(long runId) {
		if(runId == 0) { // no run given, use the system user
			return security.getSystemUser();
		}
		IRuntimeEnvironment re = getRunningLocalJob(runId);
		if(re == null) { // no locally running job, use the system user
			return security.getSystemUser();
		} else {
			// The owner of the running local job; the system-user fallbacks above apply only when
			// runId is 0 or names no running local job.
			return re.getUser();
		}
	}

	/**
	 * Resolves the path through the run's proxy with read permission and expands the result into
	 * the file parts that sandboxManager reports. Each part is then described either as a local
	 * file or as an HTTP location on the node that holds it.
	 */
	@Override
	public FileHandle getFileHandleForReading(long runId, String componentId, String sandboxCode, String path) {
		// Every failure, Errors included, is rethrown through SerializableException.wrap.
		try {
			User user = resolveUser(runId);
			StorageAndPath targetResource = getServerAuthorityProxy(runId).getSandboxResource(componentId, sandboxCode, path, true, PermissionType.read);
			List<StorageAndPath> fileParts = sandboxManager.getFileParts(resolveUser(runId), targetResource.storage.getCode(), targetResource.path, PermissionType.read);
			
			// Parts are added in the order getFileParts returned them, and one handle may mix
			// local and remote parts.
			FileHandle result = new FileHandle();
			for(StorageAndPath filePart : fileParts) {
				if(storagesInfoProvider.isAccessibleLocally(filePart.storage)) {
					result.addFilePart(sandboxManager.getLocalFile(user, filePart.storage, filePart.path));
				} else {
					String nodeId = filePart.storage.getNodeId();
					// A remote part carries the owning node's HTTP URL, a new session token for
					// the resolved user, a node token for that node, the storage code and the
					// path.
					result.addFilePart(
							clusterInfoGatherer.getNodeInfo(nodeId).getHttpUrl(),
							security.createSessionToken(user, null),
							security.generateNodeToken(nodeId),
							filePart.storage.getCode(),
							filePart.path);
				}
			}
			
			return result;
		} catch (Throwable t) {
			throw SerializableException.wrap(t);
		}
	}

	/**
	 * Resolves parts as getFileHandleForReading does, but with write permission. For a remote part
	 * it asks the owning node through clusterProxy to accept output for the resource, passing
	 * append and a callback address, and it keeps only the request id that comes back.
	 */
	@Override
	public FileHandle getFileHandleForWriting(long runId, String componentId, String sandboxCode, String path, boolean append) {
		try {
			User user = resolveUser(runId);
			StorageAndPath targetResource = getServerAuthorityProxy(runId).getSandboxResource(componentId, sandboxCode, path, true, PermissionType.write);
			List<StorageAndPath> fileParts = sandboxManager.getFileParts(resolveUser(runId), targetResource.storage.getCode(), targetResource.path, PermissionType.write);
			
			FileHandle result = new FileHandle();
			for(StorageAndPath filePart : fileParts) {
				if(storagesInfoProvider.isAccessibleLocally(filePart.storage)) {
					result.addFilePart(sandboxManager.getLocalFile(user, filePart.storage, filePart.path));
				} else {
					String nodeId = filePart.storage.getNodeId();
					String storageCode = filePart.storage.getCode();
					String path2 = filePart.path;
					
					URI uri = new URI(clusterInfoGatherer.getNodeHttpUrl());
					// A remote part needs the run to be a running local job, because the port
					// comes from its worker state. A null job ends in the catch below.
					int port = getRunningLocalJob(runId).getWorkerState().getApiPort();
					URI callbackApiUrl = new URI(uri.getScheme(), null, uri.getHost(), port, null, null, null);
					String callbackApiUri = callbackApiUrl.toString();
					
					long requestId = clusterProxy.sendSandboxResourceOutputRequest(nodeId, user, storageCode, path2, append, callbackApiUri);
					result.addFilePart(requestId);
				}
			}
			
			return result;
		} catch (Throwable t) {
			throw SerializableException.wrap(t);
		}
	}
	
	@Override
	public ClasspathConfiguration getClasspathConfiguration(long runId, String jobUrl) {
		return getServerAuthorityProxy(runId).getClasspathConfiguration(jobUrl);
	}

	@Override
	public RunStatus executeGraph(long runId, String location, GraphRuntimeContext context) {
		return getServerAuthorityProxy(runId).executeGraph(location, context);
	}

	@Override
	public RunStatus executeWranglerJob(long runId, String location, GraphRuntimeContext context) {
		return getServerAuthorityProxy(runId).executeWranglerJob(location, context);
	}

	/**
	 * runId only selects the caller's proxy; requestedRunId names the run whose status is
	 * returned, and false is always passed as the last argument.
	 */
	@Override
	public RunStatus getRunStatus(long runId, long requestedRunId, List<TrackingEvent> trackingEvents, Long timeout) throws InterruptedException {
		return getServerAuthorityProxy(runId).getRunStatus(requestedRunId, trackingEvents, timeout, false);
	}

	@Override
	public boolean makeDirectories(long runId, String sandbox, String path, boolean createParents) {
		return getServerAuthorityProxy(runId).makeDirectories(sandbox, path, createParents);
	}

	@Override
	public Collection<String> resolveAllFiles(long runId, String sandboxCode, String path) {
		return getServerAuthorityProxy(runId).resolveAllFiles(sandboxCode, path);
	}

	@Override
	public String getSecureParamater(long runId, String paramName, String paramValue) {
		return getServerAuthorityProxy(runId).getSecureParamater(paramName, paramValue);
	}

	@Override
	public String getSecret(long runId, String managerCode, String secretKey) {
		return getServerAuthorityProxy(runId).getSecretValue(managerCode, secretKey);
	}

	@Override
	public File newTempFile(long runId, String prefix, String extension, int type) throws TempFileCreationException {
		return getServerAuthorityProxy(runId).newTempFile(prefix, extension, type);
	}

	@Override
	public File newTempDir(long runId, String prefix, int policy) throws TempFileCreationException {
		return getServerAuthorityProxy(runId).newTempDir(prefix, policy);
	}

	/**
	 * runId selects the proxy, while jobRunId names the job to kill.
	 */
	@Override
	public List<RunStatus> killJob(long runId, long jobRunId, boolean recursive) {
		return getServerAuthorityProxy(runId).killJob(jobRunId, recursive);
	}
	
	/**
	 * Returns at once. The AsyncTask constructor runs on the calling thread, so a run without a
	 * running local job fails here, while the kill and the reply under requestId happen later on
	 * the executor.
	 */
	@Override
	public void killJobAsync(final long runId, final long jobRunId, final boolean recursive, int requestId) {
		AsyncTask<List<RunStatus>> task = new AsyncTask<List<RunStatus>>(runId, requestId) {

			@Override
			public List<RunStatus> runKillJob() {
				return ServerAuthorityProxyApiImpl.this.killJob(runId, jobRunId, recursive);
			}

		};

		executor.execute(task);
	}

	@Override
	public List<RunStatus> killExecutionGroup(long runId, String executionGroupId, boolean recursive) {
		return getServerAuthorityProxy(runId).killExecutionGroup(executionGroupId, recursive);
	}
	
	@Override
	public void killExecutionGroupAsync(final long runId, final String executionGroupId, final boolean recursive, int requestId) {
		AsyncTask<List<RunStatus>> task = new AsyncTask<List<RunStatus>>(runId, requestId) {

			@Override
			public List<RunStatus> runKillJob() {
				return ServerAuthorityProxyApiImpl.this.killExecutionGroup(runId, executionGroupId, recursive);
			}

		};

		executor.execute(task);
	}
	
	
	/**
	 * Runs one queued operation and reports its result or exception to the worker of the run it
	 * was created for, tagged with requestId.
	 */
	abstract class AsyncTask<T> implements Runnable {

		private final WorkerOperations workerHandle;
		private final int requestId;
		
		public AsyncTask(long runId, int requestId) throws IllegalArgumentException{
			this.requestId = requestId;
			// The outer requireNonNull rejects a missing job and the inner one rejects missing
			// worker state, each with a NullPointerException.
			this.workerHandle = Objects.requireNonNull(Objects.requireNonNull(getRunningLocalJob(runId)).getWorkerState());
		}
		
		public abstract T runKillJob() throws Exception;

		@Override
		public void run() {
			// An Exception from runKillJob or from sendResponse ends in sendError. Errors are not
			// caught and reach the executor.
			try {
				T response = runKillJob();
				workerHandle.sendResponse(requestId, response);
			} catch (Exception e) {
				// Logged only at debug level; the worker learns of the failure through sendError.
				log.debug("Asynchronous execution failed", e);
				this.workerHandle.sendError(requestId, e);
			}
		}
	}

	@Override
	public long getRemoteEdgeRunId(long runId, String edgeId) {
		return getServerAuthorityProxy(runId).getRemoteEdgeRunId(edgeId);
	}

	/**
	 * Walks the caller's worker plan to find the worker at the other end of edgeId, then returns
	 * an edge id and the URL to read from. The runtime environment must be a TransformationJob, or
	 * the cast throws.
	 */
	@Override
	public RemoteEdgeDataSourceLocation getRemoteEdgeDataSourceLocation(long runId, String edgeId) {
		TransformationJob job = (TransformationJob)getServerAuthorityProxy(runId).getRuntimeEnvironment();
		String localNodeId = job.getRunRecord().getNodeId();
		GraphRunHandle worker = job.getWorkerById(job.getWorkers().get(runId).getPlan().getRemoteEdge(edgeId).getRemoteWorkerId());
		
		long remoteRunId = worker.getRunId();
		String remoteNodeId = worker.getNodeId();

		// The remote worker is the source side and the caller is the target side.
		WorkerEdgeId remoteEdgeId = new WorkerEdgeId(remoteNodeId, remoteRunId, localNodeId, runId, edgeId);

		String dataSourceUrl = null;
		if (clusterInfoGatherer.getNodeId().equals(remoteNodeId)) {
			int port = ((TransformationJob)localExecutionManager.getRunningJobsUnmodifiable().get(remoteRunId)).getWorkerState().getApiPort();
			dataSourceUrl = "http://localhost:" + port;
		} else
			dataSourceUrl = clusterProxy.getRemoteEdgeDataSourceLocation(remoteNodeId, remoteRunId);

		return new RemoteEdgeDataSourceLocation(remoteEdgeId, dataSourceUrl);
	}

	/**
	 * Finds the remote worker as the source-location method does, but names the caller as the
	 * source and the remote worker as the target, with no URL.
	 */
	@Override
	public RemoteEdgeDataTargetLocation getRemoteEdgeDataTargetLocation(long runId, String edgeId) {
		TransformationJob job = (TransformationJob)getServerAuthorityProxy(runId).getRuntimeEnvironment();
		String localNodeId = job.getRunRecord().getNodeId();
		GraphRunHandle worker = job.getWorkerById(job.getWorkers().get(runId).getPlan().getRemoteEdge(edgeId).getRemoteWorkerId());
		
		long remoteRunId = worker.getRunId();
		String remoteNodeId = worker.getNodeId();

		WorkerEdgeId remoteEdgeId = new WorkerEdgeId(localNodeId, runId, remoteNodeId, remoteRunId, edgeId);

		return new RemoteEdgeDataTargetLocation(remoteEdgeId);
	}
	
	/**
	 * Issues a token for the user of the run's environment; unlike resolveUser, it has no
	 * system-user fallback.
	 */
	public String createSessionToken(long runId) {
		return security.createSessionToken(getServerAuthorityProxy(runId).getRuntimeEnvironment().getUser(), null);
	}
	
	/**
	 * runId is unused. Any exception from getUser is logged and turned into false.
	 */
	public boolean verifySessionToken(long runId, String sessionToken) {
		try {
			// getUser throws an exception if sessionToken is not valid, 
			// otherwise it returns a valid user
			serverFacade.getUser(sessionToken);
			return true;
		} catch(Exception e) {
			log.error("Failed to verify session token", e);
			return false;
		}
	}
	
	public boolean isHttpContextAvailable(long runId) {
		return getServerAuthorityProxy(runId).isHttpContextAvailable();
	}

	@Override
	public boolean isPartitioningEnabled(long runId) {
		return getServerAuthorityProxy(runId).isPartitioningEnabled();
	}

	@Override
	public Map<String, String> getAuthorityConfiguration(long runId) {
		return getServerAuthorityProxy(runId).getAuthorityConfiguration();
	}

	/**
	 * Unlike the neighbouring delegations, this one passes exceptions through
	 * SerializableException.wrap.
	 */
	@Override
	public WorkerInfo4FileApportioning getWorkerInfo4FileApportioning(long runId, String host, String userInfo) {
		try {
			return getServerAuthorityProxy(runId).getWorkerInfo4FileApportioning(host, userInfo);
		} catch(Exception e) {
			throw SerializableException.wrap(e);
		}
	}

	@Override
	public Long getParentRunId(long runId) {
		return getServerAuthorityProxy(runId).getParentGraphEnvironment().getRunRecord().getId();
	}

	@Override
	public void heartbeat(long runId, Heartbeat heartbeat) {
		// runId is ignored and the heartbeat goes to the inherited workerManager's worker state. A
		// WorkerShutdownException is logged and swallowed, so the caller sees a normal return.
		try {
			this.workerManager.getWorkerState().handleHeartbeat(heartbeat);
		} catch (WorkerShutdownException e) {
			log.error("Cannot get worker", e);
		}		
	}

	@Override
	public String getOAuth2AccessToken(long runId, String connectionId, Properties connectionProperties, boolean forceRefresh) {
		return getServerAuthorityProxy(runId).getOAuth2AccessToken(connectionId, connectionProperties, forceRefresh);
	}

	@Override
	public OAuth2ConnectionStatus isOAuth2ConnectionAuthorized(long runId, String connectionId, Properties connectionProperties) {
		return getServerAuthorityProxy(runId).isOAuth2ConnectionAuthorized(connectionId, connectionProperties);
	}

	@Override
	public List<Long> insertToDataSet(long runId, String dataSetTempId, List<DataSetRecord> records) {
		return getServerAuthorityProxy(runId).insertToDataSet(dataSetTempId, records);
	}

	@Override
	public List<String> commitDataSetRecords(long runId, String dataSetTempId, List<Long> records, boolean validate) {
		return getServerAuthorityProxy(runId).commitDataSetRecords(dataSetTempId, records, validate);
	}

	@Override
	public DataRecordMetadata getDataSetMetadata(long runId, String dataSetTempId, boolean withErrorField) {
		return getServerAuthorityProxy(runId).getDataSetMetadata(dataSetTempId, withErrorField);
	}
	
}
