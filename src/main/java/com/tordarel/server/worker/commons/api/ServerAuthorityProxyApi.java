package com.tordarel.server.worker.commons.api;

import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.runtime.CommonServerAuthorityProxy;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetel.datamanager.DataSetRecord;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.SandboxUrlUtils;

/**
 * Contains worker methods for worker side {@link AbstractAuthorityProxy} 
 * 
 */
public interface ServerAuthorityProxyApi {
	
	/**
	 * Exports a test echo method
	 */
	public String echo(long runId, String message);
	
	/**
	 * Returns a configuration of the classpath that should be used in the running job.
	 * 
	 * @param runId
	 * @param jobUrl
	 */
	public ClasspathConfiguration getClasspathConfiguration(long runId, String jobUrl);

	/**
	 * Starts execution of a new graph. The method returns when the job has run finished.
	 * 
	 * @param runId run ID of the sender
	 * @param graphPath path of the graph to run
	 * @return exit status of the run
	 */
	public IAuthorityProxy.RunStatus executeGraph(long runId, String graphPath, GraphRuntimeContext runtimeContext);

	/**
	 * Executes Wrangler job on master node. 
	 * @param runId run ID of the sender
	 * @param runtimeContext Master node settings
	 * @return exit status of the run
	 */
	public IAuthorityProxy.RunStatus executeWranglerJob(long runId, String fileUrl, GraphRuntimeContext runtimeContext);
	
	/**
	 * Retrieves the status of the given graph
	 * 
	 * @param runId
	 * @param jobId
	 * @param events
	 * @param timeout
	 * @throws InterruptedException
	 * @return run status of the requested run
	 */
	public IAuthorityProxy.RunStatus getRunStatus(long runId, long jobId, List<TrackingEvent> events,
			Long timeout) throws InterruptedException;
	
	/**
	 * returns a remote input stream for file on master
	 * 
	 * @param operationId
	 * @param componentId
	 * @param sandboxCode
	 * @param path
	 * 
	 */
	public FileHandle getFileHandleForReading(long operationId, String componentId, String sandboxCode, String path);

	/**
	 * returns a remote output stream for file on master
	 * 
	 * @param operationId
	 * @param componentId
	 * @param sandboxCode
	 * @param path
	 * @param append
	 * 
	 */
	public FileHandle getFileHandleForWriting(long operationId, String componentId, String sandboxCode, String path, boolean append);
	
	/**
	 * creates a local directory on master to local path (relative on sandbox or absolute)
	 * 
	 * @param operationId
	 * @param sandboxCode sandbox code or null
	 * @param localPath local path to file or directory (relative on sandbox or absolute)
	 * @param createParents if specified, creates all parent directories
	 * @return true if new directory was created
	 */
	public boolean makeDirectories(long operationId, String sandboxCode, String localPath, boolean createParents);
	
	/**
	 * Returns list of all Master local paths to files specified by path expression.
	 * @param runId
	 * @param sandboxCode - sandbox code or null
	 * @param path - path to file or directory (relative on sandbox or absolute, URL, sandbox URL)
	 */
	public Collection<String> resolveAllFiles(long runId, String sandboxCode, String path);
	
	/**
	 * Returns an encrypted graph parameter from Master. The parameter value is refrenced
	 * by {@link EncryptUtils#ENCRYPTED_PREFIX}.
	 * 
	 * @param runId run ID of the sender
	 * @param paramName
	 * @param paramValue
	 */
	public String getSecureParamater(long runId, String paramName, String paramValue);

	/**
	 * Returns an encrypted secret value from Master.  The value is determined by the
	 * given secret identifier.
	 * @param runId
	 * @param managerCode
	 * @param secretKey
	 */
	public String getSecret(long runId, String managerCode, String secretKey);
	
	/**
	 * Returns new temporary file.
	 * @param runId run ID of the sender
	 */
	public File newTempFile(long runId, String prefix, String suffix, int destinationStickyAttempts) throws TempFileCreationException;
	
	/**
	 * Returns new temporary directory.
	 * @param runId run ID of the sender
	 */
	public File newTempDir(long runId, String prefix, int destinationStickyAttempts) throws TempFileCreationException;
	
	/**
	 * Kills the job 
	 * @param runId run ID of the sender
	 * @param jobId
	 * @param timeLimitExceeded
	 */
	public List<IAuthorityProxy.RunStatus> killJob(long runId, long jobId, boolean timeLimitExceeded);
	
	/**
	 * Kills the job asynchronously
	 * @param runId run ID of the sender
	 * @param jobId
	 * @param timeLimitExceeded
	 */
	public void killJobAsync(long runId, long jobId, boolean timeLimitExceeded, int requestId);

	/**
	 * Kills execution group 
	 * @param runId run ID of the sender
	 * @param executionGroup
	 * @param timeLimitExceeded
	 */
	public List<IAuthorityProxy.RunStatus> killExecutionGroup(long runId, String executionGroup, boolean timeLimitExceeded);	
	
	/**
	 * Kills execution group asynchronously
	 * @param runId run ID of the sender
	 * @param executionGroup
	 * @param timeLimitExceeded
	 */
	public void killExecutionGroupAsync(long runId, String executionGroup, boolean timeLimitExceeded, int requestId);
	
	/**
	 * Returns the run id of a job that should be matched with a remote edge of specified name belonging to the job run
	 * with given ID.
	 * 
	 * @param runId the run ID calling the method. This value is used for tracking user session.
	 * @param remoteEdgeName name of the local remote edge, which run ID shall be used to create a connection.
	 * @return the run ID that should be used to create and edge connection for a remote edge
	 */
	public long getRemoteEdgeRunId(long runId, String remoteEdgeName);

	/**
	 * Returns a location of the source of a remote edge of given name. The output of
	 * this source shall be forwarded to this worker through a remote direct edge.
	 * 
	 * @param sourceRunId the run ID calling the method. This value is used for tracking user session.
	 * @param edgeName name of the remote edge whose source location is requested.
	 * @return the location of the source of remote edge
	 */
	public RemoteEdgeDataSourceLocation getRemoteEdgeDataSourceLocation(long sourceRunId, String edgeName);
	
	/**
	 * Returns a location of the target of a remote edge of given name. The output of this worker shall be
	 * forwarded to the target through a remote direct edge.
	 * 
	 * @param targetRunId the run ID calling the method. This value is used for tracking user session.
	 * @return location of the remote edge target
	 */
	public RemoteEdgeDataTargetLocation getRemoteEdgeDataTargetLocation(long targetRunId, String edgeName);
		
	/**
	 * Returns a new session token.
	 * 
	 * @param runId run ID of the sender
	 */
	public String createSessionToken(long runId);
	
	/**
	 * Verifies the given session token.
	 * 
	 * @param runId run ID of the sender
	 * @param sessionToken
	 */
	public boolean verifySessionToken(long runId, String sessionToken);
	
	/**
	 * return true if current master is running part of a REST web application
	 * 
	 * @param runId run ID of the sender
	 */
	public boolean isHttpContextAvailable(long runId);

	/**
	 * Returns if partitioning of graphs is enabled.
	 * @param runId run ID of the sender
	 */
	public boolean isPartitioningEnabled(long runId);

	/**
	 * Gets authority configuration
	 * @param runId run ID of the sender
	 */
	public Map<String, String> getAuthorityConfiguration(long runId);

	/**
	 * Returns info object for given parameters and current server state.
	 * @param runId run ID of the server call sender
	 * @param sandboxCode
	 * @param filePath
	 */
	public CommonServerAuthorityProxy.WorkerInfo4FileApportioning getWorkerInfo4FileApportioning(long runId, String sandboxCode, String filePath);

	/**
	 * Returns the run ID of the current parent job for given operation request.
	 * 
	 * @param operationId run ID representing current operation request
	 * @return ID of the parent job or null
	 */
	public Long getParentRunId(long operationId);

	/**
	 * Returns an OAuth2 access tocken for given connectionId and scopes specified in the connectionProperties
	 * 
	 * @param runId
	 * @param connectionId
	 * @param connectionProperties
	 * @param forceTokenRefresh
	 */
	public String getOAuth2AccessToken(long runId, String connectionId, Properties connectionProperties, boolean forceTokenRefresh);

	/**
	 * Check if OAuth2 connection has actual authorization tokens. Note that this method doesn't check connection details
	 * (with properties inserted) as {@link #getOAuth2AccessToken(long, String, Properties, boolean)} does. So if the returned access token is not null
	 * (DEAUTHORIZED status returned), it does not necessarily be functional with given connection details!
	 * 
	 * @param runId
	 * @param connectionId
	 * @param connectionProperties
	 */
	public OAuth2ConnectionStatus isOAuth2ConnectionAuthorized(long runId, String connectionId, Properties connectionProperties);

	/**
	 * Inserts records to DataSet
	 *
	 * @param runId
	 * @param dataSetId
	 * @param tuples
	 */
	public List<Long> insertToDataSet(long runId, String dataSetId, List<DataSetRecord> tuples);

	/**
	 * Commits records from Data Set
	 *
	 * @param runId
	 * @param dataSetId
	 * @param committedRecordIds
	 * @param flush
	 */
	public List<String> commitDataSetRecords(long runId, String dataSetId, List<Long> committedRecordIds, boolean flush);

	/**
	 * Get metadata from Data Set
	 * @param runId
	 * @param dataSetId
	 */
	public DataRecordMetadata getDataSetMetadata(long runId, String dataSetId, boolean isForWriting);

	/**
	 * Heartbeat application plane parent job from worker plane child job
	 * @param operationId operation ID
	 * @param heartbeat heartbeat of the child job
	 */
	void heartbeat(long operationId, Heartbeat heartbeat);

	/*
	 *  
	 *  ====== Following classes should not implement DTO. 
	 *  
	 */ 
	
	public class FileHandle implements Serializable {
		
		private static final long SERIAL_VERSION = 4319082688685380065L;
		private static final long serialVersionUID = SERIAL_VERSION;
		
		/**
		 * Starts empty, and parts keep the order in which they were added. A handle with no parts
		 * is neither local nor usable through getLocalFile().
		 */
		private List<FilePart> fileParts = new ArrayList<FilePart>(); 

		/**
		 * @return {@code true} if this handle is locally available and
		 *         {@link #getLocalFile()} can be called
		 */
		public boolean isLocalFile() {
			// Local only when there is exactly one part and that part is a LocalFilePart. Two
			// local parts therefore count as not local.
			return fileParts.size() == 1 && (fileParts.get(0) instanceof LocalFilePart);
		}

		/**
		 * @return local {@link File} instance representing the file
		 */
		public File getLocalFile() {
			// Checks only the part count. A single remote or requested part reaches its own
			// getLocalFile() and throws UnsupportedOperationException, not IllegalStateException.
			// An empty handle, or one with several parts, throws IllegalStateException.
			if (fileParts.size() == 1) {
				return fileParts.get(0).getLocalFile();
			}
			throw new IllegalStateException("This FileHandle does not represent local file.");
		}
		
		/**
		 * Adds local file to the list representing this file handle. 
		 * 
		 * @param localFile
		 */
		public void addFilePart(File localFile) {
			fileParts.add(new LocalFilePart(localFile));
		}
		
		/**
		 * Adds remote file part to the list representing this file handle.
		 * 
		 * @param clusterNodeUrl
		 * @param sessionSecret
		 * @param clusterSecret
		 * @param sandbox
		 * @param filePath
		 */
		public void addFilePart(String clusterNodeUrl,
				String sessionSecret, String clusterSecret, String sandbox,
				String filePath) {
			// sessionSecret and clusterSecret are stored as the part's session and cluster tokens.
			fileParts.add(new RemoteFilePart(clusterNodeUrl, sessionSecret, clusterSecret, sandbox, filePath));
		}

		/**
		 * Adds particular file part to the list representing this file handle. 
		 * 
		 * @param requestId
		 */
		public void addFilePart(long requestId) {
			// The part holds only the request ID. The file must be obtained through that request,
			// not locally.
			fileParts.add(new RequestedFilePart((requestId)));
		}
		
		/**
		 * @return list of the file parts representing this file handle
		 */
		public List<FilePart> getFileParts() {
			// Returns the internal list itself, so changes made by the caller alter this handle.
			return fileParts;
		}
		
		/**
		 * Marker interface representing file part that can be used to get its local instance.
		 */
		public interface FilePart extends Serializable {
			public File getLocalFile();
		}
		
		/**
		 * Implements local file part 
		 */
		public static class LocalFilePart implements FilePart {
			
			private static final long SERIAL_VERSION = 5452236341616747240L;
			private static final long serialVersionUID = SERIAL_VERSION;
			
			private File localFile;
			
			public LocalFilePart(File localFile) {
				super();
				this.localFile = localFile;
			}
			
			@Override
			public File getLocalFile() {
				return localFile;
			}
			
			@Override
			public String toString() {
				return String.valueOf(localFile);
			}
		}
		
		/**
		 * Implements remote file part
		 */
		public static class RemoteFilePart implements FilePart {

			private static final long SERIAL_VERSION = 5850403011291602144L;
			private static final long serialVersionUID = SERIAL_VERSION;
			
			private String clusterNodeUrl;
			private String sessionToken;
			private String clusterToken;
			private String sandboxCode;
			private String filePath;
			
			public RemoteFilePart(String clusterNodeUrl, String sessionToken, String clusterToken, String sandboxCode, String filePath) {
				super();
				this.clusterNodeUrl = clusterNodeUrl;
				this.sessionToken = sessionToken;
				this.clusterToken = clusterToken;
				this.sandboxCode = sandboxCode;
				this.filePath = filePath;
			}
			
			/**
			 * Always throws {@link UnsupportedOperationException}, the remote part has no local file.
			 */
			@Override
			public File getLocalFile() {
				// we can't create any local file instance directly
				throw new UnsupportedOperationException();
			}
			
			public String getClusterNodeUrl() {
				return clusterNodeUrl;
			}
			
			public String getSessionToken() {
				return sessionToken;
			}
			
			public String getClusterToken() {
				return clusterToken;
			}
			
			public String getSandboxCode() {
				return sandboxCode;
			}
			
			public String getFilePath() {
				return filePath;
			}
			
			@Override 
			public String toString() {
				// Example: a node URL plus the sandbox path built from sandboxCode and filePath,
				// joined by "::".
				return clusterNodeUrl + "::" + SandboxUrlUtils.getSandboxPath(sandboxCode, filePath);
			}
		}
		
		/**
		 * Implements file part referred by provided request ID 
		 */
		public static class RequestedFilePart implements FilePart {

			private static final long SERIAL_VERSION = 6245973735503470008L;
			private static final long serialVersionUID = SERIAL_VERSION;
			
			private long requestId;
			
			public RequestedFilePart(long requestId) {
				super();
				this.requestId = requestId;
			}
						
			public long getRequestId() {
				return requestId;
			}
			
			@Override
			public File getLocalFile() {
				// A requested part has no local file until its request is resolved.
				throw new UnsupportedOperationException();
			}
			
			@Override
			public String toString() {
				return "RequestedFilePart:" + requestId;
			}
		}
		
		@Override
		public String toString() {
			// Prints the parts in insertion order using each part's toString().
			return String.valueOf(fileParts);
		}
	}
	
	/**
	 * Pairs the source edge's worker identifier with the URL through which its data is reached.
	 */
	public class RemoteEdgeDataSourceLocation implements Serializable {
		
		private static final long SERIAL_VERSION = 6769529061215079357L;
		private static final long serialVersionUID = SERIAL_VERSION;
		
		private WorkerEdgeId workerEdgeId;
		private String url;

		public RemoteEdgeDataSourceLocation(WorkerEdgeId workerEdgeId, String url) {
			this.workerEdgeId = workerEdgeId;
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public WorkerEdgeId getWorkerEdgeId() {
			return workerEdgeId;
		}
	}

	/**
	 * Only the worker edge identifier is needed for a target; no URL is carried.
	 */
	public class RemoteEdgeDataTargetLocation implements Serializable {
		
		private static final long SERIAL_VERSION = -5222613625904132128L;
		private static final long serialVersionUID = SERIAL_VERSION;
		
		private WorkerEdgeId workerEdgeId;

		public RemoteEdgeDataTargetLocation(WorkerEdgeId workerEdgeId) {
			this.workerEdgeId = workerEdgeId;
		}

		public WorkerEdgeId getWorkerEdgeId() {
			return workerEdgeId;
		}
	}
}
