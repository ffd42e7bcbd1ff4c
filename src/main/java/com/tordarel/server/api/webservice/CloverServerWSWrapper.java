/*
 * Exposes the CloverServerWS operations as a JAX-WS endpoint whose WSDL is read from /WEB-INF/wsdl
 * and whose messages pass through the handler chain declared in handlers.xml. The container
 * injects a WebServiceContext, and on the first operation call getDelegate uses it to reach the
 * servlet context, the Spring root web application context and the implementation bean, then
 * caches that bean. Each operation method calls getDelegate and passes its arguments through in
 * the same order, returning the delegate's result and letting its declared faults and runtime
 * exceptions propagate unchanged. The only state is the injected context and the cached delegate.
 * The delegate can only be resolved while a request is being served, because the servlet context
 * is read from the current message context.
 */
package com.tordarel.server.api.webservice;

import com.tordarel.server.api.webservice.generated.AWSCredentials;
import com.tordarel.server.api.webservice.generated.AbortCheckConfigOperationFaultMsg;
import com.tordarel.server.api.webservice.generated.AbortPropagateMetadataOperationFault_Exception;
import com.tordarel.server.api.webservice.generated.AbortValidateConnectionOperationFaultMsg;
import com.tordarel.server.api.webservice.generated.CheckConfigOperationResult;
import com.tordarel.server.api.webservice.generated.ClasspathError;
import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.ClusterNodeInfo;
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
import com.tordarel.server.api.webservice.generated.EchoFault_Exception;
import com.tordarel.server.api.webservice.generated.EdgeDebugInfo;
import com.tordarel.server.api.webservice.generated.ExecuteGraph;
import com.tordarel.server.api.webservice.generated.ExecuteGraphFaultMsg;
import com.tordarel.server.api.webservice.generated.ExecutionHierarchy;
import com.tordarel.server.api.webservice.generated.ExecutionStatus;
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
import com.tordarel.server.api.webservice.generated.GraphTrackingHierarchy;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationFault_Exception;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationOptions;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationResult;
import com.tordarel.server.api.webservice.generated.IsOAuth2ConnectionAuthorizedFaultMsg;
import com.tordarel.server.api.webservice.generated.IsOAuth2ConnectionAuthorizedResult;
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
import com.tordarel.server.api.webservice.generated.WSProperties;

import java.util.List;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A delegating implementation of the {@link CloverServerWS}.
 * Every call is forwarded to the "cloverServerWs" bean, which is looked up
 * lazily in the web application context. If that delegate is
 * {@link WebServiceContextAware}, it receives the current web service context.
 */
@WebService(endpointInterface = "com.tordarel.server.api.webservice.generated.CloverServerWS", 
		wsdlLocation = "/WEB-INF/wsdl/CloverServerWS.wsdl")
@HandlerChain(file = "handlers.xml")
public class CloverServerWSWrapper implements CloverServerWS {
	
	/**
	 * Injected by the JAX-WS runtime; its message context reflects whichever request is running
	 * when getDelegate reads it.
	 */
	@Resource
	private WebServiceContext webServiceContext;
	
	/**
	 * Null until the first operation arrives; once getDelegate fills it, every later call reuses
	 * the same bean instance and skips the Spring lookup.
	 */
	private CloverServerWS delegate;

	/**
	 * Resolves the implementation on demand rather than at construction, since the servlet context
	 * is only reachable through a live message context, and afterwards just returns the cached
	 * instance.
	 */
	private CloverServerWS getDelegate() {
		// The null check is the only guard, so once a bean is stored this branch never runs again
		// and the web service context is handed to the bean a single time.
		if (delegate == null) {
			// MessageContext.SERVLET_CONTEXT is the standard JAX-WS key for the servlet context of
			// servlet-hosted endpoints; getMessageContext throws IllegalStateException when called
			// outside a request.
			ServletContext servletContext = (ServletContext) webServiceContext.getMessageContext().get(MessageContext.SERVLET_CONTEXT);
	        // The Required variant throws IllegalStateException if no root context is registered
	        // in the servlet context, so a missing Spring setup fails the first call rather than
	        // yielding null.
	        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
	        // A missing bean raises a Spring BeansException, and a bean that does not implement
	        // CloverServerWS fails the cast; in both cases the field stays null, so the next call
	        // tries the lookup again.
	        delegate = (CloverServerWS) context.getBean("cloverServerWs");
	        // The injected context object itself is passed on, so the delegate can consult the
	        // current request's context on later calls even though this step runs only once.
	        if (delegate instanceof WebServiceContextAware) {
	        	((WebServiceContextAware) delegate).setWebServiceContext(webServiceContext);
	        }
		}
		return delegate;
	}
	
	@Override
	public Session login(String name, String password, String applicationName) {
		// Takes no session token; if it is the first request served, this is the call that
		// triggers the Spring lookup. Credentials pass through untouched.
		return getDelegate().login(name, password, applicationName);
	}

	@Override
	public List<SandboxInfo> getSandboxes(String sessionToken) {
		// The session token is forwarded as is; this class performs no token validation, so any
		// such check happens in the delegate.
		return getDelegate().getSandboxes(sessionToken);
	}
	
	@Override
	public List<SandboxInfo> getSandboxesAndLibraries(String sessionToken) {
		return getDelegate().getSandboxesAndLibraries(sessionToken);
	}

	@Override
	public SandboxInfo getSandbox(String sessionToken, String sandboxName) {
		return getDelegate().getSandbox(sessionToken, sandboxName);
	}

	@Override
	public UserInfo getUser(String sessionToken, String userId) {
		return getDelegate().getUser(sessionToken, userId);
	}

	@Override
	public DataHandler downloadFileContent(String sessionToken, String sandboxCode, String path)
	        throws DownloadFileContentFaultMsg {
		// The DataHandler is returned without being opened or read, so how the content is streamed
		// is left to the delegate's handler and the SOAP attachment layer.
		return getDelegate().downloadFileContent(sessionToken, sandboxCode, path);
	}

	@Override
	public void logout(String sessionToken) throws LogoutFaultMsg {
		// Void operation: success is signalled only by returning normally, and a LogoutFaultMsg
		// from the delegate reaches the client unchanged.
		getDelegate().logout(sessionToken);
	}

	@Override
	public List<FileInfo> listFiles(String sessionToken, String sandboxCode, String path) throws ListFilesFaultMsg {
		// The returned list is the delegate's own instance; nothing is filtered or copied here.
		return getDelegate().listFiles(sessionToken, sandboxCode, path);
	}

	@Override
	public String uploadFileContent(String sessionToken, String sandboxCode, final String path, Boolean isProcessing, Long fileSize, DataHandler newDS) throws UploadFileContentFaultMsg {
		// isProcessing and fileSize are boxed, and passing them straight through keeps null
		// possible; any unboxing happens only in the delegate. The final modifier on path does not
		// change the forwarded value.
		return getDelegate().uploadFileContent(sessionToken, sandboxCode, path, isProcessing, fileSize, newDS);
	}

	@Override
	public FileInfo copySandboxFile(String sessionToken, String sandboxCode, String srcPath, String trgSandboxCode, String trgPath) throws CopySandboxFileFaultMsg {
		// Source and target sandbox codes and paths keep their positional order; since all four
		// are Strings, swapping two of them here would still compile but reverse the copy.
		return getDelegate().copySandboxFile(sessionToken, sandboxCode, srcPath, trgSandboxCode, trgPath);
	}

	@Override
	public String copyFile(String sessionToken, String sandboxCode, String srcPath, String trgSandboxCode, String trgPath) throws CopyFileFaultMsg {
		// Takes the same five String arguments as copySandboxFile but returns a String instead of
		// a FileInfo and declares its own fault type.
		return getDelegate().copyFile(sessionToken, sandboxCode, srcPath, trgSandboxCode, trgPath);
	}

	@Override
	public FileInfo createSandboxFile(String sessionToken, String sandboxCode, String filePath) throws CreateSandboxFileFaultMsg {
		return getDelegate().createSandboxFile(sessionToken, sandboxCode, filePath);
	}
	
	@Override
	public boolean createFile(String sessionToken, String sandboxCode, String path) throws CreateFileFaultMsg {
		// The boolean comes straight from the delegate, so a false result reaches the client as
		// false rather than being turned into a fault; createFolder behaves the same way.
		return getDelegate().createFile(sessionToken, sandboxCode, path);
	}

	@Override
	public boolean createFolder(String sessionToken, String sandboxCode, String path) throws CreateFolderFaultMsg {
		return getDelegate().createFolder(sessionToken, sandboxCode, path);
	}

	@Override
	public String deleteFile(String sessionToken, String sandboxCode, String filePath, Long fileSize) throws DeleteFileFaultMsg {
		// fileSize is a boxed Long and may be null; it is not inspected here.
		return getDelegate().deleteFile(sessionToken, sandboxCode, filePath, fileSize);
	}

	@Override
	public List<FileInfo> moveSandboxFile(String sessionToken, String srcSandboxCode, String srcPath, String trgSandboxCode, String trgPath) throws MoveSandboxFileFaultMsg {
		// Parameters here are named srcSandboxCode and trgSandboxCode, and source-before-target
		// must match the interface signature exactly.
		return getDelegate().moveSandboxFile(sessionToken, srcSandboxCode, srcPath, trgSandboxCode, trgPath);
	}

	@Override
	public String moveFile(String sessionToken, String srcSandboxCode, String srcPath, String trgSandboxCode, String trgPath) throws MoveFileFaultMsg {
		return getDelegate().moveFile(sessionToken, srcSandboxCode, srcPath, trgSandboxCode, trgPath);
	}

	@Override
	public List<FileInfo> renameSandboxFile(String sessionToken, String srcSandboxCode, String srcPath, String trgName) throws RenameSandboxFileFaultMsg {
		// trgName is the fourth and last argument; unlike the move and copy operations, there is
		// no target sandbox parameter.
		return getDelegate().renameSandboxFile(sessionToken, srcSandboxCode, srcPath, trgName);
	}

	@Override
	public String renameFile(String sessionToken, String sandboxCode, String path, String newName) throws RenameFileFaultMsg {
		return getDelegate().renameFile(sessionToken, sandboxCode, path, newName);
	}

	@Override
	public FileInfo getFile(String sessionToken, String sandboxCode, String path) throws GetFileFaultMsg {
		return getDelegate().getFile(sessionToken, sandboxCode, path);
	}

	@Override
	public String deleteDirectory(String sessionToken, String sandboxCode, String path) throws DeleteDirectoryFaultMsg {
		return getDelegate().deleteDirectory(sessionToken, sandboxCode, path);
	}
	
	@Override
	public long executeGraph(String sessionToken, String sandboxName, String graphFile, boolean wait, 
			WSProperties graphProperties, WSProperties jmxProperties, ExecuteGraph.DebugOptions debug, ExecuteGraph.HttpRequestMockup httpMockup) 
					throws ExecuteGraphFaultMsg {
		// All eight arguments, including the nested ExecuteGraph.DebugOptions and
		// HttpRequestMockup types, are forwarded in declaration order. The wait flag is not acted
		// on here, so whether the call blocks depends entirely on the delegate.
		return getDelegate().executeGraph(sessionToken, sandboxName, graphFile, wait, graphProperties, 
				jmxProperties, debug, httpMockup);
	}

	@Override
	public DataHandler getGraphExecutionLog(String sessionToken, long graphId, long offset) throws GetGraphExecutionLogFaultMsg {
		// graphId and offset are primitive longs, so neither can be null when forwarded, and no
		// default offset is applied here.
		return getDelegate().getGraphExecutionLog(sessionToken, graphId, offset);
	}

	@Override
	public String setLastModified(String sessionToken, String sandboxCode, String path, long ts)
	        throws SetLastModifiedFaultMsg {
		// ts is a primitive long handed over without conversion; any unit or range handling is up
		// to the delegate.
		return getDelegate().setLastModified(sessionToken, sandboxCode, path, ts);
	}

	@Override
	public GraphTrackingHierarchy getGraphTracking(String sessionToken, long graphId) throws GetGraphTrackingFaultMsg {
		return getDelegate().getGraphTracking(sessionToken, graphId);
	}

	@Override
	public ExecutionStatus getGraphExecutionStatus(String sessionToken, long runId, String componentId, long skipDepth) 
			throws GetGraphExecutionStatusFaultMsg {
		// Declares GetGraphExecutionStatusFaultMsg, the same fault type getJobExecutionStatus uses
		// below.
		return getDelegate().getGraphExecutionStatus(sessionToken, runId, componentId, skipDepth);
	}
	
	@Override
	public ExecutionStatus getJobExecutionStatus(String sessionToken, long runId, String componentSelector, Boolean isDeep,
			long skipDepth) throws GetGraphExecutionStatusFaultMsg {
		// isDeep is a boxed Boolean and can reach the delegate as null, unlike the primitive
		// skipDepth.
		return getDelegate().getJobExecutionStatus(sessionToken, runId, componentSelector, isDeep, skipDepth);
	}

	@Override
	public String killGraph(String sessionToken, long runId) throws KillGraphFaultMsg {
		return getDelegate().killGraph(sessionToken, runId);
	}

	@Override
	public List<ConfigurationProblem> getCheckConfigResult(String sessionToken, String sandboxCode, String path, String graphId)
			throws GetCheckConfigResultFaultMsg {
		return getDelegate().getCheckConfigResult(sessionToken, sandboxCode, path, graphId);
	}

	@Override
	public long startCheckConfigOperation(String sessionToken, String sandboxCode, String path, String graphId) throws StartCheckConfigOperationFaultMsg {
		// The long from the delegate is passed back unchanged. This class keeps no record of
		// started operations, so the result and abort calls rely on the client resending the id.
		return getDelegate().startCheckConfigOperation(sessionToken, sandboxCode, path, graphId);
	}

	@Override
	public CheckConfigOperationResult getCheckConfigOperationResult(String sessionToken, long checkConfigJobId, Long timeoutMillis) throws GetCheckConfigOperationResultFaultMsg {
		// timeoutMillis is a boxed Long and may be null; the wrapper neither supplies a default
		// nor waits itself.
		return getDelegate().getCheckConfigOperationResult(sessionToken, checkConfigJobId, timeoutMillis);
	}

	@Override
	public void abortCheckConfigOperation(String sessionToken, long checkConfigJobId) throws AbortCheckConfigOperationFaultMsg {
		// Void forwarding; an AbortCheckConfigOperationFaultMsg from the delegate propagates as
		// declared.
		getDelegate().abortCheckConfigOperation(sessionToken, checkConfigJobId);		
	}
	
	@Override
	public DataHandler getEdgeDebugData(String sessionToken, String sandboxCode, String graphPath, long persistentRunId, 
			long timestamp, String edgeId, int offset, int numRecords, String metadataType, List<String> filters)
				throws GetEdgeDebugDataFaultMsg {
		// Ten arguments are forwarded by position. The filters list is passed by reference, and
		// the int offset and numRecords are not range-checked here.
		return getDelegate().getEdgeDebugData(sessionToken, sandboxCode, graphPath, persistentRunId, timestamp, edgeId,
				offset, numRecords, metadataType, filters);
	}

	@Override
	public String generateOAuth2AuthorizationUrl(String sessionToken, String connectionId, WSProperties parameters)
			throws GenerateOAuth2AuthorizationUrlFaultMsg {
				// The parameters object is forwarded as the same WSProperties instance, without
				// reading or merging any entries.
				return getDelegate().generateOAuth2AuthorizationUrl(sessionToken, connectionId, parameters);
	}

	@Override
	public IsOAuth2ConnectionAuthorizedResult isOAuth2ConnectionAuthorized(String sessionToken, String connectionId, WSProperties authorizationParameters)
			throws IsOAuth2ConnectionAuthorizedFaultMsg {
				return getDelegate().isOAuth2ConnectionAuthorized(sessionToken, connectionId, authorizationParameters);
	}

	@Override
	public String generateOAuth2DefaultRedirectUrl(String sessionToken) throws GenerateOAuth2DefaultRedirectUrlFaultMsg {
		return getDelegate().generateOAuth2DefaultRedirectUrl(sessionToken);
	}

	@Override
	public String prepareDataView(String sessionToken, String sandboxCode, String graphPath, String persistentRunId, 
			String resultPort, int timeout, String metadataType, String conditions) throws GetViewDataFaultMsg {
		// persistentRunId is a String here, unlike the long run ids in other operations, and
		// timeout is an int; both pass through without parsing.
		return getDelegate().prepareDataView(sessionToken, sandboxCode, graphPath, persistentRunId, resultPort, timeout, 
				metadataType, conditions);
	}

	@Override
	public FetchedData fetchDataView(String sessionToken, String dataViewId, int size, long readOffset) 
			throws GetViewDataFaultMsg {
		// readOffset is a long while size is an int; neither is clamped before forwarding.
		return getDelegate().fetchDataView(sessionToken, dataViewId, size, readOffset);
	}

	@Override
	public void disposeDataView(String sessionToken, String dataViewId) throws GetViewDataFaultMsg {
		// prepareDataView, fetchDataView and disposeDataView all declare GetViewDataFaultMsg, so
		// the fault type alone does not tell a client which step failed.
		getDelegate().disposeDataView(sessionToken, dataViewId);		

	}

	@Override
	public String echo(String message) throws EchoFault_Exception {
		// Needs no session token, yet it still resolves the delegate, so on a fresh endpoint it
		// runs the whole Spring lookup.
		return getDelegate().echo(message);
	}

	@Override
	public String killJob(String sessionToken, long jobId) throws KillJobFault_Exception {
		return getDelegate().killJob(sessionToken, jobId);
	}

	@Override
	public int killJobs(String sessionToken, KillJobFilter filter) throws KillJobsFault_Exception {
		// The int count comes straight from the delegate, and the filter object is not inspected
		// here.
		return getDelegate().killJobs(sessionToken, filter);
	}

	@Override
	public List<EdgeDebugInfo> getEdgeDebugInfoList(String sessionToken, String sandboxCode, String graphPath, long graphId, String nodeId)
			throws GetEdgeDebugInfoListFault_Exception {
		return getDelegate().getEdgeDebugInfoList(sessionToken, sandboxCode, graphPath, graphId, nodeId);
	}

	@Override
	public SandboxInfo createSandbox(String sessionToken, String code, String rootPath, SandboxDistributionType sandboxDistributionType, 
			boolean executableFiles, List<SandboxLocationInfo> sandboxLocationInfos) throws CreateSandboxFault_Exception {
		// Six arguments, including the location list, are forwarded as they are; the primitive
		// executableFiles flag cannot be null, while the list and the distribution type can.
		return getDelegate().createSandbox(sessionToken, code, rootPath, sandboxDistributionType, executableFiles, 
				sandboxLocationInfos);
	}

	@Override
	public void deleteSandbox(String sessionToken, String sandboxCode, Boolean deleteFiles) throws DeleteSandboxFault_Exception {
		// deleteFiles is a boxed Boolean, so null is forwarded rather than replaced by a default.
		getDelegate().deleteSandbox(sessionToken, sandboxCode, deleteFiles);
	}

	@Override
	public boolean isCluster(String sessionToken) {
		// This and the following cluster and server queries have no throws clause, so only
		// unchecked exceptions from the delegate can escape them.
		return getDelegate().isCluster(sessionToken);
	}

	@Override
	public boolean isPartitioning(String sessionToken) {
		return getDelegate().isPartitioning(sessionToken);
	}

	@Override
	public String getTimeZone(String sessionToken) {
		return getDelegate().getTimeZone(sessionToken);
	}

	@Override
	public List<ClusterNodeInfo> getClusterNodesInfo(String sessionToken) {
		return getDelegate().getClusterNodesInfo(sessionToken);
	}

	@Override
	public String getClusterNodeId(String sessionToken) {
		return getDelegate().getClusterNodeId(sessionToken);
	}

	@Override
	public List<Long> getChildJobs(String sessionKey, long persistedRunID) {
		// The first parameter is named sessionKey here, but it sits in the same position as the
		// session token in the other operations.
		return getDelegate().getChildJobs(sessionKey, persistedRunID);
	}

	@Override
	public TransformationPlan analyseGraph(String sessionToken, String sandboxCode, String graphFile) {
		return getDelegate().analyseGraph(sessionToken, sandboxCode, graphFile);		
	}

	@Override
	public String encryptText(String sessionToken, String plainText) {
		// The plain text is passed straight to the delegate; this class neither logs nor keeps it.
		return getDelegate().encryptText(sessionToken, plainText);
	}

	@Override
	public boolean isSecureParamPasswdAvailable(String sessionToken) {
		return getDelegate().isSecureParamPasswdAvailable(sessionToken);
	}
	
	@Override
	public void updateSecureParamPasswd(String sessionToken, String passwd) throws UpdateSecureParamPasswdFault_Exception {
		getDelegate().updateSecureParamPasswd(sessionToken, passwd);
	}

	@Override
	public DataHandler exportServerConfiguration(String sessionToken, ConfigurationExportOptions parameters) 
			throws ExportServerConfigurationFault_Exception {
		return getDelegate().exportServerConfiguration(sessionToken, parameters);
	}

	@Override
	public ImportServerConfigurationResult importServerConfiguration(String sessionToken, ImportServerConfigurationOptions options,
			DataHandler bundle) throws ImportServerConfigurationFault_Exception {
		// The bundle DataHandler is forwarded unopened, so reading it is left entirely to the
		// delegate.
		return getDelegate().importServerConfiguration(sessionToken, options, bundle);
	}

	@Override
	public List<String> decryptText(String sessionToken, List<String> encryptedText) {
		// Takes and returns lists, unlike encryptText's single String; the list sizes are not
		// compared here.
		return getDelegate().decryptText(sessionToken, encryptedText);
	}

	@Override
	public String getCloverVersion() {
		// Takes no session token, and like echo and login it still triggers delegate resolution on
		// first use.
		return getDelegate().getCloverVersion();
	}

	@Override
	public String getEdgeDebugMetadata(String sessionToken, EdgeDebugInfo edgeData) throws GetEdgeDebugMetadataFault_Exception {
		return getDelegate().getEdgeDebugMetadata(sessionToken, edgeData);
	}

	@Override
	public String getDataSetMetadata(String sessionToken, String dataSetId, boolean includeStringAlias) throws GetDataSetMetadataFault_Exception {
		return getDelegate().getDataSetMetadata(sessionToken, dataSetId, includeStringAlias);
	}

	@Override
	public ExecutionHierarchy getJobExecutionHierarchy(String sessionToken, long runId) throws GetJobExecutionHierarchyFault_Exception {
		return getDelegate().getJobExecutionHierarchy(sessionToken, runId);
	}

	@Override
	public List<ClasspathError> validateClasspath(String sessionToken, String classpath) throws ValidateClasspathFault_Exception {
		return getDelegate().validateClasspath(sessionToken, classpath);
	}
	
	@Override
	public List<FileDifference> synchronizeStorageIndex(String sessionToken, String sandboxCode, FileFilter filter,
			List<FileInfo> files) throws SynchronizeStorageIndexFault_Exception {
		// The filter and the files list are forwarded as the same references, and the returned
		// differences list comes from the delegate.
		return getDelegate().synchronizeStorageIndex(sessionToken, sandboxCode, filter, files);
	}

	@Override
	public long startPropagateMetadataOperation(String sessionToken, String sandboxCode, String graphFile, String nodeId)
			throws StartPropagateMetadataOperationFault_Exception {
		return getDelegate().startPropagateMetadataOperation(sessionToken, sandboxCode, graphFile, nodeId);
	}

	@Override
	public long startPropagateDataConnectorMetadataOperation(String sessionToken, String sandboxCode, String connectionId,
			String dbConnectionId, JobType metadataPropagationMode) throws StartPropagateMetadataOperationFault_Exception {
		// Declares the same StartPropagateMetadataOperationFault_Exception as
		// startPropagateMetadataOperation; the JobType value is passed through without a null
		// check.
		return getDelegate().startPropagateDataConnectorMetadataOperation(sessionToken, sandboxCode, connectionId,
				dbConnectionId, metadataPropagationMode);
	}

	@Override
	public DataHandler getPropagateMetadataOperationResult(String sessionToken, String opName, long runId, Long timeoutMillis)
			throws GetPropagateMetadataOperationResultFault_Exception {
		// opName and runId travel with the nullable timeoutMillis; the wrapper itself does not
		// wait or poll.
		return getDelegate().getPropagateMetadataOperationResult(sessionToken, opName, runId, timeoutMillis);
	}

	@Override
	public void abortPropagateMetadataOperation(String sessionToken, long runId)
			throws AbortPropagateMetadataOperationFault_Exception {
		getDelegate().abortPropagateMetadataOperation(sessionToken, runId);
	}

	@Override
	public DataHandler propagateMetadata(String sessionToken, String sandboxCode, String graphFile, String nodeId)
			throws PropagateMetadataFault_Exception {
		return getDelegate().propagateMetadata(sessionToken, sandboxCode, graphFile, nodeId);
	}

    @Override
	public JndiTreeNode fetchJndiTree(String sessionToken, String sandboxCode, String connectionId, String path)
			throws FetchJndiTreeFault_Exception {
		return getDelegate().fetchJndiTree(sessionToken, sandboxCode, connectionId, path);
	}

    @Override
	public WSProperties getDefaults(String sessionToken) {
		return getDelegate().getDefaults(sessionToken);
	}

	@Override
	public String getExecutionLogEncoding() {
		// Has no parameters at all, not even a session token, yet it still needs the delegate to
		// be resolved.
		return getDelegate().getExecutionLogEncoding();
	}

	@Override
	public long publishRestJob(String sessionToken, String sandboxCode, String path) throws PublishRestJobFault_Exception {
		return getDelegate().publishRestJob(sessionToken, sandboxCode, path);
	}

	@Override
	public void unpublishRestJob(String sessionToken, String sandboxCode, String path) throws PublishRestJobFault_Exception {
		// Declares the same PublishRestJobFault_Exception as publishRestJob, so both directions
		// report failures through one fault type.
		getDelegate().unpublishRestJob(sessionToken, sandboxCode, path);
	}

	@Override
	public List<RestJobInfo> getPublishedRestJobs(String sessionToken) {
		return getDelegate().getPublishedRestJobs(sessionToken);
	}

	@Override
	public List<RestJobInfo> getAllPublishedRestJobs(String sessionToken, boolean includeDeleted) {
		// includeDeleted is a primitive boolean, so the delegate always receives an explicit
		// value.
		return getDelegate().getAllPublishedRestJobs(sessionToken, includeDeleted);
	}

	@Override
	public boolean isRestJobPublishable(String sessionToken, RestJobInfo jobInfo) {
		return getDelegate().isRestJobPublishable(sessionToken, jobInfo);
	}

	@Override
	public String getServerPlatform(String sesionToken) {
		// sesionToken takes the same position as the token in the other operations and is
		// forwarded unchanged.
		return getDelegate().getServerPlatform(sesionToken);
	}

	@Override
	public RestJobUrlInfo getRestJobUrlInfo(String sessionToken, String sandboxCode, String jobFile) {
		return getDelegate().getRestJobUrlInfo(sessionToken, sandboxCode, jobFile);
	}

	@Override
	public AWSCredentials getAWSCredentials(String sesionToken) {
		// The credentials object is returned directly and nothing is cached in this class, so each
		// call reaches the delegate.
		return getDelegate().getAWSCredentials(sesionToken);
	}

	@Override
	public void refreshAWSCredentials(String sessionToken) {
		// Void with no throws clause, so failures can only surface as unchecked exceptions from
		// the delegate.
		getDelegate().refreshAWSCredentials(sessionToken);
	}

	@Override
	public WSProperties getSystemProperties(String sessionToken) {
		return getDelegate().getSystemProperties(sessionToken);
	}

	@Override
	public String getServerLog(String sessionToken, String fileName) throws GetServerLogFault_Exception {
		return getDelegate().getServerLog(sessionToken, fileName);
	}

	@Override
	public long startValidateConnectionOperation(String sessionToken, String sandboxCode, String connectionId, WSProperties authorizationParameters)
			throws StartValidateConnectionOperationFaultMsg {
		// Like startCheckConfigOperation, this returns the delegate's long without keeping it.
		return getDelegate().startValidateConnectionOperation(sessionToken, sandboxCode, connectionId, authorizationParameters);
	}

	@Override
	public ValidateConnectionOperationResult getValidateConnectionOperationResult(String sessionToken, long checkConnectionJobId, Long timeoutMillis)
			throws GetValidateConnectionOperationResultFaultMsg {
		// timeoutMillis may be null here, as in the other result operations, and is forwarded
		// without a default.
		return getDelegate().getValidateConnectionOperationResult(sessionToken, checkConnectionJobId, timeoutMillis);
	}

	@Override
	public void abortValidateConnectionOperation(String sessionToken, long checkConnectionJobId)
			throws AbortValidateConnectionOperationFaultMsg {
		getDelegate().abortValidateConnectionOperation(sessionToken, checkConnectionJobId);
	}

	@Override
	public Secret getSecret(String sessionToken, String secretManager, String secretName) {
		// The Secret object is returned directly without caching, so every request reaches the
		// delegate.
		return getDelegate().getSecret(sessionToken, secretManager, secretName);
	}

	@Override
	public String getSandboxRoot(String sessionToken, String sandboxCode) throws GetSandboxRootFault_Exception {
		return getDelegate().getSandboxRoot(sessionToken, sandboxCode);
	}

	@Override
	public List<LibraryInfo> getLibraries(String sessionToken) {
		return getDelegate().getLibraries(sessionToken);
	}

	@Override
	public List<DataSetInfo> getDataSets(String sessionToken) {
		// Returns the delegate's list unchanged; nothing is filtered here.
		return getDelegate().getDataSets(sessionToken);
	}
}
