// Stand-in for the ETL engine's gateway from a running job to the authority that runs it (the server): child jobs,
// temporary files, class loading, secrets, HTTP context, OAuth2 and data sets. One proxy serves
// one run; a default proxy serves code outside any run.
package org.jetel.graph.runtime;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecordConsumer;
import org.jetel.exception.HttpContextNotAvailableException;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.FileConstrains;

public abstract class IAuthorityProxy {

	private static final Logger logger = LogManager.getLogger(IAuthorityProxy.class);

	private static volatile IAuthorityProxy defaultProxy;

	/** The proxy for code that runs outside any job (set by the authority at start-up). */
	public static IAuthorityProxy getDefaultProxy() {
		return defaultProxy;
	}

	public static void setDefaultProxy(IAuthorityProxy proxy) {
		defaultProxy = proxy;
	}

	/** The context of the run this proxy serves. */
	protected GraphRuntimeContext runtimeContext;

	public void setGraphRuntimeContext(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	public GraphRuntimeContext getGraphRuntimeContext() {
		return runtimeContext;
	}

	/** Status of a (child) run as the authority reports it. */
	public static class RunStatus implements Serializable {
		private static final long serialVersionUID = 1L;

		public enum Type {
			REGULAR, INTERNAL_ERROR
		}

		public long runId;
		public String clusterNodeId;
		public String jobUrl;
		public JobType jobType;
		public Date submitTime;
		public Date startTime;
		public Date endTime;
		public long duration;
		public Result status;
		public Type type = Type.REGULAR;
		public String errMessage;
		public String errException;
		public String errComponent;
		public String errComponentType;
		public String executionGroup;
		public String executionLabel;
		public Properties graphParameters;
		public DictionaryValuesContainer dictionaryIn;
		public DictionaryValuesContainer dictionaryOut;
		public GraphTracking tracking;

		/** Records a failure: its message and the text of its stack. */
		public void setException(Exception exception) {
			if (exception == null) {
				return;
			}
			errMessage = exception.getMessage() == null ? exception.toString() : exception.getMessage();
			java.io.StringWriter stack = new java.io.StringWriter();
			exception.printStackTrace(new java.io.PrintWriter(stack));
			errException = stack.toString();
		}

		@Override
		public String toString() {
			return "RunStatus[runId=" + runId + ", jobUrl=" + jobUrl + ", status=" + status + (errMessage == null ? "" : ", error=" + errMessage) + "]";
		}
	}

	/** Result of a file operation the authority performed for a job. */
	public static class FileOperationResult implements Serializable {
		private static final long serialVersionUID = 1L;

		public enum ProblemType {
			NO_PROBLEM, NOT_SANDBOX_URL, FILE_NOT_FOUND, FILE_UNREADABLE, FILE_UNCHANGEABLE, GENERAL_COPY_ERROR, GENERAL_MOVE_ERROR,
			GENERAL_DELETE_ERROR, GENERAL_OPERATION_FAILURE
		}

		public final Result result;
		public final ProblemType problemType;
		public final String filePath;
		public final Exception exception;

		public FileOperationResult(Result result, ProblemType problemType, String filePath, Exception exception) {
			this.result = result;
			this.problemType = problemType;
			this.filePath = filePath;
			this.exception = exception;
		}

		public boolean isOk() {
			return result == Result.FINISHED_OK && problemType == ProblemType.NO_PROBLEM;
		}
	}

	/** Records of an edge that crosses to another cluster node, read from a stream. */
	public static class RemoteEdgeDataSource {
		private final InputStream inputStream;
		private final long sourceRunId;

		public RemoteEdgeDataSource(InputStream inputStream, long sourceRunId) {
			this.inputStream = inputStream;
			this.sourceRunId = sourceRunId;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public long getSourceRunId() {
			return sourceRunId;
		}
	}

	/** Records of an edge that crosses to another cluster node, written to a stream. */
	public static class RemoteEdgeDataTarget {
		private final OutputStream outputStream;
		private final long targetRunId;

		public RemoteEdgeDataTarget(OutputStream outputStream, long targetRunId) {
			this.outputStream = outputStream;
			this.targetRunId = targetRunId;
		}

		public OutputStream getOutputStream() {
			return outputStream;
		}

		public long getTargetRunId() {
			return targetRunId;
		}
	}

	// --- helpers for implementations ---

	/** Prefixes a temp file label with the id of the component asking for it. */
	protected String decorateTempFileLabel(String label) {
		Node node = ContextProvider.getNode();
		String base = label == null ? "tmp" : label;
		return node == null ? base : node.getId() + "_" + base;
	}

	protected void logNewTempFile(File file) {
		logger.debug("Temp file created: " + (file == null ? null : file.getAbsolutePath()));
	}

	/** Fills the context of a child run with what it inherits from this run. */
	protected void prepareRuntimeContext(GraphRuntimeContext child) {
		if (runtimeContext == null || child == null) {
			return;
		}
		if (child.getParentRunId() == null && runtimeContext.getRunId() > 0) {
			child.setParentRunId(runtimeContext.getRunId());
		}
		if (child.getExecutionGroup() == null) {
			child.setExecutionGroup(runtimeContext.getExecutionGroup());
		}
		if (child.getClusterNodeId() == null) {
			child.setClusterNodeId(runtimeContext.getClusterNodeId());
		}
		if (child.getContextURL() == null) {
			child.setContextURL(runtimeContext.getContextURL());
		}
	}

	/** Applies the authority's class path settings to a context; the base leaves it as it is. */
	public void updateClasspath(GraphRuntimeContext context) {
		logger.trace("Class path of run " + (context == null ? null : context.getRunId()) + " kept");
	}

	/** Changes a graph parameter before the graph uses it; the base leaves it as it is. */
	public void modifyGraphParameter(GraphParameter graphParameter) {
		logger.trace("Graph parameter " + (graphParameter == null ? null : graphParameter.getName()) + " kept");
	}

	// --- services of the authority ---

	public abstract RunStatus executeGraphSync(String jobUrl, GraphRuntimeContext runtimeContext, Long timeoutMillis) throws InterruptedException;

	public abstract RunStatus executeGraphSync(TransformationGraph graph, GraphRuntimeContext runtimeContext, Long timeoutMillis)
			throws InterruptedException;

	public abstract RunStatus getRunStatus(long runId, List<TrackingEvent> runEvents, Long timeoutMillis) throws InterruptedException;

	public abstract RunStatus getRunStatus(long runId, List<TrackingEvent> runEvents, Long timeoutMillis, boolean throwTimeoutException)
			throws InterruptedException;

	public abstract List<RunStatus> killJob(long runId, boolean force);

	public abstract List<RunStatus> killExecutionGroup(String executionGroup, boolean force);

	public abstract File newTempFile(String label, String suffix, int lifetime) throws TempFileCreationException;

	public abstract File newTempDir(String label, int lifetime) throws TempFileCreationException;

	public abstract boolean makeDirectory(URI uri, boolean parents);

	/** Opens a sandbox resource (sandbox://code/path) for reading. */
	public abstract java.nio.channels.ReadableByteChannel getSandboxResourceInput(URI sandboxUri) throws java.io.IOException;

	/** Opens a sandbox resource (sandbox://code/path) for writing. */
	public abstract java.nio.channels.WritableByteChannel getSandboxResourceOutput(URI sandboxUri, boolean overwrite) throws java.io.IOException;

	/** The user the run runs as. */
	public abstract Object getUser();

	public abstract ClassLoader getClassLoader(URL[] directClassPath, ClassLoader parent, boolean compileMode);

	public abstract ClassLoader createClassLoader(URL[] directClassPath, ClassLoader parent, boolean compileMode, boolean inheritClasses);

	public abstract boolean isPartitioningEnabled();

	public abstract String getSecureParamater(String paramName, String paramValue);

	public abstract String getSecretValue(String managerCode, String secretKey);

	public abstract Map<String, String> getAuthorityConfiguration();

	public abstract long getNextTokenIdFromParentJob();

	public abstract HttpContext getHttpContext() throws HttpContextNotAvailableException;

	public abstract boolean isHttpContextAvailable();

	public abstract String getOAuth2AccessToken(String providerId, Properties oAuth2ConnProperties, boolean interactiveMode);

	public abstract OAuth2ConnectionStatus isOAuth2ConnectionAuthorized(String providerId, Properties oAuth2ConnProperties);

	public abstract List<Long> insertToDataSet(String dataset, List<DataSetRecord> records);

	public abstract List<String> commitDataSetRecords(String dataset, List<Long> recordIds, boolean retainData);

	public abstract void readFromDataSet(String dataset, DataSetRecordConsumer consumer, DataSetRecord.Status overrideStatus, boolean interruptible);

	public abstract DataRecordMetadata getDataSetMetadata(String dataset, boolean isProduction);

	public abstract boolean hasDataManagerLicenseSeat();

	/** The part of a delimited file this run's worker processes (partitioned reading). */
	public abstract FileConstrains assignFilePortion(String graphUrl, String fileUrl, SeekableByteChannel in, Charset charset, String[] delimiters)
			throws java.io.IOException;

	/** The part of a fixed-length file this run's worker processes (partitioned reading). */
	public abstract FileConstrains assignFilePortion(String graphUrl, String fileUrl, SeekableByteChannel in, int recordSize) throws java.io.IOException;
}
