/*
 * Serves the server's SOAP web-service operations. Almost every operation takes a session token,
 * turns the generated web-service types into internal objects, calls the ServerFacade and turns
 * the returned Response back into generated types. Failures are reported in two ways. An exception
 * thrown by the facade is wrapped into the operation's fault with the exception's message. A
 * Response of error type goes through processMessages, which builds localized text in the order
 * errors, warnings, infos, using the Locale that login stored in localeCache. The facade, the
 * executor and the WebServiceContext are injected through setters and must be set before the
 * operations that read them run.
 */
package com.tordarel.server.api.webservice;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.commons.dirscanner.IgnoredFiles;
import com.tordarel.commons.utils.AutoCloseDataHandler;
import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.commons.utils.InputStreamDataSource;
import com.tordarel.commons.utils.SerializationUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.aop.LogLevel;
import com.tordarel.server.aop.Logged;
import com.tordarel.server.api.debug.generated.model.Breakpoint;
import com.tordarel.server.api.webservice.generated.AWSCredentials;
import com.tordarel.server.api.webservice.generated.AbortCheckConfigOperationFaultMsg;
import com.tordarel.server.api.webservice.generated.AbortPropagateMetadataOperationFault_Exception;
import com.tordarel.server.api.webservice.generated.AbortValidateConnectionOperationFaultMsg;
import com.tordarel.server.api.webservice.generated.CheckConfigOperationResult;
import com.tordarel.server.api.webservice.generated.ClasspathError;
import com.tordarel.server.api.webservice.generated.ClasspathErrorSeverity;
import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.ClusterNodeInfo;
import com.tordarel.server.api.webservice.generated.ClusterNodeStatus;
import com.tordarel.server.api.webservice.generated.ConfigurationExportOptions;
import com.tordarel.server.api.webservice.generated.ConfigurationProblem;
import com.tordarel.server.api.webservice.generated.CopyFileFaultMsg;
import com.tordarel.server.api.webservice.generated.CopySandboxFileFaultMsg;
import com.tordarel.server.api.webservice.generated.CreateFileFaultMsg;
import com.tordarel.server.api.webservice.generated.CreateFolderFaultMsg;
import com.tordarel.server.api.webservice.generated.CreateSandboxFault_Exception;
import com.tordarel.server.api.webservice.generated.CreateSandboxFileFaultMsg;
import com.tordarel.server.api.webservice.generated.DataSetInfo;
import com.tordarel.server.api.webservice.generated.DeleteDirectoryFaultMsg;
import com.tordarel.server.api.webservice.generated.DeleteFileFaultMsg;
import com.tordarel.server.api.webservice.generated.DeleteSandboxFault_Exception;
import com.tordarel.server.api.webservice.generated.DownloadFileContentFaultMsg;
import com.tordarel.server.api.webservice.generated.EchoFault;
import com.tordarel.server.api.webservice.generated.EchoFault_Exception;
import com.tordarel.server.api.webservice.generated.EdgeDebugInfo;
import com.tordarel.server.api.webservice.generated.ExecuteGraph;
import com.tordarel.server.api.webservice.generated.ExecuteGraphFault;
import com.tordarel.server.api.webservice.generated.ExecuteGraphFaultMsg;
import com.tordarel.server.api.webservice.generated.ExecutionHierarchy;
import com.tordarel.server.api.webservice.generated.ExecutionStatus;
import com.tordarel.server.api.webservice.generated.ExecutionType;
import com.tordarel.server.api.webservice.generated.ExportServerConfigurationFault_Exception;
import com.tordarel.server.api.webservice.generated.FetchJndiTreeFault_Exception;
import com.tordarel.server.api.webservice.generated.FetchedData;
import com.tordarel.server.api.webservice.generated.FileDifference;
import com.tordarel.server.api.webservice.generated.FileFilter;
import com.tordarel.server.api.webservice.generated.FileInfo;
import com.tordarel.server.api.webservice.generated.GenerateOAuth2AuthorizationUrlFaultMsg;
import com.tordarel.server.api.webservice.generated.GenerateOAuth2DefaultRedirectUrlFaultMsg;
import com.tordarel.server.api.webservice.generated.GetCheckConfigOperationResultFaultMsg;
import com.tordarel.server.api.webservice.generated.GetCheckConfigResultFaultMsg;
import com.tordarel.server.api.webservice.generated.GetDataSetMetadataFault_Exception;
import com.tordarel.server.api.webservice.generated.GetEdgeDebugDataFaultMsg;
import com.tordarel.server.api.webservice.generated.GetEdgeDebugInfoListFault_Exception;
import com.tordarel.server.api.webservice.generated.GetEdgeDebugMetadataFault_Exception;
import com.tordarel.server.api.webservice.generated.GetFileFaultMsg;
import com.tordarel.server.api.webservice.generated.GetGraphExecutionLogFaultMsg;
import com.tordarel.server.api.webservice.generated.GetGraphExecutionStatusFaultMsg;
import com.tordarel.server.api.webservice.generated.GetGraphTrackingFaultMsg;
import com.tordarel.server.api.webservice.generated.GetJobExecutionHierarchyFault_Exception;
import com.tordarel.server.api.webservice.generated.GetPropagateMetadataOperationResultFault_Exception;
import com.tordarel.server.api.webservice.generated.GetSandboxRootFault_Exception;
import com.tordarel.server.api.webservice.generated.GetServerLogFault_Exception;
import com.tordarel.server.api.webservice.generated.GetValidateConnectionOperationResultFaultMsg;
import com.tordarel.server.api.webservice.generated.GetViewDataFaultMsg;
import com.tordarel.server.api.webservice.generated.GraphTracking;
import com.tordarel.server.api.webservice.generated.GraphTrackingHierarchy;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationFault_Exception;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationOptions;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationResult;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationStatus;
import com.tordarel.server.api.webservice.generated.IsOAuth2ConnectionAuthorizedFaultMsg;
import com.tordarel.server.api.webservice.generated.IsOAuth2ConnectionAuthorizedResult;
import com.tordarel.server.api.webservice.generated.JndiNodeType;
import com.tordarel.server.api.webservice.generated.JndiTreeNode;
import com.tordarel.server.api.webservice.generated.JobType;
import com.tordarel.server.api.webservice.generated.KillGraphFaultMsg;
import com.tordarel.server.api.webservice.generated.KillJobFault_Exception;
import com.tordarel.server.api.webservice.generated.KillJobFilter;
import com.tordarel.server.api.webservice.generated.KillJobsFault_Exception;
import com.tordarel.server.api.webservice.generated.LibraryInfo;
import com.tordarel.server.api.webservice.generated.ListFilesFaultMsg;
import com.tordarel.server.api.webservice.generated.LogoutFaultMsg;
import com.tordarel.server.api.webservice.generated.MoveFileFaultMsg;
import com.tordarel.server.api.webservice.generated.MoveSandboxFileFaultMsg;
import com.tordarel.server.api.webservice.generated.NodeTracking;
import com.tordarel.server.api.webservice.generated.PhaseTracking;
import com.tordarel.server.api.webservice.generated.PortTracking;
import com.tordarel.server.api.webservice.generated.PropagateMetadataFault_Exception;
import com.tordarel.server.api.webservice.generated.PublishRestJobFault_Exception;
import com.tordarel.server.api.webservice.generated.RenameFileFaultMsg;
import com.tordarel.server.api.webservice.generated.RenameSandboxFileFaultMsg;
import com.tordarel.server.api.webservice.generated.RestJobInfo;
import com.tordarel.server.api.webservice.generated.RestJobUrlInfo;
import com.tordarel.server.api.webservice.generated.SandboxDistributionType;
import com.tordarel.server.api.webservice.generated.SandboxInfo;
import com.tordarel.server.api.webservice.generated.SandboxLocationInfo;
import com.tordarel.server.api.webservice.generated.Secret;
import com.tordarel.server.api.webservice.generated.Session;
import com.tordarel.server.api.webservice.generated.SetLastModifiedFaultMsg;
import com.tordarel.server.api.webservice.generated.StartCheckConfigOperationFaultMsg;
import com.tordarel.server.api.webservice.generated.StartPropagateMetadataOperationFault_Exception;
import com.tordarel.server.api.webservice.generated.StartValidateConnectionOperationFaultMsg;
import com.tordarel.server.api.webservice.generated.SynchronizeStorageIndexFault_Exception;
import com.tordarel.server.api.webservice.generated.TransformationPlan;
import com.tordarel.server.api.webservice.generated.UpdateSecureParamPasswdFault_Exception;
import com.tordarel.server.api.webservice.generated.UploadFileContentFaultMsg;
import com.tordarel.server.api.webservice.generated.UserInfo;
import com.tordarel.server.api.webservice.generated.ValidateClasspathFault_Exception;
import com.tordarel.server.api.webservice.generated.ValidateConnectionOperationResult;
import com.tordarel.server.api.webservice.generated.ValidateConnectionOperationStatus;
import com.tordarel.server.api.webservice.generated.WSProperties;
import com.tordarel.server.api.webservice.generated.WSProperty;
import com.tordarel.server.api.webservice.generated.WorkerId;
import com.tordarel.server.commons.logging.MemLogAppender;
import com.tordarel.server.config.ServerConfigurationReader;
import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.dataservice.RestJobConfiguration2;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.ViewDataOptions;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ExecutionFailureException;
import com.tordarel.server.facade.api.exceptions.NodeSuspendedException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.exceptions.SuspendedResourceException;
import com.tordarel.server.facade.api.exceptions.TooManyConcurrentRuntimeExecutionsException;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.LogFilter;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.RestJobPathInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.allocation.GraphAllocationException;
import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.library.Descriptor;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.PublicInterface;
import com.tordarel.server.library.SimpleLibraryInfo;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.utils.ClientTracker;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.http.HttpResponseBuffer;
import com.tordarel.server.utils.http.HttpRequestParams;
import com.tordarel.server.worker.commons.api.CheckConfigurationOperationResult;
import com.tordarel.server.worker.commons.cluster.ComponentPlan;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.TrackingNode;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;
import com.tordarel.server.worker.commons.persistent.TrackingPort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.data.Defaults;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.graph.Result;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RequestMethod;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordMetadataXMLReaderWriter;
import org.jetel.metadata.MetadataUtils;
import org.jetel.util.FileType;
import org.jetel.util.JAXBContextProvider;
import org.jetel.util.MiscUtils;
import org.jetel.util.exec.PlatformUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.w3c.dom.Document;

/**
 * Apart from the injected collaborators, the only state kept between calls is the short-lived
 * locale cache, so operations for different sessions share nothing else. Most operations follow
 * the same shape: call the facade inside try, wrap any exception into the operation's fault, then
 * check the Response type.
 */
public class CloverServerWSImpl implements WebServiceContextAware, CloverServerWS {

	public static final String serviceName = "cloverServerWs";
	
	private static final Logger logger = Logger.getLogger(CloverServerWSImpl.class);

	/**
	 * Message key resolved through the TextMessageResolver in getFile, only when the requested
	 * path is the empty string (the sandbox root) and no item exists there.
	 */
	private static final String sandboxRootMissingKey = "MSG_SANDBOX_ROOT_DOESNT_EXIST";

	/**
	 * Key resolved through Msg.getMsg and passed as the execution source to both the wrangler and
	 * the graph execution commands built in executeGraph.
	 */
	private static final String execSourceWsKey = "MSG_EXEC_SOURCE_WS_API";

	/**
	 * Created in the constructor. If creation fails it stays null, because the constructor only
	 * logs the error, and toXmlCalendar uses it for every non-null date.
	 */
	private DatatypeFactory datatypeFactory;
	
	/**
	 * Set by setWebServiceContext. login reads the servlet request from it to find the client
	 * address, and importServerConfiguration reads the servlet context from it.
	 */
	private WebServiceContext webServiceContext;
	
	private ServerFacade serverFacade;

	/**
	 * Injected thread pool. Only disposeDataView uses it, so that disposal runs off the request
	 * thread.
	 */
	private Executor executor;

	/**
	 * Maps a session token to the Locale chosen at login, built with a one-minute lifetime.
	 * processMessages falls back to Locale.getDefault when no entry is found, whereas getFile and
	 * importServerConfiguration pass the lookup result on as it is, even when it is null.
	 */
	private TemporaryContainer<String, Locale> localeCache = new TemporaryContainer<>(localeCacheTtl);

	/**
	 * Static, so it is set during class initialization, before the instance initializer of
	 * localeCache reads it, even though it is declared later. TimeUnit.MINUTES.toMillis(1) gives
	 * 60000 ms.
	 */
	private static final long localeCacheTtl = TimeUnit.MINUTES.toMillis(1l);

	/**
	 * Only the datatype factory is prepared here. The facade, executor and context arrive later
	 * through setters, so no operation can run from the constructor.
	 */
	public CloverServerWSImpl() {
		try {
			this.datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException ex) {
			logger.error("Failed to create DatatypeFactory: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Resolves the text of message keys. It is looked up through the facade on each use rather
	 * than cached in a field.
	 */
	private TextMessageResolver getMessageResolver() {
		return getServerFacade().getTextMessageResolver();
	}

	/**
	 * Starts a job asynchronously and returns its run id. The returned id is what
	 * getJobExecutionStatus, getGraphTracking, getGraphExecutionLog and killJob expect. Execution
	 * failures come back as ExecuteGraphFaultMsg carrying an ExecuteGraphFault with flags that
	 * tell the client why.
	 */
	@Override
	public long executeGraph(String sessionToken, String sandboxCode, String jobFile,
			boolean clientDebugMode, WSProperties runtimeProperties, WSProperties graphProperties,
			ExecuteGraph.DebugOptions debugOptions, ExecuteGraph.HttpRequestMockup httpRequestMockup) throws ExecuteGraphFaultMsg {
		Response<RunRecord> response;
		try {
			// The job file extension alone picks the path. A file ending with the wrangler job
			// extension goes to executeJobAsync with only sandbox and file, so clientDebugMode,
			// both property sets, debugOptions and httpRequestMockup are ignored on that path.
			if(jobFile.endsWith(FileType.WRANGLER_JOB.getExtension())) { // check file name
				WranglerExecutionCommand exeCmd = new WranglerExecutionCommand(Msg.getMsg(execSourceWsKey), null, sandboxCode, jobFile);
				response = getServerFacade().executeJobAsync(sessionToken, exeCmd);
			} else { // standard graph/job execution
				GraphExecutionCommand exeCmd = new GraphExecutionCommand(Msg.getMsg(execSourceWsKey), null, sandboxCode, jobFile);
				// toProperties returns an empty Properties for a null argument, so the
				// edge-debugging key can be added without a null check.
				Properties graphPropertiesAndDefaults = toProperties(graphProperties);
				// Written after the client's graph properties are copied, so clientDebugMode wins
				// over any same-named property. For example, a graphProperties entry for this key
				// set to "true" with clientDebugMode false ends up as "false".
				graphPropertiesAndDefaults.put(GraphRuntimeContext.PropertyKey.EDGE_DEBUGGING.getKey(), Boolean.toString(clientDebugMode));
				// Graph properties are applied to the command's fields first. Runtime properties
				// are added afterwards as extra properties, so the two sets go through different
				// paths on the command.
				exeCmd.setFieldsFromProperties(graphPropertiesAndDefaults);
				exeCmd.addProperties(toProperties(runtimeProperties));
				// Debug options and the HTTP mock-up are optional. A mock-up turns the run into a
				// REST job pinned to the local node (see applyHttpMockup), and a blank mock-up
				// method throws here, which the catch below turns into a fault.
				if (debugOptions != null) {
					applyDebugOptions(exeCmd, debugOptions);
				}
				if (httpRequestMockup != null) {
					applyHttpMockup(exeCmd, httpRequestMockup);
				}
				response = getServerFacade().executeGraphAsync(sessionToken, exeCmd);
			}
		} catch (Exception e) {
			// The fault detail is filled by searching the whole cause chain of the exception for
			// known types, so several flags can be set at once when several matching causes are
			// nested.
			ExecuteGraphFault webServiceFault = new ExecuteGraphFault();
			
			// A concurrency limit carries the run id that is blocking the new execution, so the
			// client can point at it.
			TooManyConcurrentRuntimeExecutionsException tooManyException = ExceptionUtils.getCause(e, TooManyConcurrentRuntimeExecutionsException.class);
			if (tooManyException != null) {
				webServiceFault.setBlockingRunId(tooManyException.getBlockingRunId());
			}
			// Any SandboxSecurityException in the chain is reported as a missing execute
			// permission, whatever its actual message.
			SandboxSecurityException deniedException = ExceptionUtils.getCause(e, SandboxSecurityException.class);
			if (deniedException != null) {
				webServiceFault.setExecutePermissionNotSet(true);
			}
			// Either a suspended node or a suspended resource sets the same allNodesSuspended
			// flag; the second type is looked up only when the first is absent.
			CloverServerException clusterException = ExceptionUtils.getCause(e, NodeSuspendedException.class);
			if (clusterException == null) {
				clusterException = ExceptionUtils.getCause(e, SuspendedResourceException.class);
			}
			if (clusterException != null) {
				webServiceFault.setAllNodesSuspended(true);
			}
			ExecutionFailureException executionException = ExceptionUtils.getCause(e, ExecutionFailureException.class);
			if (executionException != null) {
				webServiceFault.setFailedRunId(executionException.getRunId());
			}
			// The readable message comes from the jetel ExceptionUtils, not from the commons
			// ExceptionUtils used above for the cause search.
			throw new ExecuteGraphFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), webServiceFault, e);
		}

		// A Response of error type is the facade's non-exception failure path. If it still carries
		// a RunRecord, the run was created before it failed, and its id goes into the fault so the
		// client can inspect that run.
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			
			ExecuteGraphFault webServiceFault = null;
			// Without a bean the fault detail stays null, so a client can't tell a rejected
			// submission apart from one without any flags.
			if(response.getBean() != null) {
				webServiceFault = new ExecuteGraphFault();
				webServiceFault.setFailedRunId(response.getBean().getId());
			}
			throw new ExecuteGraphFaultMsg(processed.text, webServiceFault, processed.message.getException());
		}
		
		// Reached only for non-error responses, where the RunRecord bean is expected to be
		// present.
		return response.getBean().getId();
	}

	/**
	 * Streams the execution log of runId. bytesFromEnd is passed through to the facade, which
	 * decides how much of the tail to return.
	 */
	@Override
	public DataHandler getGraphExecutionLog(String sessionToken, long runId, long bytesFromEnd)
			throws GetGraphExecutionLogFaultMsg {
		InputStream logStream;
		try {
			logStream = getServerFacade().getExecutionLogs(sessionToken, runId, bytesFromEnd);
		} catch (Exception e) {
			throw new GetGraphExecutionLogFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		// A null stream from the facade, without an exception, is turned into a fault with a fixed
		// English text that doesn't go through the message resolver.
		if (logStream == null) {
			throw new GetGraphExecutionLogFaultMsg("Log not accessible", null);
		}
		// The run id as a string becomes the data source name of the attachment.
		return new ResetByPeerCloseDataHandler(new InputStreamDataSource(String.valueOf(runId), logStream));
	}

	/**
	 * Returns the tail of the common server log for the node handling this request, optionally
	 * starting at a given time.
	 */
	@Override
	public String getServerLog(String sessionToken, String since) throws GetServerLogFault_Exception {
		LogFilter filter = new LogFilter();
		// Reads the node id through the field directly rather than through getServerFacade; both
		// resolve to the same injected facade.
		filter.setNodeId(serverFacade.getNodeId());
		filter.setLogType(LogType.COMMON);
		
		// A null since leaves the filter's start time unset. Otherwise the text must match
		// MemLogAppender.DEFAULT_LOG_DATE_FORMAT exactly, and a parse failure becomes a fault with
		// a fixed English message.
		if (since != null) {
			try {
				filter.setSince(LocalDateTime.parse(since, MemLogAppender.DEFAULT_LOG_DATE_FORMAT));
			} catch (DateTimeParseException e) {
				throw new GetServerLogFault_Exception("Parameter 'since' has unsupported date format", null, e);
			}
		}
		
		return getServerFacade().getLogTail(sessionToken, filter).getBean();
	}
	
	/**
	 * Copies a file between sandboxes and returns the Response's string form instead of file
	 * details. Both sandboxes are looked up before the try, so an exception from those lookups
	 * leaves the method without being wrapped in CopyFileFaultMsg.
	 */
	@Override
	public String copyFile(String sessionToken, String sourceSandboxCode, String sourcePath, String targetSandboxCode, String targetPath) 
			throws CopyFileFaultMsg {
		Sandbox sourceSandbox = getServerFacade().getSandbox(sessionToken, sourceSandboxCode);
		Sandbox targetSandBox = getServerFacade().getSandbox(sessionToken, targetSandboxCode);
		
		Response<SandboxItem> response;
		try {
			response = getServerFacade().copySandboxFile(sessionToken, sourceSandbox, sourcePath, targetSandBox, targetPath);
		} catch (Exception e) {
			throw new CopyFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		// A missing bean counts as failure even when the type isn't error. In that case there may
		// be no error-type message, so processed.message can be null and the fault is built
		// without a cause.
		if(response.getType() == ResponseType.error || response.getBean() == null) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			Throwable exception = null;
			if (processed.message != null) {
				exception = processed.message.getException();
			}
			throw new CopyFileFaultMsg(processed.text, null, exception);
		} else {
			// The bean is cleared first, so the returned text is built from a Response that no
			// longer holds the copied item.
			response.setBean(null);
			return response.toString();
		}
	}

	/**
	 * Same copy as copyFile, but it returns the copied item as FileInfo and reports failure
	 * through its own fault type.
	 */
	@Override
	public FileInfo copySandboxFile(String sessionToken, String sourceSandboxCode, String sourcePath, String targetSandboxCode, String targetPath)
			throws CopySandboxFileFaultMsg {
		Sandbox sourceSandbox = getServerFacade().getSandbox(sessionToken, sourceSandboxCode);
		Sandbox targetSandBox = getServerFacade().getSandbox(sessionToken, targetSandboxCode);
		
		Response<SandboxItem> response;
		try {
			response = getServerFacade().copySandboxFile(sessionToken, sourceSandbox, sourcePath, targetSandBox, targetPath);
		} catch (Exception e) {
			throw new CopySandboxFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error || response.getBean() == null) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			Throwable exception = null;
			if (processed.message != null) {
				exception = processed.message.getException();
			}
			throw new CopySandboxFileFaultMsg(processed.text, null, exception);
		} else {
			return toFileInfo(response.getBean());
		}
	}

	/**
	 * Result of processMessages. message holds the first error-type message, used as the source of
	 * the fault's cause; it stays null when there are no error-type messages. text holds every
	 * error, warning and info text, one per line.
	 */
	private static class MessageProcessingResult {
		Message message;
		String text;
	}

	/**
	 * Returns true on success. Every failure is thrown as CreateFileFaultMsg, so false is never
	 * returned.
	 */
	@Override
	public boolean createFile(String sessionToken, String sandboxCode, String filePath) 
			throws CreateFileFaultMsg {
		Response<?> response;
		try {
			response = getServerFacade().createFile(sessionToken, sandboxCode, filePath);
		} catch (Exception e) {
			throw new CreateFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error ) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			// Only the error branch reads processed.message, where the facade is expected to have
			// supplied at least one error-type message.
			throw new CreateFileFaultMsg(processed.text, null, processed.message.getException());
		}
		return true;
	}

	/**
	 * Same creation call as createFile, but the created item is returned as FileInfo instead of a
	 * boolean.
	 */
	@Override
	public FileInfo createSandboxFile(String sessionToken, String sandboxCode, String filePath)
			throws CreateSandboxFileFaultMsg {
		Response<SandboxItem> response;
		try {
			response = getServerFacade().createFile(sessionToken, sandboxCode, filePath);
		} catch (Exception e) {
			throw new CreateSandboxFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error ) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new CreateSandboxFileFaultMsg(processed.text, null, processed.message.getException());
		}
		return toFileInfo(response.getBean());
	}

	/**
	 * Creates a folder through the facade. Like createFile, it reports success as true and failure
	 * as a fault.
	 */
	@Override
	public boolean createFolder(String sessionToken, String sandboxCode, String folderPath)
			throws CreateFolderFaultMsg {
		Response<?> response;
		try {
			response = getServerFacade().createSandboxFolder(sessionToken, sandboxCode, folderPath);
		} catch (Exception e) {
			throw new CreateFolderFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error ) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new CreateFolderFaultMsg(processed.text, null, processed.message.getException());
		}
		return true;
	}
	
	/**
	 * lastModified is passed through to the facade unchanged, possibly null. The returned text is
	 * the Response's string form, not a status flag.
	 */
	@Override
	public String deleteFile(String sessionToken, String sandboxCode, String path, Long lastModified) 
			throws DeleteFileFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		
		Response<?> response;
		try {
			response = getServerFacade().deleteSandboxFile(sessionToken, sandbox, path, lastModified);
		} catch (Exception e) {
			throw new DeleteFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new DeleteFileFaultMsg(processed.text, null, processed.message.getException());
		}
		return response.toString();
	}
	
	/**
	 * Deletes a folder and returns the Response's string form. The sandbox lookup runs outside the
	 * try, so its exceptions aren't wrapped in DeleteDirectoryFaultMsg.
	 */
	@Override
	public String deleteDirectory(String sessionToken, String sandboxCode, String folderPath) 
			throws DeleteDirectoryFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		
		Response<?> response;
		try {
			response = getServerFacade().deleteSandboxFolder(sessionToken, sandbox, folderPath);
		} catch (Exception e) {
			throw new DeleteDirectoryFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error ) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new DeleteDirectoryFaultMsg(processed.text, null, processed.message.getException());
		}
		return response.toString();
	}
	
	/**
	 * Only SandboxItemException is wrapped into the fault. Other runtime exceptions from the
	 * facade leave the method unwrapped. The sandbox path becomes the attachment's data source
	 * name.
	 */
	@Override
	public DataHandler downloadFileContent(String sessionToken, String sandboxCode, String sandboxFilePath)
			throws DownloadFileContentFaultMsg {
		InputStream fileContent;
		try {
			fileContent = getServerFacade().getFileContent(sessionToken, sandboxCode, sandboxFilePath);
		} catch (SandboxItemException e) {
			throw new DownloadFileContentFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}

		return new ResetByPeerCloseDataHandler(new InputStreamDataSource(sandboxFilePath, fileContent));
	}

	/**
	 * A sandbox that isn't found yields null rather than a fault, and listFiles relies on this
	 * method for its library check.
	 */
	@Override
	public SandboxInfo getSandbox(String sessionToken, String sandboxCode) {
		try {
			Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
			// Permissions and names are computed for this session, and library long labels are not
			// used, because showLibrariesNames is false here.
			return sandbox != null ? toSandboxInfo(sessionToken, false, sandbox) : null;
		} catch (SandboxNotFoundException e) {
			return null;
		}
	}

	@Override
	public List<SandboxInfo> getSandboxes(String sessionToken) {
		// Lists the sandboxes visible to the session using their own names.
		return toSandboxInfoList(sessionToken, false, getServerFacade().getSandboxesList(sessionToken));
	}
	
	@Override
	public List<SandboxInfo> getSandboxesAndLibraries(String sessionToken) {
		// Like getSandboxes, but library sandboxes are named by their library's long label when
		// one can be found.
		return toSandboxInfoList(sessionToken, true, getServerFacade().getSandboxesAndLibraries(sessionToken));
	}

	/**
	 * Keeps the facade's order and converts entries one by one, so each sandbox costs its own
	 * permission and library lookups.
	 */
	private List<SandboxInfo> toSandboxInfoList(String sessionToken, boolean showLibrariesNames, List<Sandbox> sandboxes) {
		List<SandboxInfo> sandboxesInfo = new ArrayList<>();
		for(Sandbox sandbox : sandboxes) {
			sandboxesInfo.add(toSandboxInfo(sessionToken, showLibrariesNames, sandbox));
		}
		return sandboxesInfo;
	}
	
	/**
	 * Copies code, root path, owner and distribution type, and asks the facade for read, write and
	 * execute permission separately. That is three facade calls per sandbox, plus one more for
	 * library sandboxes when names are requested.
	 */
	private SandboxInfo toSandboxInfo(String sessionToken, boolean showLibrariesNames, Sandbox sandbox) {
		SandboxInfo sandboxInfo = new SandboxInfo();

		sandboxInfo.setCode(sandbox.getCode());
		// A library sandbox, when requested, is shown by its library long label. If the library
		// lookup isn't ok, the sandbox code is used instead of the sandbox name.
		if (showLibrariesNames && sandbox.isLibrary()) {
			Response<Library> response = getServerFacade().getLibraryBySandboxCode(sessionToken, sandbox.getCode());
			if (response.isOk()) {
				Library library = response.getBean();
				sandboxInfo.setName(library.getLongLabel());
			} else {
				sandboxInfo.setName(sandbox.getCode());
			}
		} else {
			sandboxInfo.setName(sandbox.getName());
		}

		sandboxInfo.setRootPath(sandbox.getRootPath());
		sandboxInfo.setOwnerUserName(sandbox.getOwner().getUsername());
		sandboxInfo.setReadPermission(getServerFacade().isReadPermission(sessionToken, sandbox));
		sandboxInfo.setWritePermission(getServerFacade().isWritePermission(sessionToken, sandbox));
		sandboxInfo.setExecutePermission(getServerFacade().isExecutePermission(sessionToken, sandbox));
		// Matched by enum constant name, so the internal distribution type and the generated
		// SandboxDistributionType must declare identically named constants, or fromValue rejects
		// the value.
		sandboxInfo.setDistributionType(SandboxDistributionType.fromValue(sandbox.getDistributionType().name()));
		
		// Every location is reported with the parent sandbox's code copied into it, so a client
		// can group locations without keeping the parent.
		for (SandboxLocation sandboxLocation : sandbox.getLocations()) {
			SandboxLocationInfo sandboxLocationInfo = new SandboxLocationInfo();
			sandboxLocationInfo.setCode(sandboxLocation.getCode());
			sandboxLocationInfo.setSandboxCode(sandbox.getCode());
			sandboxLocationInfo.setRootPath(sandboxLocation.getRootPath());
			sandboxLocationInfo.setNodeId(sandboxLocation.getNodeId());
			sandboxInfo.getLocations().add(sandboxLocationInfo);
		}
		
		return sandboxInfo;
	}

	/**
	 * Passes the optional node id to the facade and wraps any exception into the operation's
	 * fault.
	 */
	@Override
	public String getSandboxRoot(String sessionToken, String nodeId) throws GetSandboxRootFault_Exception {
		try {
			return getServerFacade().getSandboxRoot(sessionToken, nodeId);
		} catch (Exception e) {
			throw new GetSandboxRootFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	/**
	 * Unwraps each DataSetWrapper and exposes only code, name and description.
	 */
	@Override
	public List<DataSetInfo> getDataSets(String sessionToken) {
		List<DataSetInfo> ret = new ArrayList<>();
		for (DataSetWrapper dsw : getServerFacade().getAllDataSets(sessionToken)) {
			ret.add(toDataSetInfo(dsw.getDataSet()));
		}
		return ret;
	}

	private DataSetInfo toDataSetInfo(DataSet ds) {
		DataSetInfo di = new DataSetInfo();
		di.setCode(ds.getCode());
		di.setName(ds.getName());
		di.setDescription(ds.getDescription());
		return di;
	}

	@Override
	public UserInfo getUser(String sessionToken, String username) {
		return null;
	}
	
	/**
	 * Gathers the five categories of a library's public interface (graphs, subgraphs, jobflows,
	 * metadata, REST jobs) into one list. listFiles matches file names against it.
	 */
	private List<SimpleLibraryInfo> toLibraryItems(PublicInterface publicInterface) {
		List<SimpleLibraryInfo> result = new ArrayList<>();
		result.addAll(publicInterface.getGraphs());
		result.addAll(publicInterface.getSubgraphs());
		result.addAll(publicInterface.getJobflows());
		result.addAll(publicInterface.getMetadata());
		result.addAll(publicInterface.getRestJobs());
		return result;
	}

	/**
	 * Lists a folder. For library sandboxes the listing is narrowed to what the library exposes
	 * publicly. Only SandboxItemException is turned into a fault, and without the original
	 * exception as cause.
	 */
	@Override
	public List<FileInfo> listFiles(String sessionToken, String sandboxCode, String folderPath) throws ListFilesFaultMsg {
		SandboxItem[] sandboxItems;
		try {
			sandboxItems = getServerFacade().getFolderContent(sessionToken, sandboxCode, folderPath);
		} catch (SandboxItemException e) {
			throw new ListFilesFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null);
		}
		
		List<FileInfo> files = new ArrayList<>(sandboxItems.length);
		for(SandboxItem item : sandboxItems) {
			files.add(toFileInfo(item));
		}

		// The library check runs after the plain list is built. The plain list is returned
		// unchanged for other distribution types, or when the library lookup isn't ok.
		SandboxInfo sandbox = getSandbox(sessionToken, sandboxCode);
		if (sandbox.getDistributionType() == SandboxDistributionType.LIBRARY) {
			Response<Library> response = getServerFacade().getLibraryBySandboxCode(sessionToken, sandboxCode);
			if (response.isOk()) {
				// The list is rebuilt from the same items. Directories are kept unconditionally,
				// and a file is kept only when its name equals the name of some public interface
				// item. For example, a public graph named a.grf keeps file a.grf and folder graph
				// but drops b.grf.
				files = new ArrayList<>();
				Library library = response.getBean();
				List<SimpleLibraryInfo> allowedItems = toLibraryItems(library.getPublicInterface());
				for (SandboxItem item : sandboxItems) {
					if (!item.isDirectory()) {
						for (SimpleLibraryInfo libItem : allowedItems) {
							// Only names are compared, not paths, so a file with a public item's
							// name passes in any folder of the library.
							if (Objects.equals(item.getName(), libItem.getName())) {
								files.add(toFileInfo(item));
								break;
							}
						}
					} else {
						files.add(toFileInfo(item));
					}
				}
			}
		}

		return files;
	}
	
	/**
	 * Folders report size 0 whatever the item holds; files take the item's size.
	 */
	private static FileInfo toFileInfo(SandboxItem item) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setIsFolder(item.isDirectory());
		fileInfo.setName(item.getName());
		fileInfo.setPath(item.getSandboxRelativePath());
		fileInfo.setLastModified(item.getLastModified());
		if (!fileInfo.isIsFolder()) {
			fileInfo.setSize(item.getSize());
		} else {
			fileInfo.setSize(0L);
		}
		return fileInfo;
	}

	/**
	 * Rebuilds a SandboxItem from the client's description for index synchronization. Path, name,
	 * folder flag, last-modified time and size come from the FileInfo, and every other constructor
	 * argument is a fixed constant.
	 */
	private static SandboxItem toSandboxItem(Storage storage, FileInfo info) {
		return new SandboxItem(storage, info.getPath(), info.getName(), info.isIsFolder(), 0, info.getLastModified(), info.getSize(), true, null, null, null, null, false);
	}

	/**
	 * Authenticates and returns a Session holding either a token or the joined failure messages.
	 * The client address comes from the servlet request in the web-service context, so that
	 * context must be set beforehand.
	 */
	@Override
	public Session login(String userName, String password, String locale) {
		String clientAddress = Utils.getClientAddress((HttpServletRequest) webServiceContext.getMessageContext().get(MessageContext.SERVLET_REQUEST));
		Session session = new Session();
		Response<String> response = getServerFacade().login(userName, password, clientAddress);
		// A null locale falls back to Defaults.DEFAULT_LOCALE. The same locale resolves the
		// failure messages here and is cached for later fault texts of this session.
		Locale clientLocale = locale != null ? MiscUtils.createLocale(locale) : MiscUtils.createLocale(Defaults.DEFAULT_LOCALE);
		if(response.getType() == ResponseType.ok) {
			session.setSessionToken(response.getBean());
			session.setUserName(userName);
		} else {
			// Failure texts are resolved by key in the client locale and joined with
			// List.toString, so two messages come out as "[first, second]".
			List<String> messages = new ArrayList<>();
			for(Message message : response.getMessages()) {
				messages.add(getMessageResolver().getMessage(message.getMessageKey(), message.getParams(), clientLocale));
			}
			session.setMessage(messages.toString());
		}
		// Cached on both paths. On failure no token was set on the new Session, so the entry is
		// stored under the Session's unset token.
		localeCache.put(session.getSessionToken(), clientLocale);
		return session;
	}

	/**
	 * Ends the session through the facade. Only a Response of error type becomes a fault; the
	 * cached locale entry is left to expire.
	 */
	@Override
	public void logout(String sessionToken) throws LogoutFaultMsg {
		Response<?> response = getServerFacade().logout(sessionToken);
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new LogoutFaultMsg(processed.text, null, processed.message.getException());
		}
	}

	/**
	 * Moves a file, possibly across sandboxes. A missing bean counts as failure, as in copyFile,
	 * and the success result is the Response's string form.
	 */
	@Override
	public String moveFile(String sessionToken, String sourceSandboxCode, String sourcePath, String targetSandboxCode, String targetPath) 
			throws MoveFileFaultMsg {
		Sandbox sourceSandbox = getServerFacade().getSandbox(sessionToken, sourceSandboxCode);
		Sandbox targetSandBox = getServerFacade().getSandbox(sessionToken, targetSandboxCode);
		
		Response<List<SandboxItem>> response;
		try {
			response = getServerFacade().moveSandboxFile(sessionToken, sourceSandbox, sourcePath, targetSandBox, targetPath);
		} catch (Exception e) {
			throw new MoveFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error || response.getBean() == null) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			Throwable exception = null;
			if (processed.message != null) {
				exception = processed.message.getException();
			}
			throw new MoveFileFaultMsg(processed.text, null, exception);
		} else {
			return response.toString();
		}
	}
	
	/**
	 * Same move as moveFile, but every item in the facade's result list is returned as FileInfo,
	 * in the facade's order.
	 */
	@Override
	public List<FileInfo> moveSandboxFile(String sessionToken, String sourceSandboxCode, String sourcePath, String targetSandboxCode, String targetPath)
			throws MoveSandboxFileFaultMsg {
		Sandbox sourceSandbox = getServerFacade().getSandbox(sessionToken, sourceSandboxCode);
		Sandbox targetSandBox = getServerFacade().getSandbox(sessionToken, targetSandboxCode);
		
		Response<List<SandboxItem>> response;
		try {
			response = getServerFacade().moveSandboxFile(sessionToken, sourceSandbox, sourcePath, targetSandBox, targetPath);
		} catch (Exception e) {
			throw new MoveSandboxFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error || response.getBean() == null) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			Throwable exception = null;
			if (processed.message != null) {
				exception = processed.message.getException();
			}
			throw new MoveSandboxFileFaultMsg(processed.text, null, exception);
		} else {
			List<SandboxItem> sandboxItems = response.getBean();
			List<FileInfo> files = new ArrayList<>(sandboxItems.size());
			for(SandboxItem item : sandboxItems) {
				files.add(toFileInfo(item));
			}
			return files;
		}
	}
	
	/**
	 * Renames by moving within the same sandbox.
	 */
	@Override
	public String renameFile(String sessionToken, String sandboxCode, String path, String newFileName) throws RenameFileFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		File file = new File(path);
		
		Response<?> response;
		try {
			// The target keeps the source's parent folder and replaces the last name segment. For
			// example, data/in/a.csv with b.csv becomes data/in/b.csv. File.getPath joins with the
			// platform separator, and a path without a parent such as a.csv gives just b.csv.
			File newPath = new File(file.getParentFile(), newFileName);
			response = getServerFacade().moveSandboxFile(sessionToken, sandbox, path, sandbox, newPath.getPath());
			
		} catch (Exception e) {
			throw new RenameFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		} 
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new RenameFileFaultMsg(processed.text, null, processed.message.getException());
		}
		
		return response.toString();
	}
	
	/**
	 * Same rename as renameFile, returning the moved items as FileInfo. Unlike moveSandboxFile,
	 * only the error type is checked here, not a missing bean.
	 */
	@Override
	public List<FileInfo> renameSandboxFile(String sessionToken, String sandboxCode, String path, String newFileName)
			throws RenameSandboxFileFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		File file = new File(path);
		
		Response<List<SandboxItem>> response;
		try {
			File newPath = new File(file.getParentFile(), newFileName);
			response = getServerFacade().moveSandboxFile(sessionToken, sandbox, path, sandbox, newPath.getPath());
			
		} catch (Exception e) {
			throw new RenameSandboxFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new RenameSandboxFileFaultMsg(processed.text, null, processed.message.getException());
		} else {
			List<SandboxItem> sandboxItems = response.getBean();
			List<FileInfo> files = new ArrayList<>(sandboxItems.size());
			for(SandboxItem item : sandboxItems) {
				files.add(toFileInfo(item));
			}
			return files;
		}
	}

	/**
	 * Uploads the attachment into the sandbox. A null overwrite counts as false, and lastModified
	 * is passed through.
	 */
	@Override
	public String uploadFileContent(String sessionToken, String sandboxCode, String sandboxFilePath, Boolean overwrite, Long lastModified, DataHandler fileContent)
			throws UploadFileContentFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		
		Response<?> response;
		InputStream fileInputStream = null;
		try {
			boolean isOverwrite = Boolean.TRUE.equals(overwrite);
			fileInputStream = fileContent.getInputStream();
			response = getServerFacade().uploadFileContent(sessionToken, sandbox, sandboxFilePath, fileInputStream, isOverwrite, lastModified);
		} catch (Exception e) {
			// Logged before wrapping, so the server log keeps the full stack trace even though the
			// client receives only the message.
			logger.error("File upload failed.", e);
			throw new UploadFileContentFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		} finally {
			try {
				AutoCloseDataHandler.closeDataHandler(fileContent);
			} catch(IOException e) {
				throw new UploadFileContentFaultMsg("Failed to close data handler.", null, e);
			}
		}
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new UploadFileContentFaultMsg(processed.text, null, processed.message.getException());
		}
		return response.toString();
	}
	
	/**
	 * Returns the item at path, or null when it doesn't exist. The one exception is the sandbox
	 * root: an empty path with no item is reported as a fault.
	 */
	@Override
	public FileInfo getFile(String sessionToken, String sandboxCode, String path) throws GetFileFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		SandboxItem sandboxItem;
		// Both catch branches build the same fault, so SandboxItemException gets no handling of
		// its own.
		try {
			sandboxItem = getServerFacade().getFile(sessionToken, sandbox, path);
		} catch(SandboxItemException e) {
			throw new GetFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		} catch(Exception e) {
			throw new GetFileFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (sandboxItem == null || !sandboxItem.exists()) {
			// Only the exact empty string counts as the root. A path such as "/" falls into the
			// null-returning branch.
			if ("".equals(path)) {
				throw new GetFileFaultMsg(
						getMessageResolver().getMessage(sandboxRootMissingKey, null, localeCache.get(sessionToken)),
						null, null);
			} else {
				return null;
			}
		} else {
			return toFileInfo(sandboxItem);
		}
	}
	
	/**
	 * Sets a file's modification time. The Response type isn't inspected, so an error-type
	 * Response is returned as its string form instead of a fault.
	 */
	@Override
	public String setLastModified(String sessionToken, String sandboxCode, String path, long lastModified) throws SetLastModifiedFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		
		Response<?> response;
		try {
			response = getServerFacade().setLastModified(sessionToken, sandbox, path, lastModified);
		} catch (Exception e) {
			throw new SetLastModifiedFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		return response.toString();
	}

	/**
	 * Builds live tracking for a run from the facade's current status, converting the root run and
	 * its direct child runs.
	 */
	@Override
	public GraphTrackingHierarchy getGraphTracking(String sessionToken, long runId) throws GetGraphTrackingFaultMsg {
		Response<RunRecord> response;
		try {
			response = getServerFacade().getExecutionCurrentStatus(sessionToken, runId);
		} catch (Exception e) {
			throw new GetGraphTrackingFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		
		if (response.getType() != ResponseType.error) {
			return toGraphTrackingHierarchy(response.getBean());
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new GetGraphTrackingFaultMsg(processed.text, null, processed.message.getException());
		}
	}
	
	/**
	 * Only one level of children is converted, and they go into the flat workerTrackings list, not
	 * into a nested structure.
	 */
	private GraphTrackingHierarchy toGraphTrackingHierarchy(RunRecord runRecord) throws GetGraphTrackingFaultMsg {
		GraphTrackingHierarchy ret = new GraphTrackingHierarchy();
		GraphTracking rootGraphTracking = toGraphTracking(runRecord);
		ret.setRootTracking(rootGraphTracking);
		List<RunRecord> children = runRecord.getChildren();
		if (children != null) {
			for (RunRecord childRecord : children) {
				GraphTracking childGraphTracking = toGraphTracking(childRecord);
				ret.getWorkerTrackings().add(childGraphTracking);
			}
		}
		return ret;
	}

	/**
	 * Copies run-level fields and then each phase of the tracking graph. A run without a tracking
	 * graph or phases yields tracking with no phase entries, which is the case for runs that
	 * haven't reported any yet.
	 */
	private GraphTracking toGraphTracking(RunRecord record) throws GetGraphTrackingFaultMsg {
		GraphTracking ret = new GraphTracking();
		TrackingGraph trGraph = record.getTrackingGraph();
		// A null status leaves finalStatus unset rather than writing a placeholder.
		ret.setExecTime(record.getDuration());
		if (record.getStatus() != null) {
			ret.setFinalStatus(record.getStatus().name());
		}
		ret.setNodeId(record.getNodeId());
		ret.setRunId(record.getId());
		Date startDate = record.getStartTime();
		Date stopDate = record.getStopTime();
		// Dates are converted with toXmlCalendar, so a missing start or stop time stays null.
		ret.setStartTime(toXmlCalendar(startDate));
		ret.setStopTime(toXmlCalendar(stopDate));
		if (trGraph != null) {
			List<TrackingPhase> trPhases = trGraph.getTrackingPhases();
			if (trPhases != null) {
				for (TrackingPhase trPhase : trPhases) {
					PhaseTracking phaseTracking = toPhaseTracking(trPhase);
					ret.getPhaseTracking().add(phaseTracking);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Copies phase number and execution time, then each tracked node in the phase's order.
	 */
	private PhaseTracking toPhaseTracking(TrackingPhase trPhase) {
		PhaseTracking ret = new PhaseTracking();
		ret.setExecTime(trPhase.getExecutionTime());
		ret.setPhaseNumber(trPhase.getPhaseNum());
		List<TrackingNode> trNodes = trPhase.getTrackingNodes();
		if (trNodes != null) {
			for (TrackingNode trNode : trNodes) {
				NodeTracking nodeTracking = toNodeTracking(trNode);
				ret.getNodeTracking().add(nodeTracking);
			}
		}
		return ret;
	}
	
	/**
	 * Copies CPU and user usage, their peaks and totals, and the memory allocation, then every
	 * port. A null node result leaves result unset.
	 */
	private NodeTracking toNodeTracking(TrackingNode trNode) {
		NodeTracking ret = new NodeTracking();
		ret.setCpuUsage(trNode.getUsageCPU());
		ret.setNodeId(trNode.getNodeID());
		ret.setNodeName(trNode.getNodeName());
		ret.setNodeType(trNode.getNodeType());
		ret.setPeakCpuUsage(trNode.getPeakUsageCPU());
		ret.setPeakUserUsage(trNode.getPeakUsageUser());
		if (trNode.getResult() != null) {
			ret.setResult(trNode.getResult().name());
		}
		ret.setTotalCpuTime(trNode.getTotalCPUTime());
		ret.setTotalUserTime(trNode.getTotalUserTime());
		ret.setUserUsage(trNode.getUsageUser());
		ret.setLifetimeMemoryAllocation(trNode.getLifetimeMemoryAllocation());
		List<TrackingPort> trPorts = trNode.getTrackingPorts();
		if (trPorts != null) {
			for (TrackingPort trPort : trPorts) {
				PortTracking portTracking = toPortTracking(trPort);
				ret.getPortTracking().add(portTracking);
			}
		}
		return ret;
	}
	
	/**
	 * Copies port flow figures one to one. Only totalRecords is narrowed from the source value to
	 * int to fit the generated type.
	 */
	private PortTracking toPortTracking(TrackingPort trPort) {
		PortTracking ret = new PortTracking();
		ret.setByteFlow(trPort.getByteFlow());
		ret.setBytePeak(trPort.getBytePeak());
		ret.setIndex(trPort.getIndex());
		ret.setPortType(trPort.getPortTypeString());
		ret.setRecordFlow(trPort.getRecordFlow());
		ret.setRecordPeak(trPort.getRecordPeak());
		ret.setTotalBytes(trPort.getTotalBytes());
		ret.setRemoteRunId(trPort.getRemoteRunId());
		ret.setTotalRecords((int) trPort.getTotalRecords());
		return ret;
	}

	/**
	 * Waits for or reads a run's state through findRunRecord, then adds whether the server runs as
	 * a cluster. The cluster flag is read at call time, not from the run.
	 */
	@Override
	public ExecutionStatus getJobExecutionStatus(String sessionToken, long runId, String resultMask,
			Boolean includeDetails, long timeout) throws GetGraphExecutionStatusFaultMsg {
		RunRecord runRecord = findRunRecord(sessionToken, runId, resultMask, includeDetails, timeout);
		boolean clusterRun = getServerFacade().isCluster();
		return toExecutionStatus(runRecord, runId, clusterRun);
	}

	/**
	 * Older form of the status call that never asks for details.
	 */
	@Override
	public ExecutionStatus getGraphExecutionStatus(String sessionToken, long runId, String resultMask, long timeout)
			throws GetGraphExecutionStatusFaultMsg {
		return getJobExecutionStatus(sessionToken, runId, resultMask, Boolean.FALSE, timeout); 
	}

	/**
	 * Turns the optional mask and detail flag into facade arguments. The mask must be the exact
	 * name of a Result constant. Result.valueOf runs before the try, so an unknown name throws
	 * IllegalArgumentException instead of the fault. A null mask passes null as the result.
	 */
	private RunRecord findRunRecord(String sessionToken, long runId, String resultMask, Boolean includeDetails,
			long timeout) throws GetGraphExecutionStatusFaultMsg {
		Result result = resultMask != null ? Result.valueOf(resultMask) : null;
		// A null includeDetails counts as false.
		boolean details = includeDetails != null ? includeDetails.booleanValue() : false;
		Response<RunRecord> response;
		try {
			// The timeout is passed through unchanged. How long the facade waits for the result
			// mask is decided there.
			response = getServerFacade().getExecutionCurrentStatus(sessionToken, runId, result, details, timeout);
		} catch (Exception e) {
			throw new GetGraphExecutionStatusFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		} 
		
		if (response.getType() != ResponseType.error) {
			return response.getBean();
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new GetGraphExecutionStatusFaultMsg(processed.text, null, processed.message.getException());
		}
	}
	
	/**
	 * The runId set here is overwritten by fillExecutionStatus with the record's own id. It only
	 * matters if that record id were absent.
	 */
	private ExecutionStatus toExecutionStatus(RunRecord runRecord, long runId, boolean clusterRun) {
		ExecutionStatus status = new ExecutionStatus();
		status.setRunId(runId);
		
		fillExecutionStatus(status, runRecord, clusterRun);
		
		return status;
	}
	
	/**
	 * Fills the shared status fields. toExecutionHierarchy passes an ExecutionHierarchy to it too,
	 * so any change here affects both status and hierarchy responses.
	 */
	private void fillExecutionStatus(ExecutionStatus status, RunRecord runRecord, boolean clusterRun) {
		status.setRunId(runRecord.getId());
		status.setRootRunId(runRecord.getRootRunId());
		status.setGraphId(runRecord.getJobFile());
		status.setRevision(runRecord.getGraphVersion());
		status.setExecutionLabel(runRecord.getExecutionLabel());
		status.setSandboxId(runRecord.getSandboxCode());
		status.setNodeId(runRecord.getNodeId());
		if (runRecord.getJobType() != null) {
			status.setJobType(JobType.fromValue(runRecord.getJobType().name()));
		}
		if (runRecord.getExecutionType() != null) {
			status.setExecutionType(ExecutionType.fromValue(runRecord.getExecutionType().name()));
			// Only partition workers report a worker id, taken from the WORKER_ID input parameter
			// when that parameter exists.
			if (runRecord.getExecutionType() == RunRecord.ExecutionType.PARTITION_WORKER) {
				Map<String, JobParameter> parametersIn = runRecord.getParametersIn();
				if (parametersIn != null) {
					JobParameter workerId = parametersIn.get("WORKER_ID");
					if (workerId != null) {
						status.setWorkerId(workerId.getValue());
					}
				}
			}
		}
		status.setSubmitTime(toXmlCalendar(runRecord.getSubmitTime()));
		status.setStartTime(toXmlCalendar(runRecord.getStartTime()));
		status.setStopTime(toXmlCalendar(runRecord.getStopTime()));
		// Unlike the job and execution types, status has no null check, so every record passed
		// here must carry a status.
		status.setStatus(runRecord.getStatus().message());
		// Characters not allowed in XML are removed from the error message and stack trace so the
		// SOAP response can be serialized.
		status.setErrMessage(Utils.stripInvalidXmlChars(runRecord.getErrMessage()));
		status.setErrStackTrace(Utils.stripInvalidXmlChars(runRecord.getErrException()));
		status.setErrNodeId(runRecord.getErrNode());
		status.setErrNodeType(runRecord.getErrNodeType());
		
		status.setClusterRun(clusterRun);
	}

	/**
	 * Kills a run and returns its resulting status as text. If the killed run isn't among the
	 * returned records, the text is Result.UNKNOWN.message().
	 */
	@Override
	public String killGraph(String sessionToken, long runId) throws KillGraphFaultMsg {
		Response<List<RunRecord>> response;
		try {
			response = getServerFacade().killJob(sessionToken, runId);
		} catch (Exception e) {
			throw new KillGraphFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		
		if (response.getType() != ResponseType.error) {
			String resultMask = Result.UNKNOWN.message();
			if(response.getBean() != null && response.getBean().size() > 0) {
				// The facade may return several records, so the one whose id equals runId is
				// picked out.
				RunRecord findFirst = response.getBean().stream().filter(r -> runId == r.getId()).findFirst().orElse(null);
				if(findFirst != null) {
					// String.valueOf gives the enum's string form, whereas killJob uses message(),
					// so the two operations can return different text for the same status.
					resultMask = String.valueOf(findFirst.getStatus());
				}
			}
			return resultMask;
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new KillGraphFaultMsg(processed.text, null, processed.message.getException());
		}
	}

	/**
	 * Null in, null out. Otherwise the date is placed in a GregorianCalendar in the JVM's default
	 * time zone and converted with the shared factory.
	 */
	private XMLGregorianCalendar toXmlCalendar(Date date) {
		XMLGregorianCalendar ret = null;
		if (date != null) {
			GregorianCalendar grCal = new GregorianCalendar();
			grCal.setTime(date);
			ret = datatypeFactory.newXMLGregorianCalendar(grCal);
		}
		return ret;
	}

	/**
	 * Runs a configuration check for a graph and returns its problems. The URL and graph id are
	 * passed through, and only the sandbox is resolved here.
	 */
	@Override
	public List<ConfigurationProblem> getCheckConfigResult(String sessionToken, String sandboxCode, String configurationFileUrl, String graphId) 
			throws GetCheckConfigResultFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		Response<ConfigurationStatus> response;
		try {
			response = getServerFacade().getCheckConfigResult(sessionToken, sandbox, configurationFileUrl, graphId);
		} catch (Exception e) {
			throw new GetCheckConfigResultFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new GetCheckConfigResultFaultMsg(processed.text, null, processed.message.getException());
		}
		return toConfigurationProblems(response.getBean());
	}
	
	/**
	 * Starts an asynchronous configuration check. The returned id is what
	 * getCheckConfigOperationResult and abortCheckConfigOperation take.
	 */
	@Override
	public long startCheckConfigOperation(String sessionToken, String sandboxCode, String configPath, String graphId) 
			throws StartCheckConfigOperationFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		Response<Long> response;
		try {
			response = getServerFacade().startCheckConfigOperation(sessionToken, sandbox, configPath, graphId);
		} catch (Exception e) {
			throw new StartCheckConfigOperationFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new StartCheckConfigOperationFaultMsg(processed.text, null, processed.message.getException());
		}
		return response.getBean();
	}
	
	/**
	 * Polls an asynchronous check. timeout is passed through and may be null.
	 */
	@Override
	public CheckConfigOperationResult getCheckConfigOperationResult(String sessionToken, long operationId, Long timeout) 
			throws GetCheckConfigOperationResultFaultMsg {
		CheckConfigOperationResult result = new CheckConfigOperationResult();
		Response<CheckConfigurationOperationResult> response;
		try {
			response = getServerFacade().getCheckConfigOperationResult(sessionToken, operationId, timeout);
		} catch (Exception e) {
			throw new GetCheckConfigOperationResultFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new GetCheckConfigOperationResultFaultMsg(processed.text, null, processed.message.getException());
		}
		CheckConfigurationOperationResult operationResult = response.getBean();
		// Exactly one outcome is reported. Abort is checked first, then an expired timeout, and
		// the problem list is filled only when neither happened, so an empty list alone means the
		// check finished without problems.
		if (operationResult.isAborted()) {
			result.setAborted(true);
			return result;
		}
		if (operationResult.isTimeoutExpired()) {
			result.setTimeoutExpired(true);
			return result;
		}
		result.getProblems().addAll(toConfigurationProblems(operationResult.getConfigurationStatus()));
		return result;
	}
	
	@Override
	public void abortCheckConfigOperation(String sessionToken, long operationId) throws AbortCheckConfigOperationFaultMsg {
		Response<?> response;
		try {
			response = getServerFacade().abortCheckConfigOperation(sessionToken, operationId);
		} catch (Exception e) {
			throw new AbortCheckConfigOperationFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new AbortCheckConfigOperationFaultMsg(processed.text, null, processed.message.getException());
		}
	}

	/**
	 * Starts an asynchronous connection validation. toJavaProperties turns a null argument into an
	 * empty Properties.
	 */
	@Override
	public long startValidateConnectionOperation(String sessionToken, String sandboxCode, String connectionPath, WSProperties overridingProperties)
			throws StartValidateConnectionOperationFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		Response<Long> response;
		try {
			response = getServerFacade().startValidateConnectionOperation(sessionToken, sandbox, connectionPath, toJavaProperties(overridingProperties));
		} catch (Exception e) {
			throw new StartValidateConnectionOperationFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new StartValidateConnectionOperationFaultMsg(processed.text, null, processed.message.getException());
		}
		return response.getBean();
	}

	/**
	 * Reads a validation result. The status is mapped by its toString text, so the generated enum
	 * must accept the same names.
	 */
	@Override
	public ValidateConnectionOperationResult getValidateConnectionOperationResult(String sessionToken, long operationId,
			Long timeout) throws GetValidateConnectionOperationResultFaultMsg {
		Response<ValidateConnectionStatus> response;
		try {
			response = getServerFacade().getValidateConnectionOperationResult(sessionToken, operationId, timeout);
		} catch (Exception e) {
			throw new GetValidateConnectionOperationResultFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if(response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new GetValidateConnectionOperationResultFaultMsg(processed.text, null, processed.message.getException());
		}
		ValidateConnectionOperationResult result = new ValidateConnectionOperationResult();
		result.setStatus(ValidateConnectionOperationStatus.fromValue(response.getBean().getStatus().toString()));
		result.setErrorMessage(response.getBean().getErrorMessage());
		return result;
	}

	/**
	 * Aborts a validation started by startValidateConnectionOperation. Only error-type responses
	 * become faults.
	 */
	@Override
	public void abortValidateConnectionOperation(String sessionToken, long operationId)
			throws AbortValidateConnectionOperationFaultMsg {
		Response<?> response;
		try {
			response = getServerFacade().abortValidateConnectionOperation(sessionToken, operationId);
		} catch (Exception e) {
			throw new AbortValidateConnectionOperationFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new AbortValidateConnectionOperationFaultMsg(processed.text, null, processed.message.getException());
		}
	}
	
	/**
	 * Streams recorded records of one edge in batches. edgeFields must not be null, because it is
	 * turned into an array before the facade call.
	 */
	@Override
	public DataHandler getEdgeDebugData(String sessionToken, String sandboxCode, String graphPath, long runId, long rootRunId, String edgeId, 
			int batch, int batchSize, String recordFilterExpr, List<String> edgeFields) 
			throws GetEdgeDebugDataFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);

		EdgeDebugOptions edi = new EdgeDebugOptions(sandbox, graphPath, runId, rootRunId, edgeId, batch, batchSize, recordFilterExpr, edgeFields.toArray(new String[edgeFields.size()]));
		
		Response<InputStream> resp;
		try {
			resp = getServerFacade().getEdgeDebugData(sessionToken, edi);
		} catch (Exception e) {
			throw new GetEdgeDebugDataFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (resp.getType() != ResponseType.error) {
			// The edge id becomes the attachment's data source name.
			return new ResetByPeerCloseDataHandler(new InputStreamDataSource(edgeId, resp.getBean()));
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, resp.getMessages());
			throw new GetEdgeDebugDataFaultMsg(processed.text, null, processed.message.getException());
		}
	}

	/**
	 * Returns the URL where the user authorizes an OAuth2 connection. Error-type responses become
	 * faults without a cause exception.
	 */
	@Override
	public String generateOAuth2AuthorizationUrl(String sessionToken, String connectionId, WSProperties overridingProperties)
			throws GenerateOAuth2AuthorizationUrlFaultMsg {
		Response<String> response;
		try {
			 response = getServerFacade().generateOAuth2AuthorizationUrl(sessionToken, connectionId, toJavaProperties(overridingProperties));
		} catch (Exception e) {
			throw new GenerateOAuth2AuthorizationUrlFaultMsg("Generation of authorization URL failed: " + org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() != ResponseType.error) {
			return response.getBean();
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			// No cause is attached, even when the first error message carries an exception.
			throw new GenerateOAuth2AuthorizationUrlFaultMsg(processed.text, null, null);
		}
	}

	/**
	 * Reports whether an OAuth2 connection holds authorization, whether a refresh token exists,
	 * and the expiry in epoch milliseconds.
	 */
	@Override
	public IsOAuth2ConnectionAuthorizedResult isOAuth2ConnectionAuthorized(String sessionToken, String connectionId, WSProperties overridingProperties)
			throws IsOAuth2ConnectionAuthorizedFaultMsg {
		Response<OAuth2ConnectionStatus> response;
		try {
			response = getServerFacade().isOAuth2ConnectionAuthorized(sessionToken, connectionId, toJavaProperties(overridingProperties));
		} catch (Exception e) {
			throw new IsOAuth2ConnectionAuthorizedFaultMsg("Read of authorization status failed: " + org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() != ResponseType.error) {
			IsOAuth2ConnectionAuthorizedResult result = new IsOAuth2ConnectionAuthorizedResult();
			result.setAuthorized(response.getBean().isAuthorized());
			result.setRefreshAvailable(response.getBean().isRefreshTokenAvailable());
			// Instant.MAX, compared by identity, stands for no expiry and is reported as 0. Any
			// other instant too far out for epoch milliseconds makes toEpochMilli throw
			// ArithmeticException and is also reported as 0, so clients must read 0 as no usable
			// expiry.
			if (response.getBean().getExpirationTime() == Instant.MAX) {
				result.setExpires(0L);
			} else {
				try {
					result.setExpires(response.getBean().getExpirationTime().toEpochMilli());
				} catch (ArithmeticException e) {
					result.setExpires(0L);
				}
			}
			return result;
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new IsOAuth2ConnectionAuthorizedFaultMsg(processed.text, null, null);
		}
	}

	/**
	 * Returns the server's default OAuth2 redirect URL. Both failure paths use the operation's own
	 * fault.
	 */
	@Override
	public String generateOAuth2DefaultRedirectUrl(String sessionToken) throws GenerateOAuth2DefaultRedirectUrlFaultMsg {
		Response<String> response;
		try {
			 response = getServerFacade().generateOAuth2DefaultRedirectUrl(sessionToken);
		} catch (Exception e) {
			throw new GenerateOAuth2DefaultRedirectUrlFaultMsg("Generation of redirect URL failed: " + org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() != ResponseType.error) {
			return response.getBean();
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new GenerateOAuth2DefaultRedirectUrlFaultMsg(processed.text, null, null);
		}
	}
	
	/**
	 * Starts preparing a data preview and returns its id for fetchDataView and disposeDataView.
	 * Blank metadata XML means null metadata. Unreadable metadata is only logged as a warning and
	 * the preview continues with null metadata.
	 */
	@Override
	public String prepareDataView(String sessionToken, String sandboxName, String jobType, String component, String metadataXml, int offset, String recordFilterExpr, String portType) 
			throws GetViewDataFaultMsg {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxName);

		DataRecordMetadata metadata = null;
		if (!UnicodeBlanks.isBlank(metadataXml)) {
			try {
				metadata = MetadataUtils.readMetadata(metadataXml);
			} catch (JetelRuntimeException e) {
				logger.warn("Cannot read metadata for view data", e);
			}
		}
		
		// The argument after offset is fixed at 0 for every call from this operation.
		ViewDataOptions vdi = new ViewDataOptions(sandbox, jobType, component, metadata, offset, 0, recordFilterExpr, portType);
		
		Response<String> resp;
		try {
			resp = getServerFacade().prepareDataView(sessionToken, vdi);
		} catch (Exception e) {
			logger.error("Webservice operation 'prepareDataView' failed.", e);
			throw new GetViewDataFaultMsg("Data retrieval job failed: " + org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		
		if (resp.getType() != ResponseType.error) {
			return resp.getBean();
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, resp.getMessages());			
			throw new GetViewDataFaultMsg(processed.text, null, processed.message.getException());
		}
	}
	
	/**
	 * Fetches the next chunk of a prepared preview. Its record bytes are returned together with
	 * the record count and whether more data follows.
	 */
	@Override
	public FetchedData fetchDataView(String sessionToken, String viewDataId, int size, long returnLimit) 
			throws GetViewDataFaultMsg {
		try {
			Response<DataView> resp = getServerFacade().fetchDataView(sessionToken, viewDataId, size, returnLimit);
			
			if (resp.getType() == ResponseType.error) {
				MessageProcessingResult processed = processMessages(sessionToken, resp.getMessages());			
				logger.debug("Webservice operation 'fetchDataView' failed.", new JetelRuntimeException(processed.text, processed.message.getException()));
				// This fault is thrown inside the try, so the catch below also catches it and
				// wraps it once more with its own message.
				throw new GetViewDataFaultMsg(processed.text, null, processed.message.getException());
			}
			
			FetchedData data = new FetchedData();
			data.setNoMoreData(resp.getBean().isNoMoreData());
			data.setRecordCount(resp.getBean().getRecordCount());
			// The records are already fully in memory as a byte array, so a plain DataHandler over
			// a ByteArrayInputStream is used.
			data.setRecords(new DataHandler(new InputStreamDataSource(viewDataId, new ByteArrayInputStream(resp.getBean().getRecordStream()))));
	
			return data;
		} catch (Exception e) {
			logger.debug("Webservice operation 'fetchDataView' failed.", e);
			throw new GetViewDataFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	/**
	 * Returns before disposal finishes. Failures inside the task are only logged; the outer catch
	 * handles failures to hand the task to the executor, which become faults.
	 */
	@Override
	public void disposeDataView(String sessionToken, String viewDataId)
			throws GetViewDataFaultMsg {
		try {
			// disposal runs asynchronously so the web service call returns immediately
			executor.execute(() -> {
				try {
					getServerFacade().disposeDataView(sessionToken, viewDataId);
				} catch (Exception e) {
					logger.error("Webservice operation 'disposeDataView' failed.", e);
				}
			});
			
		} catch (Exception e) {
			logger.error("Webservice operation 'disposeDataView' failed.", e);
			throw new GetViewDataFaultMsg(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Copies entries in list order, so a later duplicate key overwrites an earlier one.
	 * Properties.setProperty goes through Hashtable, which throws NullPointerException for a null
	 * key or value.
	 */
	private static Properties toProperties(WSProperties wsProperties) {
		if (wsProperties == null) {
			return new Properties();
		}
		Properties properties = new Properties();
		for (WSProperty wsProperty: wsProperties.getProperties()) {
			properties.setProperty(wsProperty.getKey(), wsProperty.getValue());
		}
		return properties;
	}

	/**
	 * Health check. It echoes the input only when the local node's run status exists and reports
	 * running; otherwise it throws EchoFault_Exception.
	 */
	@Override
	@Logged(LogLevel.TRACE)
	public String echo(String string) throws EchoFault_Exception {
		NodeStatus.Status status = getServerFacade().getLocalInternalStatus().getNodeRun().getStatus();
		if (status == null || !status.isRunning()) {
			throw new EchoFault_Exception("Server isn't ready", new EchoFault());
		} else {
			return string;
		}
		
	}

	/**
	 * Returns the version string reported by the facade, with no session check.
	 */
	@Override
	public String getCloverVersion() {
		return getServerFacade().getCloverVersion();
	}
	
	/**
	 * Shortcut for processMessages on a Response's message list.
	 */
	private MessageProcessingResult toProcessingResult(String sessionToken, Response<?> response) {
		return processMessages(sessionToken, response.getMessages());
	}	
	
	/**
	 * Builds the text of a fault from a message list in three passes: errors, then warnings, then
	 * infos, each in list order. Other message types are skipped. For example, info A, error B,
	 * warn C, error D gives text for B, D, C, A, with B kept as result.message.
	 */
	private MessageProcessingResult processMessages(String sessionToken, List<Message> messages) {
		MessageProcessingResult result = new MessageProcessingResult();

		StringBuilder sb = new StringBuilder();

		// The session's cached locale is used when present. An expired or missing entry falls back
		// to the JVM default locale.
		Locale clientLocale = localeCache.get(sessionToken);
		if(clientLocale == null) {
			clientLocale = Locale.getDefault();
		}

		for(Message message : messages) {
			if(message.getType() == MessageType.error) {
				addMessageText(sb, clientLocale, message);
				if(result.message == null) {
					result.message = message;
				}
			}
		}

		for(Message message : messages) {
			if(message.getType() == MessageType.warn) {
				addMessageText(sb, clientLocale, message);
			}
		}
		
		for(Message message : messages) {
			if(message.getType() == MessageType.info) {
				addMessageText(sb, clientLocale, message);
			}
		}
		result.text = sb.toString();
		
		return result;
	}

	/**
	 * Appends one message line. The text is resolved from the message key in the given locale,
	 * otherwise taken from the literal message text, otherwise the fixed text "no message". An
	 * exception message goes on its own line after it, and a newline ends the entry, so a resolved
	 * text plus exception text gives two lines.
	 */
	public void addMessageText(StringBuilder sb, Locale clientLocale, Message message) {
		if(message.getMessageKey() != null) {
			sb.append(getMessageResolver().getMessage(message.getMessageKey(), message.getParams(), clientLocale));
		} else if(message.getMessageText() != null) {
			sb.append(message.getMessageText());
		} else {
			sb.append("no message");
		}
		if(message.getExceptionMessage() != null) {
			sb.append("\n");
			sb.append(message.getExceptionMessage());
		}
		sb.append('\n');
	}

	/**
	 * Finds the run to use for edge debugging with findEdgeDebugRunId. A negative result means no
	 * matching run, and an empty list is returned. Any exception, including a failed sandbox
	 * lookup, becomes the operation's fault.
	 */
	@Override
	public List<EdgeDebugInfo> getEdgeDebugInfoList(String sessionToken, String sandboxCode, String graphId, long jobId, String edgeId) 
			throws GetEdgeDebugInfoListFault_Exception {
		try {
			long realJobId = findEdgeDebugRunId(sessionToken, sandboxCode, graphId, jobId);
			if (realJobId < 0) {
				return Collections.emptyList();
			}

			List<EdgeDebugInfo> ret = new ArrayList<>();
			List<com.tordarel.server.facade.api.resp.EdgeDebugInfo> sourceList = getServerFacade().getEdgeDebugInfo(sessionToken, realJobId, edgeId);
			for (com.tordarel.server.facade.api.resp.EdgeDebugInfo ei : sourceList) {
				ret.add(toEdgeDebugInfo(ei));
			}
			return ret;
		} catch (Exception e) {
			throw new GetEdgeDebugInfoListFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Converts the client's edge description, asks the facade for the edge's metadata and returns
	 * it as XML decoded as UTF-8.
	 */
	@Override
	public String getEdgeDebugMetadata(String sessionToken, EdgeDebugInfo edgeDebugInfo) throws GetEdgeDebugMetadataFault_Exception {
		try {
			DataRecordMetadata metadata = getServerFacade().getEdgeDebugMetadata(sessionToken, toServerEdgeDebugInfo(edgeDebugInfo));
			
			ByteArrayOutputStream writer = new ByteArrayOutputStream();
			DataRecordMetadataXMLReaderWriter.write(metadata, writer);
			
			return new String(writer.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new GetEdgeDebugMetadataFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Returns a data set's metadata as UTF-8 XML. includeFilter is passed to the facade, and null
	 * metadata is returned as null instead of a fault.
	 */
	@Override
	public String getDataSetMetadata(String sessionToken, String dataSetCode, boolean includeFilter) throws GetDataSetMetadataFault_Exception {
		try {
			DataRecordMetadata metadata = getServerFacade().getDataSetMetadata(sessionToken, dataSetCode, includeFilter);
			if (metadata == null) {
				return null;
			}
			
			ByteArrayOutputStream writer = new ByteArrayOutputStream();
			DataRecordMetadataXMLReaderWriter.write(metadata, writer);
			
			return new String(writer.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new GetDataSetMetadataFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Resolves the run whose debug data to use. The first query matches runs of this graph in this
	 * sandbox, with run id equal to jobId when jobId isn't 0. If nothing matches, a second query
	 * treats jobId as a root run id and orders by id. With jobId 0 both queries use the same
	 * criteria, so an empty first result leads to -1.
	 */
	private long findEdgeDebugRunId(String sessionToken, String sandboxCode, String graphId, long jobId) {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		
		RunRecordFilter filterFirst = new RunRecordFilter();
		filterFirst.setSandboxId(sandbox.getId());
		filterFirst.setJobFile(graphId);
		if (jobId != 0) {
			filterFirst.setRunId(jobId);
		}
	
		// Offset 0 and count 1 ask for at most one record, with a null order.
		List<RunRecord> runRecords = getServerFacade().findRunRecords(sessionToken, filterFirst, null, 0, 1);
		if (runRecords.isEmpty()) {
			RunRecordFilter filterSecond = new RunRecordFilter();
			filterSecond.setSandboxId(sandbox.getId());
			filterSecond.setJobFile(graphId);
			if (jobId != 0) {
				filterSecond.setRootRunId(jobId);
			}
		
			RunRecordOrder order = new RunRecordOrder(RunRecordOrder.OrderBy.id, true);
			runRecords = getServerFacade().findRunRecords(sessionToken, filterSecond , order, 0, 1);
			if (runRecords.isEmpty()) {
				return -1;
			}
		}
		
		// The id of the first record of whichever query found one.
		return runRecords.get(0).getId();
	}
	
	/**
	 * Field-by-field copy from the facade's edge debug type to the generated type.
	 */
	private EdgeDebugInfo toEdgeDebugInfo(com.tordarel.server.facade.api.resp.EdgeDebugInfo source) {
		EdgeDebugInfo edi = new EdgeDebugInfo();
		edi.setAvailable(source.isAvailable());
		edi.setEdgeId(source.getEdgeId());
		edi.setWriterRunId(source.getWriterRunId());
		edi.setReaderRunId(source.getReaderRunId());
		edi.setWriterNodeId(source.getWriterNodeId());
		edi.setReaderNodeId(source.getReaderNodeId());
		
		return edi;
	}
	
	/**
	 * The reverse copy of toEdgeDebugInfo, needed because the facade takes its own type.
	 */
	private com.tordarel.server.facade.api.resp.EdgeDebugInfo toServerEdgeDebugInfo(EdgeDebugInfo source) {
		com.tordarel.server.facade.api.resp.EdgeDebugInfo edi = new com.tordarel.server.facade.api.resp.EdgeDebugInfo();
		edi.setAvailable(source.isAvailable());
		edi.setEdgeId(source.getEdgeId());
		edi.setWriterRunId(source.getWriterRunId());
		edi.setReaderRunId(source.getReaderRunId());
		edi.setWriterNodeId(source.getWriterNodeId());
		edi.setReaderNodeId(source.getReaderNodeId());
		
		return edi;
	}

	/**
	 * Creates a sandbox owned by the session. How the locations list is used depends on the
	 * distribution type.
	 */
	@Override
	public SandboxInfo createSandbox(String sessionToken, String code, String name, SandboxDistributionType type,
			boolean hidden, List<SandboxLocationInfo> locations) throws CreateSandboxFault_Exception {
		try {
			User loggedUser = getServerFacade().getUser(sessionToken);
			if (loggedUser == null) {
				throw new IllegalArgumentException("No user for session");
			}
			
			Sandbox sandbox = new Sandbox();
			sandbox.setCode(code);
			sandbox.setName(name);
			// The generated enum's value must equal a Sandbox.DistributionType constant name.
			// Otherwise valueOf throws, and the catch below turns it into the fault.
			sandbox.setDistributionType(Sandbox.DistributionType.valueOf(type.value()));
			
			switch (sandbox.getDistributionType()) {
			// A shared sandbox takes a root path only when exactly one location is given. Any
			// other count leaves the root path unset.
			case shared:
				if (locations.size() == 1) {
					sandbox.setRootPath(locations.get(0).getRootPath());
				}
				break;
			// A local sandbox turns exactly one location into a SandboxLocation with node id and
			// root path. Any other count adds none.
			case local:
				if (locations.size() == 1) {
					SandboxLocationInfo source = locations.get(0);
					SandboxLocation target = new SandboxLocation();
					target.setRootPath(source.getRootPath());
					target.setNodeId(source.getNodeId());
					sandbox.addLocation(target);
				}
				break;
			// A partitioned sandbox adds every given location, in order.
			case partitioned:
				for (SandboxLocationInfo source : locations) {
					SandboxLocation target = new SandboxLocation();
					target.setNodeId(source.getNodeId());
					target.setRootPath(source.getRootPath());
					sandbox.addLocation(target);
				}
				break;
			default:
				break;
			}
			
			Response<Sandbox> response = getServerFacade().createSandbox(sessionToken, sandbox, hidden);
			if (response.getType() == ResponseType.ok) {
				return toSandboxInfo(sessionToken, false, response.getBean());
			} else {
				MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
				// Thrown inside the try, so the catch below catches this fault too and wraps it
				// again.
				throw new CreateSandboxFault_Exception(processed.text, null, processed.message.getException());
			}
		} catch (Exception e) {
			throw new CreateSandboxFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Deletes a sandbox, keeping its content unless deleteContent is TRUE. The facade's result
	 * isn't inspected, so only thrown exceptions become faults.
	 */
	@Override
	public void deleteSandbox(String sessionToken, String code, Boolean deleteContent) 
			throws DeleteSandboxFault_Exception {
		try {
			if (deleteContent == null ) {
				deleteContent = false;
			}
			Sandbox sandbox = getServerFacade().getSandbox(sessionToken, code);
			getServerFacade().deleteSandbox(sessionToken, sandbox, deleteContent);
		} catch (Exception e) {
			throw new DeleteSandboxFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Requires a valid session and throws IllegalArgumentException, not a fault, when the token
	 * maps to no user.
	 */
	@Override
	@Logged(LogLevel.TRACE)
	public boolean isCluster(String sessionToken) {
		User loggedUser = getServerFacade().getUser(sessionToken);
		if (loggedUser == null) {
			throw new IllegalArgumentException("No user for session");
		}
		return getServerFacade().isCluster();
	}

	/**
	 * Same session check as isCluster, then reports whether partitioning is enabled on the local
	 * node.
	 */
	@Override
	@Logged(LogLevel.TRACE)
	public boolean isPartitioning(String sessionToken) {
		User loggedUser = getServerFacade().getUser(sessionToken);
		if (loggedUser == null) {
			throw new IllegalArgumentException("No user for session");
		}
		return getServerFacade().getLocalInternalStatus().isPartitioningEnabled();
	}

	/**
	 * Same session check, then returns the default time zone from MiscUtils rather than anything
	 * stored per user.
	 */
	@Override
	@Logged(LogLevel.TRACE)
	public String getTimeZone(String sessionToken) {
		User loggedUser = getServerFacade().getUser(sessionToken);
		if (loggedUser == null) {
			throw new IllegalArgumentException("No user for session");
		}
		return MiscUtils.getDefaultTimeZone();
	}

	/**
	 * Same kill as killGraph, but the status text comes from Result.message(), so it matches the
	 * format of the UNKNOWN default.
	 */
	@Override
	public String killJob(String sessionToken, long jobId) throws KillJobFault_Exception {
		Response<List<RunRecord>> response;
		try {
			response = getServerFacade().killJob(sessionToken, jobId);
		} catch (Exception e) {
			throw new KillJobFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		
		if (response.getType() != ResponseType.error) {
			String resultMask = Result.UNKNOWN.message();
			if(response.getBean() != null && response.getBean().size() > 0) {
				RunRecord findFirst = response.getBean().stream().filter(r -> jobId == r.getId()).findFirst().orElse(null);
				if(findFirst != null) {
					resultMask = findFirst.getStatus().message();
				}
			}
			return resultMask;
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new KillJobFault_Exception(processed.text, null, processed.message.getException());
		}
	}
	
	/**
	 * Kills every job matched by the filter and returns how many were killed, as counted by the
	 * facade.
	 */
	@Override
	public int killJobs(String sessionToken, KillJobFilter filter) throws KillJobsFault_Exception {
		int killedJobsCount = 0;
		Response<Integer> response;
		try {
			JobFilter jobFilter = toJobFilter(filter);
			response = getServerFacade().killJobs(sessionToken, jobFilter);
		} catch (Exception e) {
			throw new KillJobsFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		
		if (response.getType() != ResponseType.error) {
			killedJobsCount = response.getBean();
			return killedJobsCount;
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new KillJobsFault_Exception(processed.text, null, processed.message.getException());
		}
	}
	
	/**
	 * Builds an internal filter only when at least one of sandbox code, job file or execution
	 * group is non-empty. When all three are empty it returns null and killJobs passes that null
	 * to the facade. The filter argument itself must not be null.
	 */
	private JobFilter toJobFilter(KillJobFilter filter) {
		JobFilter jobFilter = null;
		if (!StringUtils.isEmpty(filter.getSandboxCode()) ||
			!StringUtils.isEmpty(filter.getJobFile()) ||
			!StringUtils.isEmpty(filter.getExecutionGroup())) {
			jobFilter = new JobFilter();
			jobFilter.setSandboxCode(filter.getSandboxCode());
			jobFilter.setJobFile(filter.getJobFile());
			jobFilter.setExecutionGroup(filter.getExecutionGroup());
		}
		return jobFilter;
	}

	/**
	 * Lists cluster nodes for a valid session. Nodes the status marks invalid are skipped, and
	 * each status is mapped from the node's status-with-worker text, which must be a value the
	 * generated enum accepts.
	 */
	@Override
	public List<ClusterNodeInfo> getClusterNodesInfo(String sessionToken) {
		User loggedUser = getServerFacade().getUser(sessionToken);
		if (loggedUser == null) {
			throw new IllegalArgumentException("No user for session: " + sessionToken);
		}

		List<ClusterNodeInfo> ret = new ArrayList<>();
		
		List<NodeInfoHolder> nodes = getServerFacade().getClusterInternalStatus().getClusterNodes();

		for (NodeInfoHolder node : nodes) {
			if (node.isInvalidNode()) {
				continue;
			}
			ClusterNodeInfo item = new ClusterNodeInfo();
			item.setNodeId(node.getNodeId());
			item.setNodeUrl(node.getHttpUrl());
			item.setStatus(ClusterNodeStatus.fromValue(node.getNodeStatusWithWorker()));
			ret.add(item);
		}
		return ret;
	}

	/**
	 * Reads the node id from the cached cluster status, so it comes without a fresh status query.
	 */
	@Override
	public String getClusterNodeId(String sessionToken) {
		User loggedUser = getServerFacade().getUser(sessionToken);
		if (loggedUser == null) {
			throw new IllegalArgumentException("No user for session: " + sessionToken);
		}
		return getServerFacade().getCachedClusterInternalStatus().getClusterNodeId();
	}
	
	/**
	 * Returns the ids of the direct children of a run, passing offset 0 and count -1. Children
	 * whose status is Result.N_A are left out.
	 */
	@Override
	public List<Long> getChildJobs(String sessionToken, long parentJobId) {
		RunRecordFilter runRecordFilter = new RunRecordFilter();
		runRecordFilter.setParentRunId(parentJobId);
		List<RunRecord> children = getServerFacade().findRunRecords(sessionToken, runRecordFilter, null, 0, -1);
		
		List<Long> childrenIds = new ArrayList<>();
		for(RunRecord child : children) {
			if(child.getStatus() != Result.N_A) {
				childrenIds.add(child.getId());
			}
		}
		return childrenIds;
	}
	
	/**
	 * Returns the run and all its descendants, or null for an unknown run. Failures become faults
	 * with the message only; the original exception isn't attached.
	 */
	@Override
	public ExecutionHierarchy getJobExecutionHierarchy(String sessionToken, long runId) throws GetJobExecutionHierarchyFault_Exception {
		try {
			ServerFacade serverFacade = getServerFacade();
			RunRecord runRecord = serverFacade.findRunRecordHierarchy(sessionToken, runId);
			if (runRecord == null) {
				return null;
			}
			return toExecutionHierarchy(runRecord, serverFacade.isCluster());
		} catch (Exception e) {
			throw new GetJobExecutionHierarchyFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null);
		}
	}

	/**
	 * Converts the run record and, recursively, all its children into an execution hierarchy.
	 */
	private ExecutionHierarchy toExecutionHierarchy(RunRecord runRecord, boolean clusterRun) {
		// Uses the same filler as ExecutionStatus, so every node of the tree carries the full
		// status fields. The recursion goes as deep as the run tree.
		ExecutionHierarchy result = new ExecutionHierarchy();
		
		fillExecutionStatus(result, runRecord, clusterRun);
		
		List<RunRecord> children = runRecord.getChildren();
		if (children != null && children.size() > 0) {
			for (RunRecord child : children) {
				result.getChildren().add(toExecutionHierarchy(child, clusterRun));
			}
		}
		
		return result;
	}

	/**
	 * Returns how a graph would be spread over workers. A GraphAllocationException gives null and
	 * is logged only at trace level; other exceptions aren't caught.
	 */
	@Override
	public TransformationPlan analyseGraph(String sessionToken, String sandboxCode, String graphPath) {
		TransformationPlan2 plan;
		try {
			plan = getServerFacade().analyseGraph(sessionToken, sandboxCode, graphPath);
		} catch (GraphAllocationException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Transformation analysis failed. " + SandboxUrlUtils.getSandboxPath(sandboxCode, graphPath), e);
			}
			return null;
		}
		return toTransformationPlan(plan);
	}

	/**
	 * Copies the distributed flag and, for each worker plan, its node id, worker number and the
	 * ids of its components. The order follows iteration over the source maps' values. A null plan
	 * gives null.
	 */
	private TransformationPlan toTransformationPlan(TransformationPlan2 plan) {
		if (plan != null) {
			TransformationPlan result = new TransformationPlan();
			result.setDistributed(plan.isDistributed());
			List<com.tordarel.server.api.webservice.generated.WorkerPlan> targetWorkerPlans = result.getWorkerPlans();
			for (WorkerPlan sourceWorkerPlan : plan.getWorkerPlans().values()) {
				com.tordarel.server.api.webservice.generated.WorkerPlan targetWorkerPlan = new com.tordarel.server.api.webservice.generated.WorkerPlan();
				WorkerId workerId = new WorkerId();
				workerId.setNodeId(sourceWorkerPlan.getWorkerId().getNodeId());
				workerId.setNumber(sourceWorkerPlan.getWorkerId().getNumber());
				targetWorkerPlan.setWorkerId(workerId);
				List<String> targetComponents = targetWorkerPlan.getComponents();
				for (ComponentPlan componentPlan : sourceWorkerPlan.getComponentPlans().values()) {
					targetComponents.add(componentPlan.getComponentId());
				}
				targetWorkerPlans.add(targetWorkerPlan);
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * A null bean is read as false, so a failed check looks the same as an unavailable password.
	 */
	@Override
	public boolean isSecureParamPasswdAvailable(String sessionToken) {
		Response<Boolean> ret = getServerFacade().isSecureParamPasswdAvailable(sessionToken);
		if (ret.getBean() != null) {
			return ret.getBean();
		}
		return false;
	}

	@Override
	public String encryptText(String sessionToken, String text) {
		Response<String> ret = getServerFacade().encryptText(sessionToken, text);
		return ret.getBean();
	}

	/**
	 * Decrypts each entry with its own facade call and keeps the input order. A failed decryption
	 * adds whatever bean the Response holds, possibly null, so the output always has the input's
	 * size.
	 */
	@Override
	public List<String> decryptText(String sessionToken, List<String> encodedPasswords) {
		ServerFacade serverFacade = getServerFacade();
		List<String> ret = new ArrayList<>(encodedPasswords.size());
		for (String encoded : encodedPasswords) {
			Response<String> decryptedText = serverFacade.decryptText(sessionToken, encoded);
			ret.add(decryptedText.getBean());
		}
		return ret;
	}
	
	/**
	 * Updates the secure parameter password. The fault for an error-type Response is thrown inside
	 * the try, so the catch below wraps it a second time.
	 */
	@Override
	public void updateSecureParamPasswd(String sessionToken, String name) throws UpdateSecureParamPasswdFault_Exception {
		try {
			Response<String> response = getServerFacade().updateSecureParamPasswd(sessionToken, name);
			if (response.getType() == ResponseType.error) {
				MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
				throw new UpdateSecureParamPasswdFault_Exception(processed.text, null);
			}
		} catch (Exception e) {
			throw new UpdateSecureParamPasswdFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	/**
	 * Exports the server configuration as an attachment. A null options object, or exportAll set
	 * to TRUE, turns on all twelve export sections. Otherwise each section is exported only when
	 * its flag is exactly TRUE, so a null flag counts as false.
	 */
	@Override
	public DataHandler exportServerConfiguration(String sessionToken, ConfigurationExportOptions options) throws ExportServerConfigurationFault_Exception {
		Response<CloverServerConfiguration> serverConfiguration;
		try {
			com.tordarel.server.persistent.jaxb.ConfigurationExportOptions serverOptions = new com.tordarel.server.persistent.jaxb.ConfigurationExportOptions();
			if (options == null || Boolean.TRUE.equals(options.isExportAll())) {
				serverOptions.setExportEventListenersEnabled(true);
				serverOptions.setExportJobConfigsEnabled(true);
				serverOptions.setExportDataServicesEnabled(true);
				serverOptions.setExportSecretManagersEnabled(true); 
				serverOptions.setExportOperationsDashboardsEnabled(true);
				serverOptions.setExportSandboxesEnabled(true);
				serverOptions.setExportLibraryRepositoriesEnabled(true);
				serverOptions.setExportLibrariesEnabled(true);
				serverOptions.setExportSchedulesEnabled(true);
				serverOptions.setExportTempSpacesEnabled(true);
				serverOptions.setExportUserGroupsEnabled(true);
				serverOptions.setExportUsersEnabled(true);				
			} else {
				serverOptions.setExportEventListenersEnabled(Boolean.TRUE.equals(options.isExportEventListeners()));
				serverOptions.setExportJobConfigsEnabled(Boolean.TRUE.equals(options.isExportJobConfigs()));
				serverOptions.setExportDataServicesEnabled(Boolean.TRUE.equals(options.isExportDataServices()));
				serverOptions.setExportSecretManagersEnabled(Boolean.TRUE.equals(options.isExportSecretManagers())); 
				serverOptions.setExportOperationsDashboardsEnabled(Boolean.TRUE.equals(options.isExportOperationsDashboards()));
				serverOptions.setExportSandboxesEnabled(Boolean.TRUE.equals(options.isExportSandboxes()));
				serverOptions.setExportLibraryRepositoriesEnabled(Boolean.TRUE.equals(options.isExportLibraryRepositories()));
				serverOptions.setExportLibrariesEnabled(Boolean.TRUE.equals(options.isExportLibraries()));
				serverOptions.setExportSchedulesEnabled(Boolean.TRUE.equals(options.isExportSchedules()));
				serverOptions.setExportTempSpacesEnabled(Boolean.TRUE.equals(options.isExportTempSpaces()));
				serverOptions.setExportUserGroupsEnabled(Boolean.TRUE.equals(options.isExportUserGroups()));
				serverOptions.setExportUsersEnabled(Boolean.TRUE.equals(options.isExportUsers()));
			}
			serverConfiguration = getServerFacade().getServerConfiguration(sessionToken, serverOptions);
		} catch (Exception e) {
			throw new ExportServerConfigurationFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (serverConfiguration.getType() != ResponseType.error) {
			String filename;
			InputStream fileInputStream;
			try {
				// The file name and the content stream are both derived from the same
				// configuration bean. A failure there uses the exception's raw message, not the
				// jetel message helper.
				filename = ServerConfigurationUtils.getConfigFilename(serverConfiguration.getBean());
				fileInputStream = ServerConfigurationUtils.getServerConfigurationAsStream(serverConfiguration.getBean());
			} catch (Exception e) {
				throw new ExportServerConfigurationFault_Exception(e.getMessage(), null, e);
			}
			return new ResetByPeerCloseDataHandler(new InputStreamDataSource(filename, fileInputStream));
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, serverConfiguration.getMessages());
			throw new ExportServerConfigurationFault_Exception(processed.text, null, processed.message.getException());
		}
	}

	/**
	 * Imports a configuration attachment and returns a status with an XML report. The report is
	 * produced even for dry runs and failures.
	 */
	@Override
	public ImportServerConfigurationResult importServerConfiguration(String sessionToken, ImportServerConfigurationOptions webImportOptions, DataHandler content) throws ImportServerConfigurationFault_Exception {
		ConfigurationImportOptions importOptions = new ConfigurationImportOptions();
		importOptions.setDryRun(webImportOptions.isDryRun());
		importOptions.setNewOnly(webImportOptions.isImportNewOnly());
		importOptions.setImportAll(webImportOptions.isImportAll());
		importOptions.setImportEventListeners(webImportOptions.isImportEventListeners());
		importOptions.setImportJobConfigs(webImportOptions.isImportJobConfigs());
		importOptions.setImportDataServices(webImportOptions.isImportDataServices());
		importOptions.setImportSecretManagers(webImportOptions.isImportSecretManagers()); 
		importOptions.setImportOperationsDashboards(webImportOptions.isImportOperationsDashboards());
		importOptions.setImportSandboxes(webImportOptions.isImportSandboxes());
		importOptions.setImportLibraryRepositories(webImportOptions.isImportLibraryRepositories());
		importOptions.setImportLibraries(webImportOptions.isImportLibraries());
		importOptions.setImportSchedules(webImportOptions.isImportSchedules());
		importOptions.setImportTempSpaces(webImportOptions.isImportTempSpaces());
		importOptions.setImportUserGroups(webImportOptions.isImportUserGroups());
		importOptions.setImportUsers(webImportOptions.isImportUsers());
		// selectAll runs after the individual flags are copied, so importAll takes precedence over
		// any flag the client left false.
		if (webImportOptions.isImportAll()) {
			importOptions.selectAll();
		}
		importOptions.setOverrideConfiguration(webImportOptions.isOverride());
		try {
			CloverServerConfiguration configuration;
			InputStream inputStream = null;
			// The attachment stream is closed quietly whether or not reading succeeds, and before
			// the configuration is applied, so the apply step never holds the upload open.
			try {
				inputStream = content.getInputStream();
				ServletContext servletContext = (ServletContext) webServiceContext.getMessageContext().get(MessageContext.SERVLET_CONTEXT);
				// The servlet context from the web-service context is passed to the reader, so
				// setWebServiceContext must have run before this operation.
				configuration = ServerConfigurationReader.readConfiguration(inputStream, new ArrayList<>(), servletContext);
				
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
				
			Response<ConfigurationImportRecord> importResponse = getServerFacade().applyServerConfiguration(sessionToken, configuration, importOptions);
			
			ImportServerConfigurationResult result = new ImportServerConfigurationResult();
			Locale clientLocale = localeCache.get(sessionToken);
			// Without an import record a new empty one is used, so the Response's messages still
			// have a record to be attached to and marshalled.
			if (importResponse.getBean() == null) {
				// make import record from responses as no import record was created
				importResponse.setBean(new ConfigurationImportRecord());
			}
			importResponse.getBean().addImportMessages(importResponse, null);
			JAXBContext context = JAXBContextProvider.getInstance().getContext(ConfigurationImportRecord.class);
			Marshaller marshaller = context.createMarshaller();
			//prepare message resolver for localized messages - used when marshalling Message objects in record
			marshaller.setAdapter(new ConfigurationImportRecord.MessageAdapter(getMessageResolver(), clientLocale));
			// The record is marshalled into a DOM tree so its root element can be placed in the
			// result as XML, with messages localized for the session.
			DOMResult recordNode = new DOMResult();
			marshaller.marshal(importResponse.getBean(), recordNode);
			result.setReport(((Document) recordNode.getNode()).getDocumentElement());
			// SUCCESS needs both the Response and the record's own import result to be ok. Either
			// one failing reports FAILURE while still returning the report.
			if (importResponse.getType() == ResponseType.ok && importResponse.getBean().getImportResult() == ResponseType.ok) {
				result.setStatus(ImportServerConfigurationStatus.SUCCESS);
			} else {
				result.setStatus(ImportServerConfigurationStatus.FAILURE);
			}
			return result;
		} catch (Exception e) {
			throw new ImportServerConfigurationFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	/**
	 * Checks a sandbox's classpath and returns one entry per problem. The sandbox lookup and the
	 * facade call run without a try, so their exceptions aren't wrapped in the fault.
	 */
	@Override
	public List<ClasspathError> validateClasspath(String sessionToken, String sandboxCode) throws ValidateClasspathFault_Exception {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, sandboxCode);
		
		Response<List<com.tordarel.commons.ClasspathError>> response = getServerFacade().validateClasspath(sessionToken, sandbox);
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new ValidateClasspathFault_Exception(processed.text, null, processed.message.getException());
		}
		
		List<ClasspathError> result = new ArrayList<>();
		for (com.tordarel.commons.ClasspathError sourceClasspathError : response.getBean()) {
			ClasspathError targetClasspathError = new ClasspathError();
			
			// Severity is matched by enum constant name, so both severity enums must use the same
			// names.
			targetClasspathError.setSeverity(ClasspathErrorSeverity.fromValue(sourceClasspathError.getSeverity().name()));
			targetClasspathError.setClasspathElement(sourceClasspathError.getClasspathEntry());
			targetClasspathError.setErrorMessage(sourceClasspathError.getErrorMessage());
			
			result.add(targetClasspathError);
		}
		
		return result;
	}
	
	/**
	 * Compares the client's file list with the server's index under an ignore filter and returns
	 * one difference per changed item. Every Throwable is passed to
	 * ExceptionUtils.handleThreadDeath before being wrapped, so errors as well as exceptions end
	 * up in the fault. fileFilter must not be null.
	 */
	@Override
	public List<FileDifference> synchronizeStorageIndex(String sessionToken, String sandboxCode, FileFilter fileFilter, List<FileInfo> fileInfoList) throws SynchronizeStorageIndexFault_Exception {
		try {
			Storage storage = getServerFacade().getStorage(sessionToken, sandboxCode);
			List<SandboxItem> sandboxFiles = new ArrayList<>(fileInfoList.size());
			for(FileInfo fileInfo : fileInfoList) {
				sandboxFiles.add(toSandboxItem(storage, fileInfo));
			}

			com.tordarel.server.facade.api.misc.FileFilter internalFileFilter = new com.tordarel.server.facade.api.misc.FileFilter();
			internalFileFilter.setIgnoredFiles(new IgnoredFiles(fileFilter.getIgnoredFiles()));
			Response<List<SandboxItemDifference>> response = getServerFacade().synchronizeStorageIndex(sessionToken, sandboxCode, internalFileFilter, sandboxFiles);
			// The Response type isn't checked; the bean is used directly. A missing bean fails at
			// size() and reaches the catch.
			List<SandboxItemDifference> sandboxItemDifferences = response.getBean();
			
			List<FileDifference> fileDifferences = new ArrayList<>(sandboxItemDifferences.size());
			for (SandboxItemDifference sandboxItemDifference : sandboxItemDifferences) {
				FileDifference fileDifference = new FileDifference();
				// A difference may hold only a client file, only a server file, or both. Absent
				// sides stay unset in the FileDifference.
				if (sandboxItemDifference.getClientFile() != null) {
					fileDifference.setClientFile(toFileInfo(sandboxItemDifference.getClientFile()));
				}
				if (sandboxItemDifference.getServerFile() != null) {
					fileDifference.setServerFile(toFileInfo(sandboxItemDifference.getServerFile()));
				}
				fileDifferences.add(fileDifference);
			}
			return fileDifferences;
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
			throw new SynchronizeStorageIndexFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	/**
	 * Older entry point that starts metadata propagation without a job type.
	 */
	@Override
	public long startPropagateMetadataOperation(String sessionToken, String framesetSandbox, String framesetGraph, String dsvSandbox)
			throws StartPropagateMetadataOperationFault_Exception {
		return startPropagateDataConnectorMetadataOperation(sessionToken, framesetSandbox, framesetGraph, dsvSandbox, null);
	}
	
	@Override
	public long startPropagateDataConnectorMetadataOperation(String sessionToken, String framesetSandbox, String framesetGraph, String dsvSandbox, JobType jobType)
			throws StartPropagateMetadataOperationFault_Exception {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, framesetSandbox);
		Response<Long> response;
		try {
			// A null job type stays null. Otherwise the generated enum's value string is parsed by
			// the engine's JobType.fromString.
			org.jetel.graph.JobType internalJobType = jobType == null ? null : org.jetel.graph.JobType.fromString(jobType.value());
			response = getServerFacade().startPropagateMetadataOperation(sessionToken, sandbox, framesetGraph, dsvSandbox, internalJobType);
		} catch (Exception e) {
			throw new StartPropagateMetadataOperationFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		} 
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new StartPropagateMetadataOperationFault_Exception(processed.text, null, processed.message.getException());
		}
		return response.getBean();
	}
	
	/**
	 * Polls metadata propagation and returns the whole result object serialized to bytes.
	 * graphPath is used only as the attachment's name.
	 */
	@Override
	public DataHandler getPropagateMetadataOperationResult(String sessionToken, String graphPath, long operationId, Long timeout) throws GetPropagateMetadataOperationResultFault_Exception {
		Response<AsyncOperationResult<MetadataPropagationResult>> response;
		try {
			response = getServerFacade().getPropagateMetadataOperationResult(sessionToken, operationId, timeout);
		} catch (Exception e) {
			throw new GetPropagateMetadataOperationResultFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new GetPropagateMetadataOperationResultFault_Exception(processed.text, null, processed.message.getException());
		}
		AsyncOperationResult bean = response.getBean();
		try {
			// Closing a ByteArrayInputStream has no effect, so the handler can still read the
			// bytes after try-with-resources closes the stream on return.
			try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(SerializationUtils.toByteArray(bean))) {
				return new ResetByPeerCloseDataHandler(new InputStreamDataSource(graphPath, byteArrayInputStream));
			}
		} catch (IOException | RuntimeException e) {
			throw new GetPropagateMetadataOperationResultFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	@Override
	public void abortPropagateMetadataOperation(String sessionToken, long operationId) throws AbortPropagateMetadataOperationFault_Exception {
		Response<Object> response;
		try {
			response = getServerFacade().abortPropagateMetadataOperation(sessionToken, operationId);
		} catch (Exception e) {
			throw new AbortPropagateMetadataOperationFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		} 
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = toProcessingResult(sessionToken, response);
			throw new AbortPropagateMetadataOperationFault_Exception(processed.text, null, processed.message.getException());
		}
	}

	/**
	 * Computes metadata propagation synchronously and returns the result serialized with Java
	 * serialization under the graph's name.
	 */
	@Override
	public DataHandler propagateMetadata(String sessionToken, String framesetSandbox, String framesetGraph, String dsvSandbox)
			throws PropagateMetadataFault_Exception {
		Sandbox sandbox = getServerFacade().getSandbox(sessionToken, framesetSandbox);
		
		Response<MetadataPropagationResult> response;
		try {
			response = getServerFacade().getMetadataPropagationResult(sessionToken, sandbox, framesetGraph, dsvSandbox);
		} catch (Exception e) {
			throw new PropagateMetadataFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
		if (response.getType() == ResponseType.error) {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new PropagateMetadataFault_Exception(processed.text, null, processed.message.getException());
		}
		MetadataPropagationResult bean = response.getBean();
		try {
			try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
				try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
					objectOutputStream.writeObject(bean);
					// As in getPropagateMetadataOperationResult, closing these byte-array streams
					// has no effect, so the returned handler can still read the bytes.
					try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
						return new ResetByPeerCloseDataHandler(new InputStreamDataSource(framesetGraph, byteArrayInputStream));
					}
				}
			}
		} catch (IOException e) {
			throw new PropagateMetadataFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Reads the JNDI tree of a connection, passing false as the facade's last argument. A null
	 * bean gives null. The fault for an error-type Response is caught by the outer catch and
	 * wrapped again.
	 */
	@Override
	public JndiTreeNode fetchJndiTree(String sessionToken, String connectionSandboxCode, String connectionSandboxPath, String connectionId)
			throws FetchJndiTreeFault_Exception {
		try {
			Response<JndiNode> response = getServerFacade().fetchJndiTree(sessionToken, connectionSandboxCode, connectionSandboxPath, connectionId, false);
			if (response.getType() == ResponseType.ok) {
				return response.getBean() != null ? toJndiTreeNode(response.getBean()) : null;
			} else {
				MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
				throw new FetchJndiTreeFault_Exception(processed.text, null, processed.message.getException());
			}
		} catch (Exception e) {
			throw new FetchJndiTreeFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Called by the hosting container before requests arrive. login and importServerConfiguration
	 * read the servlet request and context from this context.
	 */
	@Override
	public void setWebServiceContext(WebServiceContext context) {
		this.webServiceContext = context;
	}
	
	/**
	 * The facade is injected under the resource name serverFacade. Until this runs,
	 * getServerFacade returns null.
	 */
	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	/**
	 * The thread pool is injected under the resource name threadPool. Until this runs,
	 * disposeDataView cannot hand off its work.
	 */
	@Resource(name = "threadPool")
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}
	
	/**
	 * Converts a JNDI node and, recursively, all its children. A null node type leaves type unset,
	 * and names must match between the two enums.
	 */
	private JndiTreeNode toJndiTreeNode(JndiNode sourceNode) {
		JndiTreeNode targetNode = new JndiTreeNode();
		targetNode.setName(sourceNode.getName());
		targetNode.setClassName(sourceNode.getClassName());
		if (sourceNode.getType() != null) {
			targetNode.setType(JndiNodeType.fromValue(sourceNode.getType().name()));
		}
		if (sourceNode.hasChildren()) {
			for (JndiNode sourceChild : sourceNode.getChildren()) {
				targetNode.getChildren().add(toJndiTreeNode(sourceChild));
			}
		}
		return targetNode;
	}

	/**
	 * Returns the facade's default properties. A null bean gives an empty WSProperties, because
	 * toWSProperties accepts null.
	 */
	@Override
	public WSProperties getDefaults(String sessionToken) {
		Response<Properties> settings = getServerFacade().getDefaults(sessionToken);
		return toWSProperties(settings.getBean());
	}

	/**
	 * Publishes a REST job as a new enabled data service job owned by the session's user, and
	 * returns its id. A PublishRestJobFault_Exception is rethrown unchanged, while any other
	 * exception is wrapped.
	 */
	@Override
	public long publishRestJob(String sessionToken, String sandboxCode, String restJobUrl) throws PublishRestJobFault_Exception {
		try {
			ServerFacade serverFacade = getServerFacade();
			User user = serverFacade.getUser(sessionToken);
			Sandbox sandbox = serverFacade.getSandbox(sessionToken, sandboxCode);
		
			DataServiceJob job = new DataServiceJob();
			job.setOwner(user);
			job.setSandbox(sandbox);
			job.setJobFile(restJobUrl);
			job.setEnabled(true);
			
			Response<DataServiceJob> response = serverFacade.createDataServiceJob(sessionToken, job);
			if (response.getType() == ResponseType.ok) {
				return response.getBean().getId();
			} else {
				MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
				throw new PublishRestJobFault_Exception(processed.text, null, processed.message.getException());
			}
		} catch (PublishRestJobFault_Exception e) {
			throw e;
		} catch (Exception e) {
			throw new PublishRestJobFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}

	/**
	 * Unpublishes by job file and sandbox. No match and more than one match are both refused with
	 * fixed English messages, so a delete happens only for exactly one job.
	 */
	@Override
	public void unpublishRestJob(String sessionToken, String sandboxCode, String restJobUrl) throws PublishRestJobFault_Exception {
		try {
			ServerFacade serverFacade = getServerFacade();
			Sandbox sandbox = serverFacade.getSandbox(sessionToken, sandboxCode);
			
			DataServiceJobFilter filter = new DataServiceJobFilter();
			filter.setJobFile(restJobUrl);
			filter.setSandbox(sandbox);
			
			Response<List<RestJobConfiguration>> response = serverFacade.findDataServiceJobs(sessionToken, filter, null, 0, -1);
			// The Response type isn't checked before getBean, so a failed lookup without a bean
			// ends in the generic catch.
			if (response.getBean().isEmpty()) {
				throw new PublishRestJobFault_Exception("No such REST job", null);
			} else if (response.getBean().size() > 1) {
				throw new PublishRestJobFault_Exception("The REST job is published multiple times", null);
			}
			
			DataServiceJob job = response.getBean().get(0).getJob();
			
			Response<?> response2 = serverFacade.deleteDataServiceJob(sessionToken, job);
			if (response2.getType() == ResponseType.ok) {
				return;
			} else {
				MessageProcessingResult processed = processMessages(sessionToken, response2.getMessages());
				throw new PublishRestJobFault_Exception(processed.text, null, processed.message.getException());
			}
		} catch (PublishRestJobFault_Exception e) {
			throw e;
		} catch (Exception e) {
			throw new PublishRestJobFault_Exception(org.jetel.util.ExceptionUtils.getMessage(e), null, e);
		}
	}
	
	/**
	 * The web UI variant; it passes webUI true to getAllPublishedRestJobs.
	 */
	@Override
	public List<RestJobInfo> getPublishedRestJobs(String sessionToken) throws CloverServerException {
		return getAllPublishedRestJobs(sessionToken, true);
	}

	/**
	 * Lists published REST jobs. When webUI is true the filter asks for jobs whose SSL
	 * configuration id is null. For each job with an SSL configuration id, an extra facade lookup
	 * fetches that configuration's name.
	 */
	@Override
	public List<RestJobInfo> getAllPublishedRestJobs(String sessionToken, boolean webUI) throws CloverServerException {
		ServerFacade serverFacade = getServerFacade();
		
		DataServiceJobFilter filter = new DataServiceJobFilter();
		filter.setPublished(true);
		filter.setSslConfigurationIdNull(webUI);
		Response<List<RestJobConfiguration>> response = serverFacade.findDataServiceJobs(sessionToken, filter, null, 0, -1);
		
		List<RestJobInfo> restJobs = new ArrayList<>();
		if (response.getType() == ResponseType.ok) {
			for (RestJobConfiguration restJobConf : response.getBean()) {
				RestJobInfo restJobInfo = new RestJobInfo();
				DataServiceJob restJob = restJobConf.getJob();
				if (restJob.getSslConfigId() != null) {
					SslConfiguration sslConfig = serverFacade.findSslConfiguration(sessionToken, restJob.getSslConfigId());
					if (sslConfig != null) {
						restJobInfo.setSslConfigurationName(sslConfig.getName());
					}
				}
				restJobInfo.setId(restJob.getId());
				restJobInfo.setSandboxCode(restJob.getSandbox().getCode());
				restJobInfo.setJobFile(restJob.getJobFile());
				restJobInfo.setEnabled(restJob.isEnabled());
			
				EndpointSettings settings = restJobConf.getSettings();
				// Jobs without endpoint settings are still listed, but without URL path, methods
				// or category.
				if (settings != null) {
					restJobInfo.setUrlPath(settings.getUrlPath());
					for (RequestMethod request : settings.getRequestMethods()) {
						restJobInfo.getMethods().add(request.getName());
					}
					restJobInfo.setCategory(settings.getCategory());
				}
				
				restJobs.add(restJobInfo);
			}
		} else {
			MessageProcessingResult processed = processMessages(sessionToken, response.getMessages());
			throw new CloverServerException(processed.text, processed.message.getException());
		}
		
		return restJobs;
	}

	/**
	 * Builds a configuration from the client's description and reports whether the facade's
	 * publish check did not fail. Failure details are dropped, so the client gets only the
	 * boolean.
	 */
	@Override
	public boolean isRestJobPublishable(String sessionToken, RestJobInfo restJobInfo) {
		RestJobConfiguration2 restJob = new RestJobConfiguration2(restJobInfo.getId(), restJobInfo.getName(), restJobInfo.getSandboxCode(), restJobInfo.getJobFile(),
				restJobInfo.getUrlPath(), restJobInfo.getMethods(), restJobInfo.isEnabled());

		com.tordarel.server.dataservice.DataServicePublishInfo response = getServerFacade().checkRestJobPublishable(sessionToken, restJob);
		return !response.isFailed();
	}

	/**
	 * Returns the URL parts of the first published job matching the file, and of the sandbox when
	 * a sandbox code is given. Without a match it returns null.
	 */
	@Override
	public RestJobUrlInfo getRestJobUrlInfo(String sessionToken, String sandboxCode, String restJobUrl) {
		DataServiceJobFilter filter = new DataServiceJobFilter();
		if (sandboxCode != null) {
			filter.setSandbox(getServerFacade().getSandbox(sessionToken, sandboxCode));
		}
		filter.setJobFile(restJobUrl);
		
		Response<List<RestJobConfiguration>> response = getServerFacade().findDataServiceJobs(sessionToken, filter, null, 0, -1);
		if (response.isOk() && !response.getBean().isEmpty()) {
			RestJobConfiguration result = response.getBean().get(0);
			RestJobPathInfo pathInfo = getServerFacade().getRestJobUrlInfo(sessionToken, result.getJob().getSslConfigId());
			
			RestJobUrlInfo ret = new RestJobUrlInfo();
			
			String basePath = result.getSettings().getBasePath();
			// A null base path adds nothing. Otherwise it is added after a slash. For example, a
			// servlet path /ds with base path api gives /ds/api, and the doc path gets the same
			// suffix.
			String basePathString = (basePath == null ? "" : "/" + basePath);
			ret.setContextPath(pathInfo.getServletPath() + basePathString);
			ret.setDocContextPath(pathInfo.getDocServletPath() + basePathString);
			ret.setPort(pathInfo.getPort());
			ret.setScheme(pathInfo.getScheme());
			
			return ret;
		} else {
			return null;
		}
	}
		
	/**
	 * Ignores the session token and returns the name of the platform type detected by
	 * PlatformUtils.
	 */
	@Override
	public String getServerPlatform(String sessionToken) {
		return PlatformUtils.getPlatformType().name();
	}

	/**
	 * Returns the execution log encoding from the facade, with no session argument.
	 */
	@Override
	@Logged(LogLevel.TRACE)
	public String getExecutionLogEncoding() {
		return getServerFacade().getExecutionLogEncoding();
	}

	/**
	 * Passes the facade's generated credentials object straight to the client, with no conversion.
	 */
	@Override
	public AWSCredentials getAWSCredentials(String sessionToken) {
		return getServerFacade().getAWSCredentials(sessionToken);
	}
	
	/**
	 * Returns a named secret from a group. A missing expiry becomes 0 epoch milliseconds. When the
	 * lookup isn't ok or has no bean, the first message, or a fixed text when there are no
	 * messages, is logged and null is returned instead of a fault.
	 */
	@Override
	public Secret getSecret(String sessionToken, String secretName, String secretGroup) {
		Response<org.jetel.graph.runtime.secrets.Secret> secret = getServerFacade().getSecret(sessionToken, secretName, secretGroup);
		if (secret.isOk() && secret.getBean() != null) {
			org.jetel.graph.runtime.secrets.Secret source = secret.getBean();
			Secret secretVO = new Secret();
			secretVO.setName(source.getName());
			secretVO.setValue(source.getValue());
			secretVO.setExpiresOn(source.getExpiresOn().map(Instant::toEpochMilli).orElse(0L));
			secretVO.setEnabled(source.isEnabled());

			return secretVO;
		} else {
			List<Message> messages = secret.getMessages();
			logger.error(messages != null ? messages.get(0) : "Cannot find secret.");
			return null;
		}
	}
	
	/**
	 * Asks the facade to refresh AWS credentials; nothing is returned to the client.
	 */
	@Override
	public void refreshAWSCredentials(String sessionToken) {
		getServerFacade().refreshAWSCredentials(sessionToken);
	}
	
	/**
	 * Returns only the system properties named in the security.available_system_properties
	 * configuration value, and only for a valid session. That value must be present, because it is
	 * split on commas without a null check.
	 */
	@Override
	public WSProperties getSystemProperties(String sessionToken) {
		ServerFacade serverFacade = getServerFacade();
		User loggedUser = serverFacade.getUser(sessionToken);
		if (loggedUser == null) {
			throw new IllegalArgumentException("No user for session");
		}
		
		WSProperties systemProperties = new WSProperties();
		
		String availableProperties = serverFacade.getConfigProperties().get("security.available_system_properties");
		String[] names = availableProperties.split(",");
		for(String name : names) {
			// Names are trimmed, so a list such as "java.version, os.name" yields the keys
			// java.version and os.name. A name whose property is null is skipped.
			String trim = name.trim();
			String systemProperty = MiscUtils.getSystemPropertySafe(trim);
			if(systemProperty != null) {
				WSProperty wsProperty = new WSProperty();
				wsProperty.setKey(trim);
				wsProperty.setValue(systemProperty);
				systemProperties.getProperties().add(wsProperty);
			}
		}
		
		return systemProperties;
	}
	
	/**
	 * Lists libraries without suspended ones. A failed lookup becomes an unchecked server
	 * exception carrying the processed message text.
	 */
	@Override
	public List<LibraryInfo> getLibraries(String sessionToken) {
		Response<List<Library>> libraries = getServerFacade().getLibraries(sessionToken);
		if (!libraries.isOk()) {
			MessageProcessingResult result = processMessages(sessionToken, libraries.getMessages());
			throw new CloverServerException(result.text, result.message.getException());
		}
		return libraries.getBean().stream()
				.filter(library -> !library.isSuspended())
				.map(this::toLibraryInfo)
				.collect(Collectors.toList());
	}

	/*
	 * Helper methods
	 */
	
	private void applyDebugOptions(GraphExecutionCommand exeCmd, ExecuteGraph.DebugOptions debugOptions) {
		// CTL debugging is switched on whenever debug options are present, even when breaking is
		// disabled. Breakpoints are converted in order and applied as one list.
		exeCmd.setCtlDebugEnabled(true);
		
		List<org.jetel.ctl.debug.Breakpoint> breakpoints = new ArrayList<>();
		for (Breakpoint webServiceBreakpoint : debugOptions.getBreakpoint()) {
			breakpoints.add(toCtlBreakpoint(webServiceBreakpoint));
		}
		exeCmd.setCtlBreakpoints(breakpoints);
		
		exeCmd.setCtlBreakpointsEnabled(debugOptions.isBreakingEnabled());
	}

	private void applyHttpMockup(GraphExecutionCommand exeCmd, ExecuteGraph.HttpRequestMockup httpRequestMockup) throws Exception {
		// request
		HttpResponseBuffer httpResponse = new HttpResponseBuffer();
		// Query parameters and headers become ordered multi-value maps, so repeated names keep all
		// their values.
		HttpRequestParams httpRequest = new HttpRequestParams(
				toParameterMap(httpRequestMockup.getParameters()), 
				toParameterMap(httpRequestMockup.getHeaders()));
		// A blank method rejects the run before anything else is set on the command.
		if (UnicodeBlanks.isBlank(httpRequestMockup.getMethod())) {
			throw new CloverServerException("Cannot test Data Service REST Job:\nNo HTTP Method selected");
		}
		httpRequest.setMethod(httpRequestMockup.getMethod());
		httpRequest.setBody(httpRequestMockup.getBody());
		httpRequest.setRequestUri(httpRequestMockup.getUri());
		// The remote address is taken from ClientTracker for the current call, not from the
		// mock-up.
		httpRequest.setRemoteAddress(ClientTracker.getIpAddress());
		
		// The run is pinned to the node serving this request and typed as a REST job, with an HTTP
		// context built from the mock request, an empty response buffer and the temp directory.
		exeCmd.setNodeIdRequired(getServerFacade().getNodeId());
		exeCmd.setJobType(org.jetel.graph.JobType.RESTJOB);
		exeCmd.setHttpContext(new ServletHttpContext(httpRequest, httpResponse, new File(Utils.getTempDirectory())));
	}

	/**
	 * Iterates stringPropertyNames, which also includes defaults and skips non-string entries. The
	 * order is that of the returned set.
	 */
	private WSProperties toWSProperties(Properties properties) {
		WSProperties wsProperties = new WSProperties();
		if (properties != null) {
			for (String key : properties.stringPropertyNames()) {
				WSProperty wsProperty = new WSProperty();
				wsProperty.setKey(key);
				wsProperty.setValue(properties.getProperty(key));
				wsProperties.getProperties().add(wsProperty);
			}
		}
		return wsProperties;
	}

	/**
	 * Null input gives empty Properties. put is used, so a null key or value throws
	 * NullPointerException, as with Hashtable.
	 */
	private Properties toJavaProperties(WSProperties wsProperties) {
		Properties properties = new Properties();
		if (wsProperties != null) {
			for (WSProperty wsProperty : wsProperties.getProperties()) {
				properties.put(wsProperty.getKey(), wsProperty.getValue());
			}
		}
		return properties;
	}
	
	/**
	 * Groups values by key in first-seen order. For example, (a,1), (b,2), (a,3) gives a=[1,3] and
	 * b=[2]. A null argument gives Collections.emptyMap, which can't be modified.
	 */
	private Map<String, List<String>> toParameterMap(WSProperties wsProperties) {
		if (wsProperties == null) {
			return Collections.emptyMap();
		}
		LinkedHashMap<String, List<String>> ret = new LinkedHashMap<>();
		for (WSProperty prop : wsProperties.getProperties()) {
			List<String> valueList = ret.get(prop.getKey());
			if (valueList == null) {
				valueList = new LinkedList<>();
				ret.put(prop.getKey(), valueList);
			}
			valueList.add(prop.getValue());
		}
		return ret;
	}

	/**
	 * Copies path, line number, enabled flag, hit count, condition expression and value-change
	 * flag one to one.
	 */
	private org.jetel.ctl.debug.Breakpoint toCtlBreakpoint(Breakpoint apiBreakpoint) {
		org.jetel.ctl.debug.Breakpoint ctlBreakpoint = new org.jetel.ctl.debug.Breakpoint(apiBreakpoint.getPath(), apiBreakpoint.getLineNumber());
		ctlBreakpoint.setEnabled(apiBreakpoint.isEnabled());
		ctlBreakpoint.setHitCount(apiBreakpoint.getHitCount());
		ctlBreakpoint.setExpression(apiBreakpoint.getExpression());
		ctlBreakpoint.setValueChange(apiBreakpoint.isValueChange());
		return ctlBreakpoint;
	}

	/**
	 * Walks the engine's status with its iterator and converts each problem, keeping the iteration
	 * order.
	 */
	private List<ConfigurationProblem> toConfigurationProblems(ConfigurationStatus configurationStatus) {
		List<ConfigurationProblem> configurationProblems = new ArrayList<>();
		for (Iterator<org.jetel.exception.ConfigurationProblem> iterator = configurationStatus.iterator(); iterator.hasNext();) {
			org.jetel.exception.ConfigurationProblem configProblem = iterator.next();
			configurationProblems.add(toConfigurationProblem(configProblem));
		}
		return configurationProblems;
	}
	
	private ConfigurationProblem toConfigurationProblem(org.jetel.exception.ConfigurationProblem configProblem) {
		ConfigurationProblem fault = new ConfigurationProblem();
		fault.setAttributeName(configProblem.getAttributeName());
		fault.setElementID(configProblem.getGraphElementID());
		// The problem's message and its cause exception are merged into one text by the jetel
		// message helper.
		String message = org.jetel.util.ExceptionUtils.getMessage(configProblem.getMessage(), configProblem.getCauseException());
		fault.setMessage(message);
		// Priority and severity are sent as enum constant names.
		fault.setPriority(configProblem.getPriority().name());
		fault.setSeverity(configProblem.getSeverity().name());
		return fault;
	}

	/**
	 * Copies descriptor and library fields and, of the library's contents, only its subgraphs with
	 * their path, description and three icon sizes.
	 */
	private LibraryInfo toLibraryInfo(Library library) {
		LibraryInfo libraryInfo = new LibraryInfo();
		Descriptor libraryDescriptor = library.getDescriptor();
		libraryInfo.setAuthor(libraryDescriptor.getAuthor());
		libraryInfo.setDescription(libraryDescriptor.getDescription());
		libraryInfo.setName(libraryDescriptor.getName());
		libraryInfo.setVersion(libraryDescriptor.getVersion());
		libraryInfo.setSandboxCode(library.getSandboxCode());
		libraryInfo.setLibraryId(library.getLibraryId());
		libraryInfo.setLongLabel(library.getLongLabel());
		libraryInfo.setCustomDescription(library.getCustomDescription());
		
		library.getSubgraphs().forEach(subgraph -> {
			com.tordarel.server.api.webservice.generated.SubgraphInfo webSubgraph = new com.tordarel.server.api.webservice.generated.SubgraphInfo();
			webSubgraph.setPath(subgraph.getPath());
			webSubgraph.setDescription(subgraph.getDescription());
			webSubgraph.setIcon(subgraph.getIcon());
			webSubgraph.setMediumIcon(subgraph.getMediumIcon());
			webSubgraph.setLargeIcon(subgraph.getLargeIcon());
			libraryInfo.getSubgraphs().add(webSubgraph);
		});
		
		return libraryInfo;
	}
	
	/**
	 * Single accessor for the injected facade. It returns null until setServerFacade has run.
	 */
	private ServerFacade getServerFacade() {
		return serverFacade;
	}
	
}
