/*
 * Stand-in for the worker program's authority proxy: what a job running in the worker JVM asks
 * of the server (child jobs, run status, temporary files, sandbox files, secure parameters,
 * secrets, OAuth2, data sets, HTTP context ...) is forwarded to the parent node through
 * ServerAuthorityProxyApi, on behalf of the run this proxy serves.
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.ClasspathConfiguration;
import com.tordarel.server.worker.commons.api.ServerAuthorityProxyApi;
import com.tordarel.server.worker.commons.api.ServerAuthorityProxyApi.FileHandle;
import com.tordarel.server.worker.commons.runtime.CommonServerAuthorityProxy;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecordConsumer;
import org.jetel.exception.HttpContextNotAvailableException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.HttpContext;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.SandboxUrlUtils;

public class WorkerAuthorityProxy extends CommonServerAuthorityProxy {

	/** Job parameter holding the name of the user the run runs as. */
	public static final String USER_NAME_PROPERTY = "CLOVER_USERNAME";

	private final ParentNodeClient parent;
	private final WorkerJobs jobs;

	public WorkerAuthorityProxy(ParentNodeClient parent, WorkerJobs jobs) {
		this.parent = parent;
		this.jobs = jobs;
	}

	private ServerAuthorityProxyApi api() {
		return parent.getServerAuthorityProxyApi();
	}

	/** The run this proxy serves; 0 (the server's system user) outside any run. */
	private long runId() {
		return runtimeContext == null ? 0 : runtimeContext.getRunId();
	}

	private String jobUrl() {
		return runtimeContext == null ? null : runtimeContext.getJobUrl();
	}

	@Override
	public ClasspathConfiguration getClasspathConfiguration(String jobUrl) {
		return api().getClasspathConfiguration(runId(), jobUrl);
	}

	@Override
	public WorkerInfo4FileApportioning getWorkerInfo4FileApportioning(String graphUrl, String fileUrl) throws IOException {
		return api().getWorkerInfo4FileApportioning(runId(), graphUrl, fileUrl);
	}

	/**
	 * The server starts the child and answers at once; as the server does for its own jobs, the
	 * child is then awaited (within the timeout, if any) and killed if it still runs.
	 */
	@Override
	public RunStatus executeGraphSync(String jobUrl, GraphRuntimeContext childContext, Long timeoutMillis) throws InterruptedException {
		prepareRuntimeContext(childContext);
		assignSourceOrderIndex(childContext);
		childContext.setJobUrl(jobUrl);
		RunStatus started = api().executeGraph(runId(), jobUrl, childContext);
		if (started.status != null && started.status.isStop()) {
			return started;
		}
		RunStatus finished = getRunStatus(started.runId, Arrays.asList(TrackingEvent.GRAPH_FINISHED), timeoutMillis);
		killJob(finished.runId, true);
		return finished;
	}

	/**
	 * A graph object cannot cross to the server; it runs from its job file, which the server
	 * reads itself.
	 */
	@Override
	public RunStatus executeGraphSync(TransformationGraph graph, GraphRuntimeContext childContext, Long timeoutMillis)
			throws InterruptedException {
		String jobUrl = childContext != null && childContext.getJobUrl() != null ? childContext.getJobUrl()
				: graph.getRuntimeContext() != null ? graph.getRuntimeContext().getJobUrl() : null;
		if (jobUrl == null) {
			throw new JetelRuntimeException("Job " + graph.getId() + " has no job file, so the server cannot run it for the worker");
		}
		return executeGraphSync(jobUrl, childContext != null ? childContext : new GraphRuntimeContext(), timeoutMillis);
	}

	@Override
	public RunStatus getRunStatus(long childRunId, List<TrackingEvent> runEvents, Long timeoutMillis) throws InterruptedException {
		return api().getRunStatus(runId(), childRunId, runEvents, timeoutMillis);
	}

	@Override
	public RunStatus getRunStatus(long childRunId, List<TrackingEvent> runEvents, Long timeoutMillis, boolean throwTimeoutException)
			throws InterruptedException {
		RunStatus status = api().getRunStatus(runId(), childRunId, runEvents, timeoutMillis);
		if (throwTimeoutException && timeoutMillis != null && status != null && status.status != null && !status.status.isStop()) {
			throw new JetelRuntimeException("Run " + childRunId + " has not finished within " + timeoutMillis + " ms");
		}
		return status;
	}

	@Override
	public List<RunStatus> killJob(long childRunId, boolean force) {
		return api().killJob(runId(), childRunId, force);
	}

	@Override
	public List<RunStatus> killExecutionGroup(String executionGroup, boolean force) {
		return api().killExecutionGroup(runId(), executionGroup, force);
	}

	@Override
	public File newTempFile(String label, String suffix, int lifetime) throws TempFileCreationException {
		File file = api().newTempFile(runId(), decorateTempFileLabel(label), suffix, lifetime);
		logNewTempFile(file);
		return file;
	}

	@Override
	public File newTempDir(String label, int lifetime) throws TempFileCreationException {
		File dir = api().newTempDir(runId(), decorateTempFileLabel(label), lifetime);
		logNewTempFile(dir);
		return dir;
	}

	@Override
	public boolean makeDirectory(URI uri, boolean parents) {
		if (SandboxUrlUtils.SANDBOX_PROTOCOL.equalsIgnoreCase(uri.getScheme())) {
			return api().makeDirectories(runId(), uri.getHost(), uri.getPath(), parents);
		}
		File dir = new File(uri);
		return parents ? dir.mkdirs() : dir.mkdir();
	}

	/**
	 * The server checks the component's permissions and location by the component ID.
	 */
	private FileHandle fileHandle(URI sandboxUri, boolean write, boolean append) {
		Node node = ContextProvider.getNode();
		String componentId = node == null ? null : node.getId();
		String path = sandboxUri.getPath() == null ? "" : sandboxUri.getPath();
		return write ? api().getFileHandleForWriting(runId(), componentId, sandboxUri.getHost(), path, append)
				: api().getFileHandleForReading(runId(), componentId, sandboxUri.getHost(), path);
	}

	@Override
	public ReadableByteChannel getSandboxResourceInput(URI sandboxUri) throws IOException {
		FileHandle handle = fileHandle(sandboxUri, false, false);
		if (!handle.isLocalFile()) {
			throw new IOException("Sandbox file " + sandboxUri + " is not reachable from the worker: " + handle);
		}
		return FileChannel.open(handle.getLocalFile().toPath(), StandardOpenOption.READ);
	}

	@Override
	public WritableByteChannel getSandboxResourceOutput(URI sandboxUri, boolean overwrite) throws IOException {
		FileHandle handle = fileHandle(sandboxUri, true, !overwrite);
		if (!handle.isLocalFile()) {
			throw new IOException("Sandbox file " + sandboxUri + " is not reachable from the worker: " + handle);
		}
		File file = handle.getLocalFile();
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Directory " + dir + " cannot be created");
		}
		return FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE,
				overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
	}

	/** The name of the user the run runs as (the server passes it among the job parameters). */
	@Override
	public Object getUser() {
		return runtimeContext == null ? null : runtimeContext.getAdditionalProperties().getProperty(USER_NAME_PROPERTY);
	}

	@Override
	public ClassLoader getClassLoader(URL[] directClassPath, ClassLoader parentLoader, boolean compileMode) {
		return createClassLoader(directClassPath, parentLoader, compileMode, true);
	}

	@Override
	public ClassLoader createClassLoader(URL[] directClassPath, ClassLoader parentLoader, boolean compileMode, boolean inheritClasses) {
		ClassLoader parentCl = parentLoader != null ? parentLoader : WorkerAuthorityProxy.class.getClassLoader();
		if (!inheritClasses) {
			// only the platform classes and the given class path
			parentCl = ClassLoader.getPlatformClassLoader();
		}
		URL[] urls = directClassPath == null ? new URL[0] : directClassPath;
		if (compileMode && runtimeContext != null && runtimeContext.getCompileClassPath() != null) {
			URL[] compile = runtimeContext.getCompileClassPath();
			URL[] all = new URL[urls.length + compile.length];
			System.arraycopy(urls, 0, all, 0, urls.length);
			System.arraycopy(compile, 0, all, urls.length, compile.length);
			urls = all;
		}
		return new URLClassLoader(urls, parentCl);
	}

	@Override
	public boolean isPartitioningEnabled() {
		return api().isPartitioningEnabled(runId());
	}

	@Override
	public String getSecureParamater(String paramName, String paramValue) {
		return api().getSecureParamater(runId(), paramName, paramValue);
	}

	@Override
	public String getSecretValue(String managerCode, String secretKey) {
		return api().getSecret(runId(), managerCode, secretKey);
	}

	@Override
	public Map<String, String> getAuthorityConfiguration() {
		return api().getAuthorityConfiguration(runId());
	}

	/** Token IDs come from the parent jobflow's token tracker, which runs in this worker too. */
	@Override
	public long getNextTokenIdFromParentJob() {
		Long parentRunId = runtimeContext == null ? null : runtimeContext.getParentRunId();
		if (parentRunId == null) {
			throw new JetelRuntimeException("Token ID sequence is not available. Run " + runId() + " has no parent jobflow.");
		}
		WatchDog watchDog = jobs.getWatchDog(parentRunId);
		if (watchDog == null) {
			throw new JetelRuntimeException("Token ID sequence is not available. Parent jobflow " + parentRunId + " does not run in this worker.");
		}
		return watchDog.getTokenTracker().nextTokenId();
	}

	@Override
	public HttpContext getHttpContext() throws HttpContextNotAvailableException {
		if (!isHttpContextAvailable()) {
			throw new HttpContextNotAvailableException("Run " + runId() + " was not started by an HTTP request");
		}
		return new WorkerHttpContext(parent.getServerHttpContextApi(), runId());
	}

	@Override
	public boolean isHttpContextAvailable() {
		return api().isHttpContextAvailable(runId());
	}

	@Override
	public String getOAuth2AccessToken(String providerId, Properties oAuth2ConnProperties, boolean interactiveMode) {
		return api().getOAuth2AccessToken(runId(), providerId, oAuth2ConnProperties, interactiveMode);
	}

	@Override
	public OAuth2ConnectionStatus isOAuth2ConnectionAuthorized(String providerId, Properties oAuth2ConnProperties) {
		return api().isOAuth2ConnectionAuthorized(runId(), providerId, oAuth2ConnProperties);
	}

	@Override
	public List<Long> insertToDataSet(String dataset, List<DataSetRecord> records) {
		return api().insertToDataSet(runId(), dataset, records);
	}

	@Override
	public List<String> commitDataSetRecords(String dataset, List<Long> recordIds, boolean retainData) {
		return api().commitDataSetRecords(runId(), dataset, recordIds, retainData);
	}

	/**
	 * Data set rows stream from the server's data manager read endpoint, which this stand-in
	 * does not speak; the job gets a clear error instead of an empty data set.
	 */
	@Override
	public void readFromDataSet(String dataset, DataSetRecordConsumer consumer, DataSetRecord.Status overrideStatus, boolean interruptible) {
		throw new JetelRuntimeException("Data set " + dataset + " cannot be read by a job running in the worker; run the job in the server JVM (worker execution off)");
	}

	@Override
	public DataRecordMetadata getDataSetMetadata(String dataset, boolean isProduction) {
		return api().getDataSetMetadata(runId(), dataset, isProduction);
	}

	/**
	 * The server's API tells the worker of no data manager licence seat, so a job in the worker
	 * has none and the data set components refuse to run, as on an unlicensed server.
	 */
	@Override
	public boolean hasDataManagerLicenseSeat() {
		return false;
	}

	@Override
	public String toString() {
		return "worker authority proxy of run " + runId() + (jobUrl() == null ? "" : " (" + jobUrl() + ")");
	}
}
