/*
 * Lets a running job reach server services: sandbox file operations, starting, watching and
 * killing child jobs, streams for edges between cluster workers, temp files, class loaders, secure
 * parameters, secrets, OAuth2 tokens and data sets. Most file methods turn a sandbox URI into a
 * storage and path through SandboxManager2, act as the user picked by getUser(), and convert the
 * manager's Response into the result types of IAuthorityProxy. Child jobs are built into a
 * GraphExecutionCommand or WranglerExecutionCommand from the current job's runtimeEnvironment plus
 * the child's GraphRuntimeContext, submitted to JobExecutor, registered with the current job, and
 * later polled through the children event collector in getRunStatus. Services arrive through
 * @Resource setters and the job is bound with setRuntimeEnvironment; many methods dereference
 * runtimeEnvironment without a null check, so it must be set before they are called.
 */
package com.tordarel.server.authority;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.cache.ClassLoadersContainer;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.commons.sandbox.SandboxSettings;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.execution.CheckConfigManager;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.childevents.ChildGraphEventListener;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.GraphNotFoundException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxLocationException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SecretManagerNotFoundException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.datamanager.DataSetManager;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.oauth2.OAuth2Manager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.utils.PropertiesFilter;
import com.tordarel.server.worker.commons.api.ClasspathConfiguration;
import com.tordarel.server.worker.commons.cluster.ComponentPlan;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.cluster.WorkerId;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.runtime.CommonServerAuthorityProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.component.SerializableMetadataProvider;
import org.jetel.data.Defaults;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecordConsumer;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.HttpContextNotAvailableException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.Edge;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.InputPort;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.SubgraphComponent;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.HttpContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.graph.runtime.secrets.Secret;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.stream.StreamUtils;
import org.jetel.util.string.StringUtils;

/**
 * Per-job state is runtimeEnvironment and the guard user; the runtimeContext used throughout is
 * inherited from CommonServerAuthorityProxy and supplies the current run ID, while methods that
 * take a runtimeContext parameter shadow it with the child's context.
 */
public class ServerAuthorityProxy extends CommonServerAuthorityProxy {

	public static final String BEAN_NAME = "serverAuthorityProxy";
	private static Logger log = Logger.getLogger(ServerAuthorityProxy.class);

	private TempFileManager tempFileManager;
	/**
	 * Holds the jobs running locally on this node; getParentRuntimeEnvironment looks a parent up
	 * in its unmodifiable map by run ID, so a parent running elsewhere is not found.
	 */
	private JobRegistry localExecutionManager;
	private CheckConfigManager checkConfigManager;
	private SandboxManager2 sandboxManager;
	private ClassLoadersContainer classLoadersContainer;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ServerConfiguration configuration;
	/**
	 * Opens the input and output streams for edges whose other end runs in a different worker,
	 * used by getRemoteEdgeDataSource and getRemoteEdgeDataTarget.
	 */
	private MasterWatchdogManager masterWatchdogManager;
	protected JobExecutor jobExecutor;
	/**
	 * Queried for the current status of a run by run ID in getRunStatus and getChildRunRecord.
	 */
	protected JobManager executionManager;
	private SecurityService security;
	private ServerEventNotificator serverEventNotificator;
	
	private JobKiller jobKiller;
	
	/**
	 * The job this proxy serves; read by getUser, the child execution methods, the remote edge
	 * methods and the HTTP context methods. Only some of these check it for null first.
	 */
	private TransformationJob runtimeEnvironment;
	private SecureParamEncryptorManager secureParamEncryptor;
	private ExecutionHelper executionHelper;
	private OAuth2Manager oauth2Manager;
	private SecretRegistry secretResolver;
	private DataSetManager dataSetManager;
	private ServerLicenseManager licenseBean;
	
	// the guard user if there is no runtimeEnvironment
	private User user;

	/**
	 * Message key for Msg.getMsg; the child command description is built from it with the parent
	 * run ID, the parent's sandbox code and its job file.
	 */
	private static final String MSG_EXEC_SOURCE_JOB = "MSG_EXEC_SOURCE_JOB";

	/**
	 * Binds the proxy to one job; the getter below exposes it only as IRuntimeEnvironment.
	 */
	public void setRuntimeEnvironment(TransformationJob runtimeEnvironment) {
		this.runtimeEnvironment = runtimeEnvironment;
	}
	
	public IRuntimeEnvironment getRuntimeEnvironment() {
		return runtimeEnvironment;
	}
	
	@Resource
	public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}
	
	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setMasterWatchdogManager(MasterWatchdogManager masterWatchdogManager) {
		this.masterWatchdogManager = masterWatchdogManager;
	}

	@Resource
	public void setClassLoadersContainer(ClassLoadersContainer classLoadersContainer) {
		this.classLoadersContainer = classLoadersContainer;
	}


	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setCheckConfigManager(CheckConfigManager checkConfigManager) {
		this.checkConfigManager = checkConfigManager;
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
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.serverEventNotificator = serverEventNotificator;
	}
	
	@Resource
	public void setTempFileManager(TempFileManager tempFileManager){
		this.tempFileManager = tempFileManager;
	}
	
	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	/**
	 * Injected by the explicit resource name secureParamEncryptor rather than the property name;
	 * getSecureParamater is its only user here.
	 */
	@Resource(name = "secureParamEncryptor")
	public void setEncryptor(SecureParamEncryptorManager secureParamEncryptor) {
		this.secureParamEncryptor = secureParamEncryptor;
	}

	@Resource
	public void setOAuth2Manager(OAuth2Manager manager) {
		this.oauth2Manager = manager;
	}

	@Resource
	public void setSecretResolver(SecretRegistry secretResolver) {
		this.secretResolver = secretResolver;
	}

	@Resource
	public void setDataSetManager(DataSetManager dataSetManager) {
		this.dataSetManager = dataSetManager;
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	/**
	 * Prepare {@link WranglerExecutionCommand} based on context of current job.
	 */
	private WranglerExecutionCommand createWranglerCommand(String jobUrl, GraphRuntimeContext runtimeContext, boolean persistent) {
		// need to use reference at the moment of command creation
		long runId = this.runtimeContext.getRunId();
		// The run ID above comes from the inherited runtimeContext of the current job, while the
		// runtimeContext parameter is the child's; the description names the parent run, its
		// sandbox code and its job file.
		String description = Msg.getMsg(MSG_EXEC_SOURCE_JOB, Long.toString(runId), this.runtimeEnvironment.getSandbox().getCode(),
				this.runtimeEnvironment.getRunRecord().getJobFile());
		// A sandbox URL yields its own sandbox code and path inside it; a plain URL keeps its text
		// and the code falls back to the current job's sandbox, as getSandboxCodeFromUrl does.
		String sandboxCode = getSandboxCodeFromUrl(jobUrl);
		String url = resolveRelativeUrl(jobUrl);
		WranglerExecutionCommand command = new WranglerExecutionCommand(description, runtimeContext.getClusterNodeId(),
				sandboxCode, url);
		// The child's parent is the current run; its root is the current run's root, or the
		// current run itself when it has none. E.g. top-level run 10 with no root gives its child
		// root 10, and if that child's record carries root 10 its own children get root 10 as
		// well.
		command.setParentRunId(runId);
		Long rootRunId = runtimeEnvironment.getRunRecord().getRootRunId();
		command.setRootRunId(rootRunId != null ? rootRunId : runId);
		// Grouping, label and scheduling flags are copied from the child's context, not from the
		// current job.
		command.setExecutionGroup(runtimeContext.getExecutionGroup());
		command.setExecutionLabel(runtimeContext.getExecutionLabel());
		command.setAllowSuspendedNode(runtimeContext.isAllowSuspendedNode());
		command.setQueueable(runtimeContext.isQueueable());
		command.setForceExecution(runtimeContext.isForceExecution());
		command.setSourceOrderIndex(runtimeContext.getSourcerOrderIndex());
		
		return command;
	}
	
	/**
	 * Prepare {@link GraphExecutionCommand} based on context of current job.
	 */
	private GraphExecutionCommand createGraphCommand(GraphRuntimeContext runtimeContext, String sandboxCode, String jobUrl, TransformationGraph graph, boolean persistent) {
		// need to use reference at the moment of command creation
		long runId = this.runtimeContext.getRunId();
		String description = Msg.getMsg(MSG_EXEC_SOURCE_JOB, Long.toString(runId), this.runtimeEnvironment.getSandbox().getCode(),
				this.runtimeEnvironment.getRunRecord().getJobFile());

		// Built with the child's sandbox code and job URL, the in-memory graph (null when the
		// child is started from a URL), the persistent flag and the child's additional properties;
		// the other constructor slots are passed null.
		GraphExecutionCommand command = new GraphExecutionCommand(description, runtimeContext.getClusterNodeId(),
				sandboxCode, jobUrl, graph, null, persistent, null, runtimeContext.getAdditionalProperties(), null);
		// Job type, dictionary values, check-config skipping, grouping, edge debugging, locale,
		// time zone and parent Subgraph component ID all come from the child's context.
		command.setJobType(runtimeContext.getJobType());
		command.setParentRunId(runId);
		Long rootRunId = runtimeEnvironment.getRunRecord().getRootRunId();
		command.setRootRunId(rootRunId != null ? rootRunId : runId);
		command.setDictionaryValues(runtimeContext.getDictionaryContent());
		command.setSkipCheckConfig(runtimeContext.isSkipCheckConfig());
		command.setExecutionGroup(runtimeContext.getExecutionGroup());
		command.setExecutionLabel(runtimeContext.getExecutionLabel());
		command.setEdgeDebugging(runtimeContext.isEdgeDebugging());
		command.setLocale(runtimeContext.getLocale());
		command.setTimeZone(runtimeContext.getTimeZone());
		command.setParentSubgraphComponentId(runtimeContext.getParentSubgraphComponentId());
		// The metadata provider is forwarded only when it is a SerializableMetadataProvider; any
		// other kind of provider is replaced by null in the command.
		command.setMetadataProvider((runtimeContext.getMetadataProvider() instanceof SerializableMetadataProvider)
				? (SerializableMetadataProvider) runtimeContext.getMetadataProvider() : null);
		// log level is set only when it is explicitly specified
		if (runtimeContext.hasExplicitPropertyValue(PropertyKey.log_level.name()))
			command.setLogLevel(runtimeContext.getLogLevel());
		// Temp-file cleanup and both classpaths are taken from the current job's own command, not
		// from the child's context, so a child runs with its parent's classpaths; this requires
		// the current job to have a GraphExecutionCommand.
		command.setClearObsoleteTempFiles(runtimeEnvironment.getGraphExecutionCommand().getClearObsoleteTempFiles());
		command.setVerboseMode(runtimeContext.isVerboseMode());
		command.setWorkerExecution(runtimeContext.isWorkerExecution());
		command.setForceParentJvm(runtimeContext.isForceParentJvm());
		command.setAllowSuspendedNode(runtimeContext.isAllowSuspendedNode());
		command.setCompileClasspath(runtimeEnvironment.getGraphExecutionCommand().getCompileClasspath());
		command.setClasspath(runtimeEnvironment.getGraphExecutionCommand().getClasspath());
		command.setFastPropagateExecution(runtimeContext.isFastPropagateExecution());
		
		// increase depth of subgraph
		command.setDepth(runtimeEnvironment.getGraphExecutionCommand().getDepth() + 1);
		
		// Which ports of the parent's Subgraph component are connected is copied from the child's
		// context.
		command.setConnectedParentGraphInputPorts(runtimeContext.getParentGraphInputPortsConnected());
		command.setConnectedParentGraphOutputPorts(runtimeContext.getParentGraphOutputPortsConnected());
		
		// CTL debug settings are read from the current job's context, not the child's, so a child
		// inherits the parent's debug mode and breakpoints.
		GraphRuntimeContext subgraphRuntimeContext = runtimeEnvironment.getGraphRuntimeContext();
		command.setCtlDebugEnabled(subgraphRuntimeContext.isCtlDebug());
		command.setCtlBreakpointsEnabled(subgraphRuntimeContext.isCtlBreakpointsEnabled());
		command.setCtlBreakpoints(subgraphRuntimeContext.getCtlBreakpoints());

		// When the current job serves an HTTP request, the child is pinned to the same cluster
		// node and gets the same HTTP context, unless the command already requires a different
		// node. E.g. current run on node A and no required node gives required node A with the
		// context attached; required node B leaves both unset.
		if (runtimeEnvironment.getHttpContext() != null) {
			String nodeId = runtimeEnvironment.getRunRecord().getNodeId();
			if (command.getNodeIdRequired() == null || ObjectUtils.equals(nodeId, command.getNodeIdRequired())) {
				command.setNodeIdRequired(nodeId);
				command.setHttpContext(runtimeEnvironment.getHttpContext());
			}
		}
		
		// The inherited prepareRuntimeContext may adjust the child context for runs not on a
		// worker; the order index, queueable and force flags are read after this call, so any
		// change it makes to them reaches the command.
		if (!isRunOnWorker()) {
			prepareRuntimeContext(runtimeContext);
		}
		
		command.setSourceOrderIndex(runtimeContext.getSourcerOrderIndex());
		command.setQueueable(runtimeContext.isQueueable());
		command.setForceExecution(runtimeContext.isForceExecution());

		return command;
	}

	/**
	 * URL-started children carry no in-memory graph; the sandbox code and path come from the URL.
	 */
	private GraphExecutionCommand createGraphCommandFromUrl(String jobUrl, GraphRuntimeContext runtimeContext, boolean persistent) {
		return createGraphCommand(runtimeContext, getSandboxCodeFromUrl(jobUrl), resolveRelativeUrl(jobUrl), null, persistent);
	}

	/**
	 * A sandbox URL names its own sandbox. Any other URL is taken to live in the current job's
	 * sandbox, and when there is no run record the code is read from the job URL of the inherited
	 * runtimeContext.
	 */
	private String getSandboxCodeFromUrl(String jobUrl) {
		if (SandboxUrlUtils.isSandboxUrl(jobUrl)) {
			return SandboxUrlUtils.getSandboxCode(jobUrl);
		} else {
			if ((runtimeEnvironment != null) && (runtimeEnvironment.getRunRecord() != null))
				return runtimeEnvironment.getRunRecord().getSandbox().getCode();	// takes the job's sandbox code
			else
				return SandboxUrlUtils.getSandboxCode(runtimeContext.getJobUrl());	// falls back to the job URL of the current context
		}
	}

	/**
	 * Only sandbox URLs are cut down to the path inside the sandbox; other URLs are returned as
	 * given, with the sandbox chosen separately by getSandboxCodeFromUrl.
	 */
	private String resolveRelativeUrl(String jobUrl) {
		if (SandboxUrlUtils.isSandboxUrl(jobUrl))
			return SandboxUrlUtils.getRelativeUrl(jobUrl);
		else
			return jobUrl;
	}

	private GraphExecutionCommand createGraphCommandForGraph(TransformationGraph graph, GraphRuntimeContext runtimeContext, boolean persistent) {
		String sandboxCode = runtimeEnvironment.getRunRecord().getSandbox().getCode();
		String parentJobFileWithGraphName = runtimeEnvironment.getGraphExecutionCommand().getJobFile();
		String graphName = graph.getName();
		String parentJobFileType = graph.getStaticJobType().getFileType().getExtension();
		String jobUrl = String.format("%s@%s.%s", parentJobFileWithGraphName, graphName, parentJobFileType);

		return createGraphCommand(runtimeContext, sandboxCode, jobUrl, graph, persistent);
	}
	
	/**
	 * Linear scan; true on the first message with the key. Calling equals on the key tolerates
	 * messages whose key is null.
	 */
	private boolean hasMessage(Response<?> response, String key) {
		for (Message messsage: response.getMessages()) {
			if (key.equals(messsage.getMessageKey())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns parameter idx of the first message with the key, cast to String, or null when no
	 * message has it; a message with fewer parameters throws ArrayIndexOutOfBoundsException and a
	 * non-String parameter ClassCastException.
	 */
	private String getMessageParam(Response<?> response, String key, int idx) {
		for (Message messsage: response.getMessages()) {
			if (messsage.getMessageKey().equals(key)) {
				return (String) messsage.getParams()[idx];
			}
		}
		return null;
	}
	
	/**
	 * Returns the exception of the earliest message carrying one, or null when none does.
	 */
	private Exception getFirstException(Response<?> response) {
		for (Message messsage: response.getMessages()) {
			if (messsage.getException() != null) {
				return (Exception) messsage.getException();
			}
		}
		return null;
	}
	
	/**
	 * We convert a {@link Response} object to a {@link IAuthorityProxy.FileOperationResult} which is used by {@link IAuthorityProxy}.
	 */
	private IAuthorityProxy.FileOperationResult toFileOperationResult(Response<?> response) {
		// Only error responses are inspected, and keys are tested in a fixed order, so when
		// several are present the earlier one wins: a response with both MSG_FILE_UNREADABLE and
		// MSG_FILE_COPY_ERROR becomes FILE_UNREADABLE. The matched message's first parameter
		// becomes the detail; only the copy, move, delete and generic cases attach the first
		// exception found.
		if (response.getType() == Response.ResponseType.error) {
			if (hasMessage(response, "MSG_FILE_DOESNT_EXIST")) {
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.FILE_NOT_FOUND, getMessageParam(response, "MSG_FILE_DOESNT_EXIST", 0), null);
			} else if (hasMessage(response, "MSG_FILE_UNREADABLE")) {
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.FILE_UNREADABLE, getMessageParam(response, "MSG_FILE_UNREADABLE", 0), null);
			} else if (hasMessage(response, "MSG_FILE_UNCHANGEABLE")) {
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.FILE_UNCHANGEABLE, getMessageParam(response, "MSG_FILE_UNCHANGEABLE", 0), null);
			} else if (hasMessage(response, "MSG_FILE_COPY_ERROR")) {
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.GENERAL_COPY_ERROR, getMessageParam(response, "MSG_FILE_COPY_ERROR", 0), getFirstException(response));
			} else if (hasMessage(response, "MSG_FILE_MOVE_ERROR")) {
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.GENERAL_MOVE_ERROR, getMessageParam(response, "MSG_FILE_MOVE_ERROR", 0), getFirstException(response));
			} else if (hasMessage(response, "MSG_FILE_DELETE_ERROR")) {
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.GENERAL_DELETE_ERROR, getMessageParam(response, "MSG_FILE_DELETE_ERROR", 0), getFirstException(response));
			} else { // generic problem (e.g. exception thrown)
				return new IAuthorityProxy.FileOperationResult(Result.ERROR,
						IAuthorityProxy.FileOperationResult.ProblemType.GENERAL_OPERATION_FAILURE, null, getFirstException(response));
			}
		} else {
			// Every response type other than error counts as success, with no detail and no
			// exception.
			return new IAuthorityProxy.FileOperationResult(Result.FINISHED_OK,
					IAuthorityProxy.FileOperationResult.ProblemType.NO_PROBLEM, null, null);
		}

	}
	
	
	/**
	 * Both URIs are translated before anything is done; a null translation means the URI is not a
	 * sandbox URI, and the input is reported before the output when both fail.
	 */
	public IAuthorityProxy.FileOperationResult copyFile(URI inputSandboxUri, URI outputSandboxUri, boolean forceOverwrite) {
		SandboxManager2.StorageAndPath inputStorageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(inputSandboxUri);
		SandboxManager2.StorageAndPath outputStorageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(outputSandboxUri);
		
		if (inputStorageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR,
					IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL, inputSandboxUri.getPath(), null);
		} else if (outputStorageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR,
					IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL, outputSandboxUri.getPath(), null);
		}
		
		// Copying runs as getUser(); a failed conversion is returned as it is, and success is
		// reported with a fresh NO_PROBLEM result.
		IAuthorityProxy.FileOperationResult result = toFileOperationResult(sandboxManager.copySandboxFile(getUser(), inputStorageAndPath.storage, inputStorageAndPath.path, outputStorageAndPath.storage, outputStorageAndPath.path,
				forceOverwrite));
		if (result.result != Result.FINISHED_OK) {
			return result;
		}

		return new IAuthorityProxy.FileOperationResult(Result.FINISHED_OK, IAuthorityProxy.FileOperationResult.ProblemType.NO_PROBLEM, null, null);
	}

	/**
	 * Same flow as copyFile, but through moveSandboxFile.
	 */
	public IAuthorityProxy.FileOperationResult moveFile(URI inputSandboxUri, URI outputSandboxUri, boolean forceOverwrite) {
		SandboxManager2.StorageAndPath inputStorageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(inputSandboxUri);
		SandboxManager2.StorageAndPath outputStorageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(outputSandboxUri);
		
		if (inputStorageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR, IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL,
					inputSandboxUri.getPath(), null);
		} else if (outputStorageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR, IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL,
					outputSandboxUri.getPath(), null);
		}
		
		IAuthorityProxy.FileOperationResult result = toFileOperationResult(sandboxManager.moveSandboxFile(getUser(), inputStorageAndPath.storage, inputStorageAndPath.path, outputStorageAndPath.storage, outputStorageAndPath.path,
				forceOverwrite));
		if (result.result != Result.FINISHED_OK) {
			return result;
		}

		return new IAuthorityProxy.FileOperationResult(Result.FINISHED_OK, IAuthorityProxy.FileOperationResult.ProblemType.NO_PROBLEM, null, null);
	}

	/**
	 * Deletes a single sandbox file as getUser(); a URI outside any sandbox yields NOT_SANDBOX_URL
	 * with its path.
	 */
	public IAuthorityProxy.FileOperationResult deleteFile(URI sandboxUri) {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		
		if (storageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR, IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL,
					sandboxUri.getPath(), null);
		}
		
		return toFileOperationResult(sandboxManager.deleteSandboxFile(getUser(), storageAndPath.storage, storageAndPath.path));
	}

	/**
	 * Deletes a sandbox folder as getUser(); force is handed to the manager unchanged.
	 */
	public IAuthorityProxy.FileOperationResult removeDirectory(URI sandboxUri, boolean force) {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		if (storageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR, IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL,
					sandboxUri.getPath(), null);
		}
		
		return toFileOperationResult(sandboxManager.deleteSandboxFolder(getUser(), storageAndPath.storage, storageAndPath.path, force));
	}

	/**
	 * Returns null for a URI outside any sandbox, otherwise the item as seen by getUser().
	 */
	public SandboxItem getSandboxItem(URI sandboxUri) {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		if (storageAndPath == null) {
			return null;
		}
		return sandboxManager.getSandboxItem(getUser(), storageAndPath.storage, storageAndPath.path);
	}
	
	/**
	 * Returns null for a URI outside any sandbox; otherwise the manager resolves the local file as
	 * getUser().
	 */
	public File getLocalFile(URI sandboxUri) throws SandboxNotFoundException {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		if (storageAndPath == null) {
			return null;
		}
		return sandboxManager.getLocalFile(getUser(), storageAndPath.storage, storageAndPath.path); 
	}

	/**
	 * Throws SandboxNotFoundException for an unknown code, and checkPermission stops a user
	 * without read access, so reaching the end means read is granted; that is why readAccess is
	 * simply true.
	 */
	public SandboxSettings getSandboxAccessInfo(String sandboxCode) {
		User user = getUser();
		Storage storage = sandboxManager.getCachedStorageByCode(sandboxCode);
		Sandbox sandbox;
		if (storage == null)
			throw new SandboxNotFoundException(sandboxCode, "Sandbox '" + sandboxCode + "' doesn't exist!", null);

		sandbox = storage.getSandbox();
		security.checkPermission(SandboxPermission.PermissionType.read, user, sandbox);

		java.io.File sandboxRoot = null;
		// A root directory is given only for shared sandboxes and for local ones that have a local
		// path here; every other distribution leaves it null.
		if (sandbox.getDistributionType() == Sandbox.DistributionType.shared
				|| (sandbox.getDistributionType() == Sandbox.DistributionType.local && sandboxManager.hasStorageLocalPath(sandbox))) {
			sandboxRoot = new java.io.File(sandboxManager.getSandboxRootPath(sandbox));
		}

		// Write and execute are tested without throwing, so missing rights just show as false in
		// the settings.
		boolean writeAccess = security.hasPermission(SandboxPermission.PermissionType.write, user, sandbox);
		boolean readAccess = true;
		boolean executeAccess = security.hasPermission(SandboxPermission.PermissionType.execute, user, sandbox);
		return new SandboxSettings(sandboxRoot, readAccess, writeAccess, executeAccess, sandboxManager.getIgnoredSandboxDirPatterns());
	}

	/**
	 * Returns null for a URI outside any sandbox rather than an empty array.
	 */
	public SandboxItem[] getFolderContent(URI sandboxUri) {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		if (storageAndPath == null) {
			return null;
		}
		
		// The listing runs as the user chosen by the fallback chain of getUser().
		return sandboxManager.getFolderContent(getUser(), storageAndPath.storage, storageAndPath.path, false);
	}
	
	@Override
	public boolean makeDirectory(URI uri, boolean parents) {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(uri);
		if (storageAndPath == null) {
			return false;
		}

		return makeDirectories(storageAndPath.storage.getCode(), storageAndPath.path, parents);
	}

	/**
	 * An unknown code throws; otherwise true only when the manager's response type is ok, so any
	 * error response gives false.
	 */
	public boolean makeDirectories(String sandboxCode, String path, boolean parents) {
		Storage storage = sandboxManager.getCachedStorageByCode(sandboxCode);
		if (storage == null)
			throw new SandboxNotFoundException(sandboxCode, "Storage " + sandboxCode + " doesn't exist!", null);

		return sandboxManager.createSandboxFolder(getUser(), storage, path, parents).getType() == Response.ResponseType.ok;
	}

	/**
	 * Creates a sandbox file as getUser(); parents is handed to the manager, and a URI outside any
	 * sandbox yields NOT_SANDBOX_URL.
	 */
	public IAuthorityProxy.FileOperationResult createFile(URI sandboxUri, boolean parents) throws IOException {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		if (storageAndPath == null) {
			return new IAuthorityProxy.FileOperationResult(Result.ERROR,
					IAuthorityProxy.FileOperationResult.ProblemType.NOT_SANDBOX_URL, sandboxUri.getPath(), null);
		}
		return toFileOperationResult(sandboxManager.createSandboxFile(getUser(), storageAndPath.storage, storageAndPath.path, parents));
	}

	/**
	 * Unlike the other file operations here, no user is passed to the manager; false for a URI
	 * outside any sandbox or a non-ok response.
	 */
	public boolean setLastModified(URI sandboxUri, Date lastModified) {
		SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
		if (storageAndPath == null) {
			return false;
		}

		return sandboxManager.setLastModified(storageAndPath.storage, storageAndPath.path, lastModified).getType() == Response.ResponseType.ok;
	}
	
	/**
	 * Expands a wildcard path inside the sandbox as getUser(); when the item isn't found the
	 * result is null rather than an empty collection.
	 */
	public Collection<String> resolveAllFiles(String sandboxCode, String fileURL) {
		try {
			return sandboxManager.getFilesMatchingWildcardedPath(getUser(), sandboxCode, fileURL);
		} catch (SandboxItemException e) {
			/** A {@link SandboxItemException} is thrown when the sandbox item being resolved was not found.
			 * This is normal when resolving inputs by masks, so the exception is only traced and null is returned. */
			log.trace(e);
		}
		return null;
	}

    /**
     * A URI outside any sandbox throws IOException. Reading goes through the merged path with
     * single false, so a partitioned sandbox is not redirected to a location.
     */
    public ReadableByteChannel getSandboxResourceInput(URI sandboxUri) throws IOException {
    	SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
    	if (storageAndPath == null) {
    		throw new IOException("Storage not found");
    	}
    	
    	return StreamUtils.newChannel(getSandboxResourceInputMerged(storageAndPath.storage.getCode(), storageAndPath.path));
    }

	/**
	 * componentId is passed as null; with single true, getSandboxResource throws for a partitioned
	 * sandbox when the running job has a worker plan.
	 */
	public WritableByteChannel getSandboxResourceOutput(URI sandboxUri, boolean overwrite) throws IOException {
    	SandboxManager2.StorageAndPath storageAndPath = sandboxManager.translateSandboxUriToStorageAndPath(sandboxUri);
    	if (storageAndPath == null) {
    		throw new IOException("Storage not found");
    	}
    	
    	return StreamUtils.newChannel(getSandboxResourceOutput(null, storageAndPath.storage.getCode(), storageAndPath.path, overwrite));
	}
	
	/**
	 * The file is read from the storage code in the resolved result, so a partition location
	 * chosen by getSandboxResource replaces the requested sandbox.
	 */
	private InputStream openSandboxResourceStream(String componentId, String sandboxCode, String filePath, boolean single) {
		
		SandboxManager2.StorageAndPath storageAndPath = getSandboxResource(componentId, sandboxCode, filePath, single, SandboxPermission.PermissionType.read);
		
		return sandboxManager.getFileContent(getUser(), storageAndPath.storage.getCode(), storageAndPath.path).getInputStream();
	}
	
	/**
	 * Resolves where a file really lives. For a single-component access to a partitioned sandbox
	 * during a running job with a worker plan, the component's partition index picks one of the
	 * sandbox's locations; in every other case the requested sandbox is kept. permissionType is
	 * used only to decide the cardinality-mismatch case below.
	 */
	public SandboxManager2.StorageAndPath getSandboxResource(String componentId, String sandboxCode, String filePath, boolean single, SandboxPermission.PermissionType permissionType) {
		Storage storage = sandboxManager.getCachedStorageByCode(sandboxCode);
		if (storage == null) {
			throw new SandboxNotFoundException(sandboxCode, "Storage " + sandboxCode + " doesn't exist!", null);
		}
		
		// strip the leading slash
		if (filePath.startsWith("/")) {
			// Only one slash is removed, so //a becomes /a.
			filePath = filePath.substring(1);
		}

		// runId stays 0 when there is no inherited runtimeContext, which also skips location
		// resolution.
		long runId = 0;
		if (runtimeContext != null) {
			runId = runtimeContext.getRunId();
		}
		
    	if (runId != 0) {
    		//when the runId equals 0 then it's called from init() and we don't have a running transformation yet
    		if (runtimeEnvironment != null) {
    			// Resolution applies only to single-component access of a sandbox-type storage
    			// whose sandbox is partitioned, outside the _locations folder.
    			if (single) {
    				if ((Storage.StorageType.sandbox == storage.getStorageType())) {
    					//resolve the component's location of a partitioned sandbox
    					if (Sandbox.DistributionType.partitioned == storage.getSandbox().getDistributionType()) {
    						//paths inside the "_locations" folder are not resolved
    						if (!filePath.startsWith("_locations")) {
    							{
									//now get the workerPlan and componentID
									WorkerPlan workerPlan = runtimeEnvironment.getGraphExecutionCommand().getWorkerPlan();
									// Without a worker plan nothing is redirected and the
									// requested sandbox is used.
									if (workerPlan != null) {
										if (componentId == null) {
											throw new CloverServerException("Didn't get componentId");
										}
										// A componentId absent from the plan makes get return null
										// and the next line throws NullPointerException.
										ComponentPlan componentPlan = workerPlan.getComponentPlans().get(componentId);
										Sandbox sandbox = (Sandbox) storage;
										// Mismatch example: two locations and cardinality 3 throw
										// for writing and for reading; two locations and
										// cardinality 1 throw for writing but read from the
										// requested sandbox.
										if (sandbox.getLocations().size() != componentPlan.getCardinality()) {
											//in case of reading, there is no need to create the exception
											if (permissionType != SandboxPermission.PermissionType.read) {
												throw new SandboxLocationException("Sandbox locations and component cardinality don't match! Sandbox:" + sandbox.getCode() + " ComponentPlan:" + componentPlan);
											} else if (componentPlan.getCardinality() != 1) {
                                                // reading with cardinality 1 keeps the original storage, other cardinalities fail
												throw new SandboxLocationException("Sandbox locations and component cardinality don't match! Sandbox:" + sandbox + " ComponentPlan:" + componentPlan);
											}
										} else {
											// The location at the component's index replaces the
											// code, e.g. index 2 of three locations selects the
											// third location; a null location code keeps the
											// requested sandbox.
											String sourceUrlLocation = sandbox.getLocations().get(componentPlan.getIndex()).getCode();
											if (sourceUrlLocation != null) {
												if (log.isDebugEnabled()) {
													log.debug("Using location:" + sourceUrlLocation + " for component " + componentId + ":" + componentPlan.getIndex());
												}
												sandboxCode = sourceUrlLocation;
											}
										}
									}
    							}
    						}
    					}
    				}
    			}
    		}else {
    			log.debug("Run " + runId + " is not a running transformation! (This method is called from init())");
    		}
    	}
    	
		// The storage is looked up again by the possibly replaced code, so the result can name a
		// different storage than the one checked at the start.
		return new SandboxManager2.StorageAndPath(sandboxManager.getCachedStorageByCode(sandboxCode), filePath);
	}

	/**
	 * Reads with single false, so no location redirect happens and no componentId is needed.
	 */
	public InputStream getSandboxResourceInputMerged(String sandboxCode, String fileName) {
		return openSandboxResourceStream(null, sandboxCode, fileName, false);
	}
	
	/**
	 * Not-found is caught first and becomes FileNotFoundException; other sandbox item errors are
	 * wrapped in IOException, so callers see only standard IO exceptions.
	 */
	public InputStream getSandboxResourceInput(String componentId, String sandboxCode, String filePath) throws IOException {
		try {
			return openSandboxResourceStream(componentId, sandboxCode, filePath, true);
		} catch (SandboxItemNotFoundException e) {
			throw new FileNotFoundException(e.getMessage());
		} catch (SandboxItemException e) {
			throw new IOException(e);
		}
	}
	
    /**
     * Resolves with the write permission type, so a partitioned sandbox whose location count
     * differs from the component cardinality throws. An error response throws after closing any
     * stream the manager still returned; an ok response without a stream also throws.
     */
    public OutputStream getSandboxResourceOutput(String componentId, String sandboxCode, String outputFileName, boolean forceOverwrite) throws IOException {
		SandboxManager2.StorageAndPath storageAndPath = getSandboxResource(componentId, sandboxCode, outputFileName, true, SandboxPermission.PermissionType.write);
		Response response = sandboxManager.getSandboxResourceOutput(getUser(), storageAndPath.storage, storageAndPath.path, forceOverwrite);
    	if (Response.ResponseType.error == response.getType()) {
    		log.error("SandboxResourceOutput result:"+response);
    		// The stream is closed before throwing so it isn't left open; any failure while
    		// closing is swallowed so the original error is the one reported.
    		if(response.getBean() != null) {
    			try {
    				((OutputStream)response.getBean()).close();
    			} catch (Throwable t) {
    				//nothing to do here, failures while closing are ignored
    			}
    		}
    		throw new CloverServerException("Can't get SandboxResourceOutput; " + response.getMessages());
    	}
    	if(response.getBean() != null) {
    		return (OutputStream)response.getBean();
    	}
    	throw new CloverServerException("can't get SandboxResourceOutput");
    }
    
    /**
	 * Gets an input stream to read data from an edge in another worker.
	 */
    public IAuthorityProxy.RemoteEdgeDataSource getRemoteEdgeDataSource(String edgeId) {
    	// The edge's remote worker is found through this job's worker plan, keyed by the run
    	// record's ID, then its handle supplies node and run ID; the returned runId is the remote
    	// worker's.
    	InputStream in = null;
    	long runId = 0;
    	long jobId = runtimeEnvironment.getRunRecord().getId();
    	String nodeId = runtimeEnvironment.getRunRecord().getNodeId();
    	WorkerId remoteWorkerId = runtimeEnvironment.getWorkers().get(jobId).getPlan().getRemoteEdge(edgeId).getRemoteWorkerId();
    	GraphRunHandle info = runtimeEnvironment.getWorkerById(remoteWorkerId);
    	String remoteNodeId = info.getNodeId();
    	runId = info.getRunId();
    	
    	// cluster.edge.disableChunkProtocol chooses the stream per edge by node, run and edge;
    	// otherwise a WorkerEdgeId is used with the remote, writing worker first and this worker
    	// second, mirroring getRemoteEdgeDataTarget where this worker writes.
    	if(configuration.getBooleanProperty("cluster.edge.disableChunkProtocol")) {
    		in = masterWatchdogManager.getRemoteEdgeInputStream(runtimeEnvironment, remoteNodeId, runId, edgeId);
    	} else {
    		in = masterWatchdogManager.getWorkerEdgeInputStream(runtimeEnvironment, new WorkerEdgeId(info.getNodeId(), info.getRunId(), nodeId, jobId, edgeId));
    	}
    	return new IAuthorityProxy.RemoteEdgeDataSource(in, runId);
    }
    
    /**
     * Gets an output stream to write data to an edge in another worker.
     */
    public IAuthorityProxy.RemoteEdgeDataTarget getRemoteEdgeDataTarget(String edgeId) throws InterruptedException {
    	// Output side of the same lookup; the remote node ID here is read from the WorkerId rather
    	// than the worker handle.
    	OutputStream out = null;
    	long runId = 0;
    	long jobId = runtimeEnvironment.getRunRecord().getId();
    	String nodeId = runtimeEnvironment.getRunRecord().getNodeId();
    	WorkerId remoteWorkerId = runtimeEnvironment.getWorkers().get(jobId).getPlan().getRemoteEdge(edgeId).getRemoteWorkerId();
    	GraphRunHandle info = runtimeEnvironment.getWorkerById(remoteWorkerId);
    	String remoteNodeId = remoteWorkerId.getNodeId();
    	runId = info.getRunId();
    	
    	if(configuration.getBooleanProperty("cluster.edge.disableChunkProtocol")) {
    		out = masterWatchdogManager.getRemoteEdgeOutputStream(runtimeEnvironment, remoteNodeId, runId, edgeId);
    	} else {
    		// This worker is the writer, so its node and run record ID come first in the
    		// WorkerEdgeId.
    		out = masterWatchdogManager.getWorkerEdgeOutputStream(runtimeEnvironment, new WorkerEdgeId(nodeId, jobId, info.getNodeId(), info.getRunId(), edgeId));
    	}
    	return new IAuthorityProxy.RemoteEdgeDataTarget(out, runId);
    }

    /**
     * Same worker lookup as the edge stream methods, returning only the remote worker's run ID.
     */
    public long getRemoteEdgeRunId(String remoteEdgeId) {
    	long jobId = runtimeEnvironment.getRunRecord().getId();
    	WorkerId remoteWorkerId = runtimeEnvironment.getWorkers().get(jobId).getPlan().getRemoteEdge(remoteEdgeId).getRemoteWorkerId();
    	GraphRunHandle info = runtimeEnvironment.getWorkerById(remoteWorkerId);
    	return info.getRunId();
    }

	/**
     * Returns the locally running environment of the parent job.
     * @param runEnv - current runtime environment
     * @return runtime environment of parent job
     */
	private IRuntimeEnvironment getParentRuntimeEnvironment(IRuntimeEnvironment runEnv) {
		// The parent is looked up only among jobs running locally on this node, so a parent
		// elsewhere gives null; a run record without a parent makes the unboxing of getParentRunId
		// throw NullPointerException.
		RunRecord runRecord = runEnv.getRunRecord();
		long parentRunId = runRecord.getParentRunId();
		return localExecutionManager.getRunningLocalJobsUnmodifiable().get(parentRunId);
	}
	
	/**
	 * Returns runtime environment of the parent job file.
	 * If the parent is a MASTER execution, its parent job environment is returned.
	 */
	public IRuntimeEnvironment getParentGraphEnvironment() {
		// A missing direct parent throws, but only one MASTER level is skipped, and the lookup
		// after that step may return null, which is passed on as it is.
		IRuntimeEnvironment parentEnv = getParentRuntimeEnvironment(runtimeEnvironment);
		if (parentEnv == null)
			throw new IllegalStateException("Parent job not found.");
		
		if (parentEnv.getExecutionType() == RunRecord.ExecutionType.MASTER) {
			parentEnv = getParentRuntimeEnvironment(parentEnv);
		}
		
		return parentEnv;
	}
	
	/**
	 * Returns parent graph edge connected to the given input port of the Subgraph component in parent graph,
	 * or null if there is no such port.
	 */
 	public Edge getParentGraphSourceEdge(int portNumber) {
		// Problems finding the parent or its Subgraph component throw from
		// getParentSubgraphComponent; only a port number the component lacks yields null.
		InputPort port = getParentSubgraphComponent().getInputPort(portNumber);
		return port != null ? port.getEdge() : null;
	}

 	/**
	 * Returns parent graph edge connected to the given output port of the Subgraph component in parent graph,
	 * or null if there is no such port.
	 */
	public Edge getParentGraphTargetEdge(int portNumber) {
		OutputPort port = getParentSubgraphComponent().getOutputPort(portNumber);
		return port != null ? port.getEdge() : null;
	}
	
	/**
	 * The component ID is read from the graph that ContextProvider returns, not from
	 * runtimeEnvironment, then looked up among the parent graph's nodes; each way the lookup can
	 * fail throws CloverServerException with its own message.
	 */
	private Node getParentSubgraphComponent() {
		IRuntimeEnvironment parentEnv = getParentGraphEnvironment();
		
		// getParentGraphEnvironment already throws when the direct parent is missing, so this null
		// case arises only after it steps over a MASTER parent.
		if (parentEnv != null) {
			if (parentEnv instanceof TransformationJob) {
				TransformationJob parentExecution = (TransformationJob) parentEnv;
				
				String componentId = ContextProvider.getGraph().getRuntimeContext().getParentSubgraphComponentId();
				if (!StringUtils.isEmpty(componentId)) {
					Node node = parentExecution.getGraph().getNodes().get(componentId);
					if (node != null) {
						if (node instanceof SubgraphComponent) {
							return node;
						} else {
							throw new CloverServerException("Component "+componentId+" from parent job is not Subgraph component.");
						}
					} else {
						throw new CloverServerException("Subgraph component "+componentId+" from parent job does not exist.");
					}
				} else {
					throw new CloverServerException("Information about parent Subgraph component is not available in subgraph.");
				}
			} else {
				throw new CloverServerException("Parent job is not available. Job is not local.");
			}
		} else {
			throw new CloverServerException("Parent job is not available. Missing runtime environment.");
		}
	}
	
	@Override
	public CommonServerAuthorityProxy.WorkerInfo4FileApportioning getWorkerInfo4FileApportioning(String componentId, String filePath) throws IOException {
		// Returns null, meaning no apportioning, when the job has no workers, the file is in a
		// partitioned sandbox, or the component runs with cardinality 1; otherwise the component's
		// index and cardinality, e.g. 1 and 4.
		long runId = runtimeContext.getRunId();
		if (!runtimeEnvironment.hasWorkers()) {
			return null;
		}
		// Get the sandbox code from the file URL
		if (SandboxUrlUtils.isSandboxUrl(filePath)) {
			// The sandbox code is the host part of the sandbox URL; non-sandbox paths skip this
			// check.
			String sandboxCode = FileUtils.getFileURL(filePath).getHost();
			Storage storage = sandboxManager.getCachedStorageByCode(sandboxCode);
            if (storage == null) {
            	throw new SandboxNotFoundException(sandboxCode, "Cannot find sandbox for storage code:" + sandboxCode + " used in URL:" + filePath, null);
            }
            
            Sandbox sandbox = storage.getSandbox();
            if (Sandbox.DistributionType.partitioned == sandbox.getDistributionType()) {
            	//no file apportioning for a partitioned sandbox
            	return null;
            }
		}
		// Workers are keyed here by the inherited runtimeContext's run ID, whereas the edge
		// methods key them by the run record's ID.
		GraphRunHandle info = runtimeEnvironment.getWorkers().get(runId);
		if (info == null)
			throw new NullPointerException("WorkerInfo for runId:" + runId + " is null");
		ComponentPlan componentPlan = info.getPlan().getComponentPlans().get(componentId);
		if (componentPlan.getCardinality() == 1) {
			return null;
		}
		return new CommonServerAuthorityProxy.WorkerInfo4FileApportioning(componentPlan.getIndex(), componentPlan.getCardinality());
	}

	/**
	 * Scans forward from the channel's position and returns the number of bytes up to and
	 * including the record delimiter, matching one or two delimiter bytes. A repeated first byte
	 * keeps a two-byte match pending: with delimiter CR LF, the bytes a, CR, CR, LF give 4. End of
	 * stream, or more than RECORD_LIMIT_SIZE bytes scanned, throws IOException; the limit is
	 * checked only before each read, and the channel is left after the last buffer read, not at
	 * the delimiter.
	 */
	private long findRecordEnd(SeekableByteChannel sbc, byte[] delimiters) throws IOException {
		ByteBuffer buff = ByteBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE);
		boolean finish = false;
		boolean trailingDelimiter = false;
		long counter = 0;
		byte currentByte;

		while (!finish) {
			buff.clear();
			if (sbc.read(buff) == -1 || counter > Defaults.Record.RECORD_LIMIT_SIZE) {
				throw new IOException("No record delimiter was found during file partitioning.");
			}
			buff.flip();

			while (buff.hasRemaining() && !finish) {
				currentByte = buff.get();
				counter++;

				if (!trailingDelimiter) {
					if (currentByte == delimiters[0]) {
						if (delimiters.length == 1) {
							finish = true;
						} else {
							trailingDelimiter = true;
						}
					}
				} else {
					if (currentByte == delimiters[1]) {
						finish = true;
					} else if (currentByte != delimiters[0]) {
						trailingDelimiter = false;
					}
				}
			}
		}

		return counter;
	}
	
	/**
	 * An unknown sandbox and a non-ok check response are both reported as an error inside a
	 * ConfigurationStatus instead of being thrown; the check runs as getUser().
	 */
	public ConfigurationStatus checkConfig(String sandboxSubgraphUrl, GraphRuntimeContext context) {
		String sandboxCode = getSandboxCodeFromUrl(sandboxSubgraphUrl);
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		
		if (sandbox == null) {
			ConfigurationStatus status = new ConfigurationStatus();
			status.addError(null, null, "Subgraph configuration check failed. Sandbox \""+sandboxCode+"\" not found.");
			return status;
		}
		
		String relativeUrl = resolveRelativeUrl(sandboxSubgraphUrl);
		Response response = checkConfigManager.checkConfig(getUser(), sandbox, relativeUrl, context);

		if (response.getType() == Response.ResponseType.ok) {
			return (ConfigurationStatus) response.getBean();
		} else {
			ConfigurationStatus status = new ConfigurationStatus();
			status.addError(null, null, "Subgraph configuration check failed. " + response.getMessages());
			return status;
		}
	}

	/**
	 * A URL takes precedence over an in-memory graph, and for a graph the synthesized job file
	 * becomes the URL reported on error. The child is submitted as the current run record's user,
	 * not getUser(). Any exception, including one from building the command, becomes an
	 * INTERNAL_ERROR status instead of propagating.
	 */
	private IAuthorityProxy.RunStatus executeGraphInternal(String sandboxSubgraphUrl, TransformationGraph graph, GraphRuntimeContext runtimeContext) {
		IAuthorityProxy.RunStatus status;
		try {
			// Without a command on the current job the child gets a persistent run record.
			boolean persistent = true;
			if (runtimeEnvironment.getGraphExecutionCommand() != null) {
				// use the persistent flag of the current job's command
				persistent = runtimeEnvironment.getGraphExecutionCommand().isPersistentRunRecord();
			}
			GraphExecutionCommand command;
			if (!StringUtils.isEmpty(sandboxSubgraphUrl)) {
				if (log.isDebugEnabled()) {
					log.debug("ServerAuthorityProxy.executeGraph(" + sandboxSubgraphUrl + ", " + runtimeContext + ")");
				}
				command = createGraphCommandFromUrl(sandboxSubgraphUrl, runtimeContext, persistent);
			} else if (graph != null) {
				if (log.isDebugEnabled()) {
					log.debug("ServerAuthorityProxy.executeGraph(" + graph.getName() + ", " + runtimeContext + ")");
				}
				command = createGraphCommandForGraph(graph, runtimeContext, persistent);
				sandboxSubgraphUrl = command.getJobFile();
			} else {
				throw new GraphNotFoundException(null, "job URL is null", null);
			}
			// The children event collector is set up before the asynchronous submission, so it
			// exists when getRunStatus later reads it from runtimeEnvironment.
			runtimeEnvironment.initChildrenEventCollector(serverEventNotificator);
			
			Response response = jobExecutor.executeJobAsync(runtimeEnvironment.getRunRecord().getUser(), command);
			@SuppressWarnings("resource") // caused by server facade resource leaking
			RunRecord runRecord = (RunRecord) response.getBean();
			
			if (runRecord == null) {
				throw new CloverServerException("Graph execution failed. Missing RunRecord.");
			}

			// The child is registered with the current job together with its daemon flag before
			// the status is built.
			runtimeEnvironment.registerRun(runRecord, runtimeContext.isDaemon());
			status = toRunStatus(runRecord);
		} catch (Exception e) {
			status = new IAuthorityProxy.RunStatus();
			status.jobUrl = sandboxSubgraphUrl;
			status.jobType = runtimeContext.getJobType();
			status.setException(e);
			status.status = Result.ERROR;
			status.type = IAuthorityProxy.RunStatus.Type.INTERNAL_ERROR;
		}

		return status;
	}

	public IAuthorityProxy.RunStatus executeGraph(String sandboxSubgraphUrl, GraphRuntimeContext runtimeContext) {
		return executeGraphInternal(sandboxSubgraphUrl, null, runtimeContext);
	}
	
	/**
	 * Same flow as executeGraphInternal but only from a URL; an error status always reports
	 * WRANGLER_JOB as its job type.
	 */
	public IAuthorityProxy.RunStatus executeWranglerJob(String sandboxSubgraphUrl, GraphRuntimeContext runtimeContext) {
		IAuthorityProxy.RunStatus status;
		try {
			WranglerExecutionCommand command;
			boolean persistent = true;
			if (runtimeEnvironment.getGraphExecutionCommand() != null) {
				// use the persistent flag of the current job's command
				persistent = runtimeEnvironment.getGraphExecutionCommand().isPersistentRunRecord();
			}
			if (!StringUtils.isEmpty(sandboxSubgraphUrl)) {
				if (log.isDebugEnabled()) {
					log.debug("ServerAuthorityProxy.executeWranglerJob(" + sandboxSubgraphUrl + ")");
				}
				command = createWranglerCommand(sandboxSubgraphUrl, runtimeContext, persistent);
			}  else {
				throw new GraphNotFoundException(null, "job URL is null", null);
			}
			runtimeEnvironment.initChildrenEventCollector(serverEventNotificator);
			Response response = jobExecutor.executeJobAsync(runtimeEnvironment.getRunRecord().getUser(), command);
			@SuppressWarnings("resource") // caused by server facade resource leaking
			RunRecord runRecord = (RunRecord) response.getBean();
			
			if (runRecord == null) {
				throw new CloverServerException("Wrangler execution failed. Missing RunRecord.");
			}

			runtimeEnvironment.registerRun(runRecord, runtimeContext.isDaemon());
			status = toRunStatus(runRecord);
		} catch (Exception e) {
			status = new IAuthorityProxy.RunStatus();
			status.jobUrl = sandboxSubgraphUrl;
			status.jobType = JobType.WRANGLER_JOB;
			status.setException(e);
			status.status = Result.ERROR;
			status.type = IAuthorityProxy.RunStatus.Type.INTERNAL_ERROR;
		}

		return status;
	}

	/**
	 * Graph-based counterpart of the URL overload; the job URL is synthesized by
	 * createGraphCommandForGraph.
	 */
	public IAuthorityProxy.RunStatus executeGraph(TransformationGraph graph, GraphRuntimeContext runtimeContext) {
		return executeGraphInternal(null, graph, runtimeContext);
	}

	/**
	 * How long to wait between repeated queries against an internal queue of run
	 * events in {@link #getRunStatus(long, List, Long)}.
	 */
	private static final long POLL_INTERVAL_MILLIS = 500;

	/**
	 * getChildRunRecord first proves the run is a direct child, throwing otherwise. With runEvents
	 * given, it waits for a child event matching one of them; null or negative timeouts wait
	 * without limit. On expiry, throwTimeoutException true breaks out and reports the record
	 * fetched at the start, while false returns null.
	 */
	@Override
	public IAuthorityProxy.RunStatus getRunStatus(final long runId, final List<TrackingEvent> runEvents,
			final Long timeoutMillis, final boolean throwTimeoutException)
			throws InterruptedException {

		if (log.isDebugEnabled()) {
			log.debug("AuthorityProxy.getRunStatus(" + runId + ", " + runEvents + ", " + timeoutMillis + ")");
		}

		RunRecord tracking = getChildRunRecord(runId);
		final long startMillis = System.currentTimeMillis();

		JobServerEvent matchingEvent = null;
		final ChildGraphEventListener childrenEvents = runtimeEnvironment.getChildrenEventsCollector();
		if (runEvents != null) {
			// wait requires owning the collector's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (childrenEvents) {
				while ((matchingEvent = childrenEvents.findMatchingEvent(runId, runEvents)) == null) {
					long elapsed = System.currentTimeMillis() - startMillis;
					long pollInterval = POLL_INTERVAL_MILLIS;
					// Waits are capped by the time left. E.g. a 1200 ms timeout waits 500, 500 and
					// then 200 ms, after which the time left is 0 and the loop ends.
					if (timeoutMillis != null && timeoutMillis >= 0) {
						long timeForPolling = timeoutMillis - elapsed;
						if (timeForPolling <= 0) {
							if (throwTimeoutException) {
								break;
							} else {
								// simply no result if no waiting/throwing
								return null;
							}
						} else if (timeForPolling < POLL_INTERVAL_MILLIS) {
							pollInterval = timeForPolling;
						}
					}
					// wait releases the monitor, so a notify on the collector can end the pause
					// early; any early wakeup is harmless because the loop condition is checked
					// again.
					childrenEvents.wait(pollInterval);
				}
			}
		}

		// A matching event's record replaces the one fetched at the start, since it carries the
		// state at that event.
		if (matchingEvent != null) {
			tracking = matchingEvent.getRunRecord();
		}

		// getChildRunRecord never returns null, so this fallback only runs when a matching event
		// carried no record.
		if (tracking == null) {
			Response resp = executionManager.getExecutionCurrentStatus(runtimeEnvironment.getUser(), runId, null, false, 0L);
			@SuppressWarnings("resource") // caused by server facade resource leaking
			RunRecord runRecord = (RunRecord) resp.getBean();
			tracking = runRecord;
		}

		IAuthorityProxy.RunStatus result = toRunStatus(tracking);
		// The output dictionary comes from the event, overriding whatever the record's own
		// dictionaryOut held.
		if (matchingEvent != null) {
			result.dictionaryOut = matchingEvent.getDictionaryContent();
		}

		return result;
	}

	/**
	 * Returns {@link #getRunStatus(long, List, Long, boolean)} with {@code throwTimeoutException}=true.
	 */
	@Override
	public IAuthorityProxy.RunStatus getRunStatus(final long runId, final List<TrackingEvent> runEvents,
			final Long timeoutMillis) throws InterruptedException {
		// Keeps the wait behaviour of the four-argument form: an expired timeout reports the last
		// known record instead of returning null.
		return getRunStatus(runId, runEvents, timeoutMillis, true);
	}
	
	/**
	 * Extracts run record for specified child job run id.
	 * @param runId
	 * @return run record of the child job
	 */
	private RunRecord getChildRunRecord(long runId) {
		// The status is queried as runtimeEnvironment's user, and a run that can't be found
		// becomes CloverServerException. Only direct children pass: a grandchild names a different
		// parent and is rejected, as is a run without a parent.
		RunRecord tracking;
		
		// check running status
		Response resp = null;
		try {
			resp = executionManager.getExecutionCurrentStatus(runtimeEnvironment.getUser(), runId, null, false, 0L);
		} catch (RunRecordNotFoundException e) {
			throw new CloverServerException("Job #" + runId + " not found.", e);
		}
		
		tracking = (RunRecord) resp.getBean();
		if (tracking == null) {
			throw new CloverServerException("Job #" + runId + " not found.");
		}
		
		// check parent - only child jobs can be accessed
		if (tracking.getParentRunId() == null || tracking.getParentRunId() != runtimeEnvironment.getRunRecord().getId()) {
			throw new CloverServerException("Specified job runId is not a child run of the run ID "
					+ runtimeEnvironment.getRunRecord().getId());
		}
		
		return tracking;
	}

	private enum ExecutionMode {
		ASYNC, SYNC
	}

	/**
	 * A run the current job knows is killed through its record; otherwise by a JobFilter on its
	 * run ID, both as runtimeEnvironment's user. A null or empty list of killed runs throws
	 * RunRecordNotFoundException; otherwise one status per killed record is returned.
	 */
	@Override
	public List<IAuthorityProxy.RunStatus> killJob(long runId, boolean force) {
		List<IAuthorityProxy.RunStatus> statusList = new ArrayList<IAuthorityProxy.RunStatus>();
		RunRecord tracking = runtimeEnvironment.getRunRecord2(runId);
		@SuppressWarnings("resource") // caused by server facade resource leaking
		Response resp = null;
		// a run known to the runtime environment is killed directly, otherwise it is looked up by its run ID
		if (tracking != null) {
			resp = jobKiller.killJob(runtimeEnvironment.getUser(), tracking, force);
		} else {
			JobFilter filter = new JobFilter();
			filter.setRunId(runId);
			resp = jobKiller.killJobs(runtimeEnvironment.getUser(), filter, force);
		}
		// The bean is cast to a list of run records without a check; a different bean type fails
		// only when the list is read.
		List<RunRecord> killedJobs = (List<RunRecord>) resp.getBean();

		if (killedJobs == null || killedJobs.size() == 0) {
			if (log.isDebugEnabled()) {
				log.debug("Kill job response: " + resp);
			}
			throw new RunRecordNotFoundException(runId);
		}

		for (RunRecord killedJob: killedJobs) {
			statusList.add(toRunStatus(killedJob));
		}
		return statusList;
	}
	
	@Override
	public List<IAuthorityProxy.RunStatus> killExecutionGroup(String executionGroup, boolean force) {
		List<IAuthorityProxy.RunStatus> statusList = new ArrayList<>();
		
		// Each run of the group goes through killJob, so an exception for one run stops the loop
		// and propagates, and runs after it are not attempted.
		for (Long runId : runtimeEnvironment.getRunIds(executionGroup, force)) {
			List<IAuthorityProxy.RunStatus> groupChildStatus = killJob(runId, force);
			statusList.addAll(groupChildStatus);
		}
		return statusList;
	}

	/**
	 * Waits until the graph run finishes or the timeout passes, then kills the run.
	 * A run that has already stopped is returned as it is.
	 */
	private IAuthorityProxy.RunStatus waitForGraphFinish(IAuthorityProxy.RunStatus startStage, Long timeoutMillis)
			throws InterruptedException {
		// A start status already in a stop state is returned without waiting. Otherwise it waits
		// for GRAPH_FINISHED with throwTimeoutException true, so getRunStatus does not return null
		// here, and then force-kills the run whether it finished or the timeout passed.
		IAuthorityProxy.RunStatus resl = null;
		if (startStage.status != null && startStage.status.isStop()) {
			resl = startStage;
		} else {
			resl = getRunStatus(startStage.runId, Arrays.asList(TrackingEvent.GRAPH_FINISHED), timeoutMillis);
			killJob(resl.runId, true);
		}

		return resl;
	}

	@Override
	public IAuthorityProxy.RunStatus executeGraphSync(String sandboxSubgraphUrl, GraphRuntimeContext runtimeContext,
			Long timeoutMillis) throws InterruptedException {
		// Asynchronous start followed by waitForGraphFinish; a null timeout waits until the finish
		// event.
		IAuthorityProxy.RunStatus startStage = executeGraph(sandboxSubgraphUrl, runtimeContext);
		return waitForGraphFinish(startStage, timeoutMillis);
	}

	@Override
	public IAuthorityProxy.RunStatus executeGraphSync(TransformationGraph graph, GraphRuntimeContext runtimeContext, Long timeoutMillis) throws InterruptedException {
		// Unlike the URL form, this one builds a non-persistent, hidden command, submits it as
		// getUser() and blocks inside executeJobSync; the child is neither registered with the
		// current job nor given an event collector. Any exception becomes an INTERNAL_ERROR
		// status.
		GraphExecutionCommand command = createGraphCommandForGraph(graph, runtimeContext, false);
		command.setHiddenExecution(true);
		
		//blocking execution of job
		try {
			Response response = jobExecutor.executeJobSync(getUser(), command);
			@SuppressWarnings("resource") // caused by server facade resource leaking
			RunRecord runRecord = (RunRecord) response.getBean();
			
			if (runRecord == null) {
				throw new CloverServerException("Graph execution failed. Missing RunRecord.");
			}
				
			return toRunStatus(runRecord);
		} catch (Exception e) {
			IAuthorityProxy.RunStatus status = new IAuthorityProxy.RunStatus();
			status.jobUrl = null;
			status.jobType = runtimeContext.getJobType();
			status.setException(e);
			status.status = Result.ERROR;
			status.type = IAuthorityProxy.RunStatus.Type.INTERNAL_ERROR;
			return status;
		}
	}

	/**
	 * Copies the run record into a status; the job URL is rebuilt as a sandbox URL from the
	 * sandbox code and job file, falling back to the bare job file when that URL is malformed.
	 * Input parameters pass through the secured-parameter filter before they are exposed.
	 */
	private IAuthorityProxy.RunStatus toRunStatus(RunRecord tracking) {
		IAuthorityProxy.RunStatus email = new IAuthorityProxy.RunStatus();

		email.runId = tracking.getId();
		try {
			email.jobUrl = SandboxUrlUtils.getSandboxUrl(tracking.getSandbox().getCode(), tracking.getJobFile()).toString();
		} catch (MalformedURLException e) {
			email.jobUrl = tracking.getJobFile();
		}
		email.submitTime = tracking.getSubmitTime();
		email.startTime = tracking.getStartTime();
		email.endTime = tracking.getStopTime();
		email.duration = tracking.getDuration();
		email.status = tracking.getStatus();
		email.errException = tracking.getErrException();
		email.errMessage = tracking.getErrMessage();
		email.errComponent = tracking.getErrNode();
		email.errComponentType = tracking.getErrNodeType();
		email.clusterNodeId = tracking.getNodeId();
		email.tracking = tracking.getTrackingGraph();
		email.graphParameters = PropertiesFilter.filterSecuredJobParameters(tracking.getParametersIn());
		email.dictionaryIn = tracking.getDictionaryIn();
		email.dictionaryOut = tracking.getDictionaryOut();
		email.jobType = tracking.getJobType();
		email.executionGroup = tracking.getExecutionGroup();
		email.executionLabel = tracking.getExecutionLabel();
		return email;
	}

	@Override
	public File newTempFile(String label, String suffix, int lifetime) throws TempFileCreationException {
		// Temp files are tied to the current run ID, or 0 without a runtimeContext; labelling and
		// logging use the inherited helpers.
		long id = 0;
		if (runtimeContext != null) {
			id = runtimeContext.getRunId();
		}
		File tempFile = tempFileManager.newTempFile(decorateTempFileLabel(label), suffix, lifetime, id);
		logNewTempFile(tempFile);
		return tempFile;
	}

	@Override
	public File newTempDir(String label, int lifetime) throws TempFileCreationException {
		// Same run ID rule as newTempFile, for a directory.
		long id = 0;
		if (runtimeContext != null) {
			id = runtimeContext.getRunId();
		}
		File tempFile = tempFileManager.newTempDir(decorateTempFileLabel(label), lifetime, id);
		logNewTempFile(tempFile);
		return tempFile;
	}
	
	/**	
	 * Returns the user of the current execution, else the guard user, else the current user of the security service.
	 */
	@Override
	public User getUser() {
		if (runtimeEnvironment != null && runtimeEnvironment.getUser() != null) {
			return runtimeEnvironment.getUser();
		}
		
		if (user != null) return user;
		
		return security.getCurrentUser();
	}

	/**
	 * Sets the guard user, consulted by getUser when runtimeEnvironment gives no user and by
	 * getSecretValue when there is no runtimeEnvironment at all.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public ClassLoader getClassLoader(URL[] directClassPath, ClassLoader loader, boolean compileMode) {
		// Takes a loader from the shared container; a null class path is passed on as null rather
		// than an empty list.
		return classLoadersContainer.getClassLoader(directClassPath == null ? null : Arrays.asList(directClassPath), loader, compileMode);
	}

	@Override
	public ClassLoader createClassLoader(URL[] directClassPath, ClassLoader loader, boolean compileMode, boolean inheritClasses) {
		// When the run enables class loader caching, the shared container loader is returned and
		// inheritClasses plays no part; otherwise a new loader is created on each call.
		if (runtimeContext != null && runtimeContext.isClassLoaderCaching()) {
			return getClassLoader(directClassPath, loader, compileMode);
		} else {
			return classLoadersContainer.createClassLoader(directClassPath == null ? null : Arrays.asList(directClassPath), loader, compileMode, inheritClasses);
		}
	}

	@Override
	public ClasspathConfiguration getClasspathConfiguration(String sandboxSubgraphUrl) {
		// The URL is split with SandboxUrlUtils directly, without the current-sandbox fallback of
		// getSandboxCodeFromUrl; a fresh runtime context is built for the job only to read its
		// runtime and compile class paths.
		String sandboxCode = SandboxUrlUtils.getSandboxCode(sandboxSubgraphUrl);
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		if (sandbox == null) {
			throw new SandboxNotFoundException(sandboxCode, "Sandbox not found", null);
		}
		String relativeUrl = SandboxUrlUtils.getRelativeUrl(sandboxSubgraphUrl);
		GraphRuntimeContext runtimeContext = executionHelper.createGraphRuntimeContext(sandbox, relativeUrl);
		
		return new ClasspathConfiguration(runtimeContext.getRuntimeClassPath(), runtimeContext.getCompileClassPath()); 
	}

	@Override
	public boolean isPartitioningEnabled() {
		return clusterInfoGatherer.isPartitioningEnabled();
	}

	@Override
	public String getSecureParamater(String paramName, String paramValue) {
	    // Only values recognised as encrypted are decrypted; plain values pass through unchanged,
	    // and a decryption failure is wrapped with the parameter name, not its value.
	    if (SecureParametersUtils.isEncryptedText(paramValue)) {
            try {
                return secureParamEncryptor.decrypt(paramValue);
            } catch (Exception e) {
                throw new JetelRuntimeException("Secure parameter " + paramName + " cannot be resolved.", e);
            }
        } else {
            return paramValue;
        }
	}

	@Override
	public String getSecretValue(String managerCode, String secretKey) {
		// The user is chosen differently from getUser: with a runtime environment its user is
		// taken even when null, and the security service's current user is never consulted. An
		// unknown secret manager and a missing secret both give null; other errors from the access
		// check propagate.
		User user = this.user; // the guard user if there is no runtimeEnvironment
		if (runtimeEnvironment != null) {
			user = runtimeEnvironment.getUser();
		}
		try {
			security.checkSecretManagerAccess(user, managerCode);
		} catch (SecretManagerNotFoundException e1) {
			return null;
		}
        Secret secret = secretResolver.getSecret(managerCode, secretKey);
        return secret == null ?	null : secret.getValue();
	}

	@Override
	public Map<String, String> getAuthorityConfiguration() {
		return configuration.getPropertiesPublic();
	}

	@Override
	public long getNextTokenIdFromParentJob() {
		// IDs come from the parent's watchdog token tracker, so children of the same parent draw
		// from one sequence. A missing direct parent throws IllegalStateException; a parent that
		// isn't a local TransformationJob or has no token tracker throws JetelRuntimeException.
		IRuntimeEnvironment parentJobEnvironment = getParentGraphEnvironment();
		if (parentJobEnvironment != null) {
			if (parentJobEnvironment instanceof TransformationJob) {
				WatchDog watchDog = ((TransformationJob) parentJobEnvironment).getWatchDog();
				if (watchDog.getTokenTracker() != null) {
					return watchDog.getTokenTracker().nextTokenId();
				} else {
					throw new JetelRuntimeException("Token ID sequence is available only for jobflows.");
				}
			} else {
				throw new JetelRuntimeException("Token ID sequence is not available for " + parentJobEnvironment.getClass().getName());
			}
		} else {
			throw new JetelRuntimeException("Token ID sequence is not available. Parent jobflow runtime environment was not found.");
		}
	}
	
	@Override
	public void modifyGraphParameter(GraphParameter graphParameter) {
		// Only the two named parameters are marked secure; all others are left as they are.
		if ("EVENT_FILE_AUTH_PASSWORD".equals(graphParameter.getName())) {
			graphParameter.setSecure(true);
		} else if ("EVENT_FILE_AUTH_PASSWORD_URL_ENCODED".equals(graphParameter.getName())) {
			graphParameter.setSecure(true);
		}
	}

	@Override
	public HttpContext getHttpContext() throws HttpContextNotAvailableException {
		// Throws with separate messages for a missing runtime environment and for a job serving no
		// HTTP request; isHttpContextAvailable lets callers check first without catching.
		if (runtimeEnvironment != null) {
			ServletHttpContext httpContext = runtimeEnvironment.getHttpContext();
			if (httpContext != null) {
				return httpContext;
			} else {
				throw new HttpContextNotAvailableException("HTTP Context is not available. No HTTP request to service.");
			}
		} else {
			throw new HttpContextNotAvailableException("HTTP Context is not available. Runtime environment not found.");
		}
	}

	@Override
	public boolean isHttpContextAvailable() {
		return runtimeEnvironment != null && runtimeEnvironment.getHttpContext() != null;
	}
	
	
	/**
	 * Whether the current run record is marked as running on a worker.
	 */
	private boolean isRunOnWorker() {
		// Requires runtimeEnvironment and its run record to be set; createGraphCommand calls it
		// for each child command.
		return runtimeEnvironment.getRunRecord().isRunOnWorker();
	}

	@Override
	public String getOAuth2AccessToken(String providerId, Properties oAuth2ConnProperties, boolean interactiveMode) {
		// Delegates to OAuth2Manager; interactiveMode is passed through unchanged.
		return oauth2Manager.getAccessToken(providerId, oAuth2ConnProperties, interactiveMode);
	}

	@Override
	public OAuth2ConnectionStatus isOAuth2ConnectionAuthorized(String providerId, Properties oAuth2ConnProperties) {
		return oauth2Manager.isConnectionAuthorized(providerId, oAuth2ConnProperties);
	}

	@Override
	public List<Long> insertToDataSet(String dataset, List<DataSetRecord> records) {
		// Inserted records are tagged with the current run ID from the inherited runtimeContext;
		// no user is passed here, whereas committing passes getUser().
		long runInstanceId = runtimeContext.getRunId();
		return dataSetManager.insertRecords(dataset, records, runInstanceId);
	}

	@Override
	public List<String> commitDataSetRecords(String dataset, List<Long> recordIds, boolean retainData) {
		long runInstanceId = runtimeContext.getRunId();
		return dataSetManager.commitRecords(getUser(), dataset, recordIds, retainData, runInstanceId);
	}

	@Override
	public void readFromDataSet(String dataset, DataSetRecordConsumer consumer, DataSetRecord.Status overrideStatus, boolean interruptible) {
		// Streams records to the consumer with no user and no run ID; overrideStatus and
		// interruptible are passed through.
		dataSetManager.readRecordStream(dataset, consumer, overrideStatus, interruptible);
	}

	@Override
	public DataRecordMetadata getDataSetMetadata(String dataset, boolean isProduction) {
		// Data sets are refused when runtime.embedded.enabled is true, before the manager is
		// asked.
		if (configuration.getBooleanProperty("runtime.embedded.enabled")) {
			throw new UnsupportedOperationException("Using Data Sets is not possible in local executions");
		}

		return dataSetManager.getDataSetMetadata(dataset, isProduction);
	}

	@Override
	public boolean hasDataManagerLicenseSeat() {
		// Delegates the seat check to the injected license bean.
		return licenseBean.hasDataManagerLicenseSeat();
	}
}
