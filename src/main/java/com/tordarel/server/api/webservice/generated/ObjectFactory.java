package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.tordarel.server.api.webservice.generated package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _GetCheckConfigOperationResultFault_QNAME = new QName("http://server.tordarel.com/CloverServerWS/", "GetCheckConfigOperationResult_fault");

    private final static QName _GetValidateConnectionOperationResultFault_QNAME = new QName("http://server.tordarel.com/CloverServerWS/", "GetValidateConnectionOperationResult_fault");

    /**
     * This QName is paired with createGenerateOAuth2AuthorizationUrlResponseFault. The "_fault"
     * suffix is part of the XML element name, not a Java convention, so it must stay as written.
     */
    private final static QName _GenerateOAuth2AuthorizationUrlResponseFault_QNAME = new QName("http://server.tordarel.com/CloverServerWS/", "GenerateOAuth2AuthorizationUrlResponse_fault");

    private final static QName _IsOAuth2ConnectionAuthorizedResponseFault_QNAME = new QName("http://server.tordarel.com/CloverServerWS/", "IsOAuth2ConnectionAuthorizedResponse_fault");

    /**
     * This QName is paired with createGenerateOAuth2DefaultRedirectUrlResponseFault. The fields
     * are static final, so one QName is shared by every element the method creates.
     */
    private final static QName _GenerateOAuth2DefaultRedirectUrlResponseFault_QNAME = new QName("http://server.tordarel.com/CloverServerWS/", "GenerateOAuth2DefaultRedirectUrlResponse_fault");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.tordarel.server.api.webservice.generated
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ExecuteGraph }
     * 
     */
    public ExecuteGraph createExecuteGraph() {
        // Each factory method returns a new, empty instance and the factory keeps no state of its
        // own. One ObjectFactory can therefore be reused for any number of objects.
        return new ExecuteGraph();
    }

    /**
     * Create an instance of {@link Login }
     * 
     */
    public Login createLogin() {
        return new Login();
    }

    /**
     * Create an instance of {@link LoginResponse }
     * 
     */
    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    /**
     * Create an instance of {@link Session }
     * 
     */
    public Session createSession() {
        return new Session();
    }

    /**
     * Create an instance of {@link GetSandboxes }
     * 
     */
    public GetSandboxes createGetSandboxes() {
        return new GetSandboxes();
    }

    /**
     * Create an instance of {@link GetLibraries }
     * 
     */
    public GetLibraries createGetLibraries() {
        return new GetLibraries();
    }

    /**
     * Create an instance of {@link GetSandboxesAndLibraries }
     * 
     */
    public GetSandboxesAndLibraries createGetSandboxesAndLibraries() {
        return new GetSandboxesAndLibraries();
    }

    /**
     * Create an instance of {@link GetSandboxesResponse }
     * 
     */
    public GetSandboxesResponse createGetSandboxesResponse() {
        return new GetSandboxesResponse();
    }

    /**
     * Create an instance of {@link SandboxInfo }
     * 
     */
    public SandboxInfo createSandboxInfo() {
        return new SandboxInfo();
    }

    /**
     * Create an instance of {@link GetSandboxesAndLibrariesResponse }
     * 
     */
    public GetSandboxesAndLibrariesResponse createGetSandboxesAndLibrariesResponse() {
        return new GetSandboxesAndLibrariesResponse();
    }

    /**
     * Create an instance of {@link GetSandbox }
     * 
     */
    public GetSandbox createGetSandbox() {
        return new GetSandbox();
    }

    /**
     * Create an instance of {@link GetSandboxResponse }
     * 
     */
    public GetSandboxResponse createGetSandboxResponse() {
        return new GetSandboxResponse();
    }

    /**
     * Create an instance of {@link GetUser }
     * 
     */
    public GetUser createGetUser() {
        return new GetUser();
    }

    /**
     * Create an instance of {@link GetUserResponse }
     * 
     */
    public GetUserResponse createGetUserResponse() {
        return new GetUserResponse();
    }

    /**
     * Create an instance of {@link UserInfo }
     * 
     */
    public UserInfo createUserInfo() {
        return new UserInfo();
    }

    /**
     * Create an instance of {@link DownloadFileContent }
     * 
     */
    public DownloadFileContent createDownloadFileContent() {
        return new DownloadFileContent();
    }

    /**
     * Create an instance of {@link DownloadFileContentResponse }
     * 
     */
    public DownloadFileContentResponse createDownloadFileContentResponse() {
        return new DownloadFileContentResponse();
    }

    /**
     * Create an instance of {@link Logout }
     * 
     */
    public Logout createLogout() {
        return new Logout();
    }

    /**
     * Create an instance of {@link ListFiles }
     * 
     */
    public ListFiles createListFiles() {
        return new ListFiles();
    }

    /**
     * Create an instance of {@link ListFilesResponse }
     * 
     */
    public ListFilesResponse createListFilesResponse() {
        return new ListFilesResponse();
    }

    /**
     * Create an instance of {@link FileInfo }
     * 
     */
    public FileInfo createFileInfo() {
        return new FileInfo();
    }

    /**
     * Create an instance of {@link UploadFileContent }
     * 
     */
    public UploadFileContent createUploadFileContent() {
        return new UploadFileContent();
    }

    /**
     * Create an instance of {@link UploadFileContentResponse }
     * 
     */
    public UploadFileContentResponse createUploadFileContentResponse() {
        return new UploadFileContentResponse();
    }

    /**
     * Create an instance of {@link CopySandboxFile }
     * 
     */
    public CopySandboxFile createCopySandboxFile() {
        return new CopySandboxFile();
    }

    /**
     * Create an instance of {@link CopyFile }
     * 
     */
    public CopyFile createCopyFile() {
        return new CopyFile();
    }

    /**
     * Create an instance of {@link CreateSandboxFile }
     * 
     */
    public CreateSandboxFile createCreateSandboxFile() {
        return new CreateSandboxFile();
    }

    /**
     * Create an instance of {@link CreateFile }
     * 
     */
    public CreateFile createCreateFile() {
        return new CreateFile();
    }

    /**
     * Create an instance of {@link CreateFolder }
     * 
     */
    public CreateFolder createCreateFolder() {
        return new CreateFolder();
    }

    /**
     * Create an instance of {@link DeleteFile }
     * 
     */
    public DeleteFile createDeleteFile() {
        return new DeleteFile();
    }

    /**
     * Create an instance of {@link MoveSandboxFile }
     * 
     */
    public MoveSandboxFile createMoveSandboxFile() {
        return new MoveSandboxFile();
    }

    /**
     * Create an instance of {@link MoveFile }
     * 
     */
    public MoveFile createMoveFile() {
        return new MoveFile();
    }

    /**
     * Create an instance of {@link RenameSandboxFile }
     * 
     */
    public RenameSandboxFile createRenameSandboxFile() {
        return new RenameSandboxFile();
    }

    /**
     * Create an instance of {@link RenameFile }
     * 
     */
    public RenameFile createRenameFile() {
        return new RenameFile();
    }

    /**
     * Create an instance of {@link LogoutResponse }
     * 
     */
    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    /**
     * Create an instance of {@link DownloadFileContentFault }
     * 
     */
    public DownloadFileContentFault createDownloadFileContentFault() {
        return new DownloadFileContentFault();
    }

    /**
     * Create an instance of {@link ListFilesFault }
     * 
     */
    public ListFilesFault createListFilesFault() {
        return new ListFilesFault();
    }

    /**
     * Create an instance of {@link GetFile }
     * 
     */
    public GetFile createGetFile() {
        return new GetFile();
    }

    /**
     * Create an instance of {@link GetFileResponse }
     * 
     */
    public GetFileResponse createGetFileResponse() {
        return new GetFileResponse();
    }

    /**
     * Create an instance of {@link GetFileFault }
     * 
     */
    public GetFileFault createGetFileFault() {
        return new GetFileFault();
    }

    /**
     * Create an instance of {@link UploadFileContentFault }
     * 
     */
    public UploadFileContentFault createUploadFileContentFault() {
        return new UploadFileContentFault();
    }

    /**
     * Create an instance of {@link DeleteDirectory }
     * 
     */
    public DeleteDirectory createDeleteDirectory() {
        return new DeleteDirectory();
    }

    /**
     * Create an instance of {@link DeleteDirectoryResponse }
     * 
     */
    public DeleteDirectoryResponse createDeleteDirectoryResponse() {
        return new DeleteDirectoryResponse();
    }

    /**
     * Create an instance of {@link DeleteDirectoryFault }
     * 
     */
    public DeleteDirectoryFault createDeleteDirectoryFault() {
        return new DeleteDirectoryFault();
    }

    /**
     * Create an instance of {@link WSProperties }
     * 
     */
    public WSProperties createWSProperties() {
        return new WSProperties();
    }

    /**
     * Create an instance of {@link ExecuteGraph.DebugOptions }
     * 
     */
    public ExecuteGraph.DebugOptions createExecuteGraphDebugOptions() {
        // DebugOptions is built without an enclosing ExecuteGraph, so it must remain a static
        // nested class for this call to compile.
        return new ExecuteGraph.DebugOptions();
    }

    /**
     * Create an instance of {@link ExecuteGraph.HttpRequestMockup }
     * 
     */
    public ExecuteGraph.HttpRequestMockup createExecuteGraphHttpRequestMockup() {
        // HttpRequestMockup is likewise created with no outer instance. It has to stay static
        // nested, and it is filled in separately from the ExecuteGraph that holds it.
        return new ExecuteGraph.HttpRequestMockup();
    }

    /**
     * Create an instance of {@link DeleteFileResponse }
     * 
     */
    public DeleteFileResponse createDeleteFileResponse() {
        return new DeleteFileResponse();
    }

    /**
     * Create an instance of {@link DeleteFileFault }
     * 
     */
    public DeleteFileFault createDeleteFileFault() {
        return new DeleteFileFault();
    }

    /**
     * Create an instance of {@link CreateFolderResponse }
     * 
     */
    public CreateFolderResponse createCreateFolderResponse() {
        return new CreateFolderResponse();
    }

    /**
     * Create an instance of {@link CreateSandboxFileResponse }
     * 
     */
    public CreateSandboxFileResponse createCreateSandboxFileResponse() {
        return new CreateSandboxFileResponse();
    }

    /**
     * Create an instance of {@link CreateFileResponse }
     * 
     */
    public CreateFileResponse createCreateFileResponse() {
        return new CreateFileResponse();
    }

    /**
     * Create an instance of {@link CreateSandboxFileFault }
     * 
     */
    public CreateSandboxFileFault createCreateSandboxFileFault() {
        return new CreateSandboxFileFault();
    }

    /**
     * Create an instance of {@link CreateFileFault }
     * 
     */
    public CreateFileFault createCreateFileFault() {
        return new CreateFileFault();
    }

    /**
     * Create an instance of {@link CreateFolderFault }
     * 
     */
    public CreateFolderFault createCreateFolderFault() {
        return new CreateFolderFault();
    }

    /**
     * Create an instance of {@link CopySandboxFileFault }
     * 
     */
    public CopySandboxFileFault createCopySandboxFileFault() {
        return new CopySandboxFileFault();
    }

    /**
     * Create an instance of {@link CopyFileFault }
     * 
     */
    public CopyFileFault createCopyFileFault() {
        return new CopyFileFault();
    }

    /**
     * Create an instance of {@link MoveSandboxFileFault }
     * 
     */
    public MoveSandboxFileFault createMoveSandboxFileFault() {
        return new MoveSandboxFileFault();
    }

    /**
     * Create an instance of {@link MoveFileFault }
     * 
     */
    public MoveFileFault createMoveFileFault() {
        return new MoveFileFault();
    }

    /**
     * Create an instance of {@link RenameSandboxFileFault }
     * 
     */
    public RenameSandboxFileFault createRenameSandboxFileFault() {
        return new RenameSandboxFileFault();
    }

    /**
     * Create an instance of {@link RenameFileFault }
     * 
     */
    public RenameFileFault createRenameFileFault() {
        return new RenameFileFault();
    }

    /**
     * Create an instance of {@link CopySandboxFileResponse }
     * 
     */
    public CopySandboxFileResponse createCopySandboxFileResponse() {
        return new CopySandboxFileResponse();
    }

    /**
     * Create an instance of {@link CopyFileResponse }
     * 
     */
    public CopyFileResponse createCopyFileResponse() {
        return new CopyFileResponse();
    }

    /**
     * Create an instance of {@link MoveSandboxFileResponse }
     * 
     */
    public MoveSandboxFileResponse createMoveSandboxFileResponse() {
        return new MoveSandboxFileResponse();
    }

    /**
     * Create an instance of {@link MoveFileResponse }
     * 
     */
    public MoveFileResponse createMoveFileResponse() {
        return new MoveFileResponse();
    }

    /**
     * Create an instance of {@link RenameSandboxFileResponse }
     * 
     */
    public RenameSandboxFileResponse createRenameSandboxFileResponse() {
        return new RenameSandboxFileResponse();
    }

    /**
     * Create an instance of {@link RenameFileResponse }
     * 
     */
    public RenameFileResponse createRenameFileResponse() {
        return new RenameFileResponse();
    }

    /**
     * Create an instance of {@link LogoutFault }
     * 
     */
    public LogoutFault createLogoutFault() {
        return new LogoutFault();
    }

    /**
     * Create an instance of {@link ExecuteGraphResponse }
     * 
     */
    public ExecuteGraphResponse createExecuteGraphResponse() {
        return new ExecuteGraphResponse();
    }

    /**
     * Create an instance of {@link ExecuteGraphFault }
     * 
     */
    public ExecuteGraphFault createExecuteGraphFault() {
        return new ExecuteGraphFault();
    }

    /**
     * Create an instance of {@link GetGraphExecutionLog }
     * 
     */
    public GetGraphExecutionLog createGetGraphExecutionLog() {
        return new GetGraphExecutionLog();
    }

    /**
     * Create an instance of {@link GetGraphExecutionLogResponse }
     * 
     */
    public GetGraphExecutionLogResponse createGetGraphExecutionLogResponse() {
        return new GetGraphExecutionLogResponse();
    }

    /**
     * Create an instance of {@link GetGraphExecutionLogFault }
     * 
     */
    public GetGraphExecutionLogFault createGetGraphExecutionLogFault() {
        return new GetGraphExecutionLogFault();
    }

    /**
     * Create an instance of {@link SetLastModified }
     * 
     */
    public SetLastModified createSetLastModified() {
        return new SetLastModified();
    }

    /**
     * Create an instance of {@link SetLastModifiedResponse }
     * 
     */
    public SetLastModifiedResponse createSetLastModifiedResponse() {
        return new SetLastModifiedResponse();
    }

    /**
     * Create an instance of {@link SetLastModifiedFault }
     * 
     */
    public SetLastModifiedFault createSetLastModifiedFault() {
        return new SetLastModifiedFault();
    }

    /**
     * Create an instance of {@link GetGraphTracking }
     * 
     */
    public GetGraphTracking createGetGraphTracking() {
        return new GetGraphTracking();
    }

    /**
     * Create an instance of {@link GetGraphTrackingResponse }
     * 
     */
    public GetGraphTrackingResponse createGetGraphTrackingResponse() {
        return new GetGraphTrackingResponse();
    }

    /**
     * Create an instance of {@link GraphTrackingHierarchy }
     * 
     */
    public GraphTrackingHierarchy createGraphTrackingHierarchy() {
        return new GraphTrackingHierarchy();
    }

    /**
     * Create an instance of {@link GetGraphTrackingFault }
     * 
     */
    public GetGraphTrackingFault createGetGraphTrackingFault() {
        return new GetGraphTrackingFault();
    }

    /**
     * Create an instance of {@link GetGraphExecutionStatus }
     * 
     */
    public GetGraphExecutionStatus createGetGraphExecutionStatus() {
        return new GetGraphExecutionStatus();
    }

    /**
     * Create an instance of {@link GetJobExecutionStatus }
     * 
     */
    public GetJobExecutionStatus createGetJobExecutionStatus() {
        return new GetJobExecutionStatus();
    }

    /**
     * Create an instance of {@link GetGraphExecutionStatusResponse }
     * 
     */
    public GetGraphExecutionStatusResponse createGetGraphExecutionStatusResponse() {
        return new GetGraphExecutionStatusResponse();
    }

    /**
     * Create an instance of {@link ExecutionStatus }
     * 
     */
    public ExecutionStatus createExecutionStatus() {
        return new ExecutionStatus();
    }

    /**
     * Create an instance of {@link GetGraphExecutionStatusFault }
     * 
     */
    public GetGraphExecutionStatusFault createGetGraphExecutionStatusFault() {
        return new GetGraphExecutionStatusFault();
    }

    /**
     * Create an instance of {@link KillGraph }
     * 
     */
    public KillGraph createKillGraph() {
        return new KillGraph();
    }

    /**
     * Create an instance of {@link KillGraphResponse }
     * 
     */
    public KillGraphResponse createKillGraphResponse() {
        return new KillGraphResponse();
    }

    /**
     * Create an instance of {@link KillGraphFault }
     * 
     */
    public KillGraphFault createKillGraphFault() {
        return new KillGraphFault();
    }

    /**
     * Create an instance of {@link GetCheckConfigResult }
     * 
     */
    public GetCheckConfigResult createGetCheckConfigResult() {
        return new GetCheckConfigResult();
    }

    /**
     * Create an instance of {@link GetCheckConfigResultResponse }
     * 
     */
    public GetCheckConfigResultResponse createGetCheckConfigResultResponse() {
        return new GetCheckConfigResultResponse();
    }

    /**
     * Create an instance of {@link ConfigurationProblem }
     * 
     */
    public ConfigurationProblem createConfigurationProblem() {
        return new ConfigurationProblem();
    }

    /**
     * Create an instance of {@link GetCheckConfigResultFault }
     * 
     */
    public GetCheckConfigResultFault createGetCheckConfigResultFault() {
        return new GetCheckConfigResultFault();
    }

    /**
     * Create an instance of {@link StartCheckConfigOperation }
     * 
     */
    public StartCheckConfigOperation createStartCheckConfigOperation() {
        return new StartCheckConfigOperation();
    }

    /**
     * Create an instance of {@link StartCheckConfigOperationResponse }
     * 
     */
    public StartCheckConfigOperationResponse createStartCheckConfigOperationResponse() {
        return new StartCheckConfigOperationResponse();
    }

    /**
     * Create an instance of {@link StartCheckConfigOperationFault }
     * 
     */
    public StartCheckConfigOperationFault createStartCheckConfigOperationFault() {
        return new StartCheckConfigOperationFault();
    }

    /**
     * Create an instance of {@link GetCheckConfigOperationResult }
     * 
     */
    public GetCheckConfigOperationResult createGetCheckConfigOperationResult() {
        return new GetCheckConfigOperationResult();
    }

    /**
     * Create an instance of {@link GetCheckConfigOperationResultResponse }
     * 
     */
    public GetCheckConfigOperationResultResponse createGetCheckConfigOperationResultResponse() {
        return new GetCheckConfigOperationResultResponse();
    }

    /**
     * Create an instance of {@link CheckConfigOperationResult }
     * 
     */
    public CheckConfigOperationResult createCheckConfigOperationResult() {
        return new CheckConfigOperationResult();
    }

    /**
     * Create an instance of {@link AbortCheckConfigOperation }
     * 
     */
    public AbortCheckConfigOperation createAbortCheckConfigOperation() {
        return new AbortCheckConfigOperation();
    }

    /**
     * Create an instance of {@link AbortCheckConfigOperationResponse }
     * 
     */
    public AbortCheckConfigOperationResponse createAbortCheckConfigOperationResponse() {
        return new AbortCheckConfigOperationResponse();
    }

    /**
     * Create an instance of {@link AbortCheckConfigOperationFault }
     * 
     */
    public AbortCheckConfigOperationFault createAbortCheckConfigOperationFault() {
        return new AbortCheckConfigOperationFault();
    }

    /**
     * Create an instance of {@link GetEdgeDebugData }
     * 
     */
    public GetEdgeDebugData createGetEdgeDebugData() {
        return new GetEdgeDebugData();
    }

    /**
     * Create an instance of {@link GetEdgeDebugDataResponse }
     * 
     */
    public GetEdgeDebugDataResponse createGetEdgeDebugDataResponse() {
        return new GetEdgeDebugDataResponse();
    }

    /**
     * Create an instance of {@link GetEdgeDebugDataFault }
     * 
     */
    public GetEdgeDebugDataFault createGetEdgeDebugDataFault() {
        return new GetEdgeDebugDataFault();
    }

    /**
     * Create an instance of {@link GetViewDataFault }
     * 
     */
    public GetViewDataFault createGetViewDataFault() {
        return new GetViewDataFault();
    }

    /**
     * Create an instance of {@link StartValidateConnectionOperation }
     * 
     */
    public StartValidateConnectionOperation createStartValidateConnectionOperation() {
        return new StartValidateConnectionOperation();
    }

    /**
     * Create an instance of {@link StartValidateConnectionOperationResponse }
     * 
     */
    public StartValidateConnectionOperationResponse createStartValidateConnectionOperationResponse() {
        return new StartValidateConnectionOperationResponse();
    }

    /**
     * Create an instance of {@link StartValidateConnectionOperationFault }
     * 
     */
    public StartValidateConnectionOperationFault createStartValidateConnectionOperationFault() {
        return new StartValidateConnectionOperationFault();
    }

    /**
     * Create an instance of {@link GetValidateConnectionOperationResult }
     * 
     */
    public GetValidateConnectionOperationResult createGetValidateConnectionOperationResult() {
        return new GetValidateConnectionOperationResult();
    }

    /**
     * Create an instance of {@link GetValidateConnectionOperationResultResponse }
     * 
     */
    public GetValidateConnectionOperationResultResponse createGetValidateConnectionOperationResultResponse() {
        return new GetValidateConnectionOperationResultResponse();
    }

    /**
     * Create an instance of {@link ValidateConnectionOperationResult }
     * 
     */
    public ValidateConnectionOperationResult createValidateConnectionOperationResult() {
        return new ValidateConnectionOperationResult();
    }

    /**
     * Create an instance of {@link AbortValidateConnectionOperation }
     * 
     */
    public AbortValidateConnectionOperation createAbortValidateConnectionOperation() {
        return new AbortValidateConnectionOperation();
    }

    /**
     * Create an instance of {@link AbortValidateConnectionOperationResponse }
     * 
     */
    public AbortValidateConnectionOperationResponse createAbortValidateConnectionOperationResponse() {
        return new AbortValidateConnectionOperationResponse();
    }

    /**
     * Create an instance of {@link AbortValidateConnectionOperationFault }
     * 
     */
    public AbortValidateConnectionOperationFault createAbortValidateConnectionOperationFault() {
        return new AbortValidateConnectionOperationFault();
    }

    /**
     * Create an instance of {@link GenerateOAuth2AuthorizationUrl }
     * 
     */
    public GenerateOAuth2AuthorizationUrl createGenerateOAuth2AuthorizationUrl() {
        return new GenerateOAuth2AuthorizationUrl();
    }

    /**
     * Create an instance of {@link GenerateOAuth2AuthorizationUrlResponse }
     * 
     */
    public GenerateOAuth2AuthorizationUrlResponse createGenerateOAuth2AuthorizationUrlResponse() {
        return new GenerateOAuth2AuthorizationUrlResponse();
    }

    /**
     * Create an instance of {@link IsOAuth2ConnectionAuthorized }
     * 
     */
    public IsOAuth2ConnectionAuthorized createIsOAuth2ConnectionAuthorized() {
        return new IsOAuth2ConnectionAuthorized();
    }

    /**
     * Create an instance of {@link IsOAuth2ConnectionAuthorizedResponse }
     * 
     */
    public IsOAuth2ConnectionAuthorizedResponse createIsOAuth2ConnectionAuthorizedResponse() {
        return new IsOAuth2ConnectionAuthorizedResponse();
    }

    /**
     * Create an instance of {@link IsOAuth2ConnectionAuthorizedResult }
     * 
     */
    public IsOAuth2ConnectionAuthorizedResult createIsOAuth2ConnectionAuthorizedResult() {
        return new IsOAuth2ConnectionAuthorizedResult();
    }

    /**
     * Create an instance of {@link GenerateOAuth2DefaultRedirectUrl }
     * 
     */
    public GenerateOAuth2DefaultRedirectUrl createGenerateOAuth2DefaultRedirectUrl() {
        return new GenerateOAuth2DefaultRedirectUrl();
    }

    /**
     * Create an instance of {@link GenerateOAuth2DefaultRedirectUrlResponse }
     * 
     */
    public GenerateOAuth2DefaultRedirectUrlResponse createGenerateOAuth2DefaultRedirectUrlResponse() {
        return new GenerateOAuth2DefaultRedirectUrlResponse();
    }

    /**
     * Create an instance of {@link PrepareDataView }
     * 
     */
    public PrepareDataView createPrepareDataView() {
        return new PrepareDataView();
    }

    /**
     * Create an instance of {@link PrepareDataViewResponse }
     * 
     */
    public PrepareDataViewResponse createPrepareDataViewResponse() {
        return new PrepareDataViewResponse();
    }

    /**
     * Create an instance of {@link FetchDataView }
     * 
     */
    public FetchDataView createFetchDataView() {
        return new FetchDataView();
    }

    /**
     * Create an instance of {@link FetchDataViewResponse }
     * 
     */
    public FetchDataViewResponse createFetchDataViewResponse() {
        return new FetchDataViewResponse();
    }

    /**
     * Create an instance of {@link FetchedData }
     * 
     */
    public FetchedData createFetchedData() {
        return new FetchedData();
    }

    /**
     * Create an instance of {@link DisposeDataView }
     * 
     */
    public DisposeDataView createDisposeDataView() {
        return new DisposeDataView();
    }

    /**
     * Create an instance of {@link DisposeDataViewResponse }
     * 
     */
    public DisposeDataViewResponse createDisposeDataViewResponse() {
        return new DisposeDataViewResponse();
    }

    /**
     * Create an instance of {@link Echo }
     * 
     */
    public Echo createEcho() {
        return new Echo();
    }

    /**
     * Create an instance of {@link EchoResponse }
     * 
     */
    public EchoResponse createEchoResponse() {
        return new EchoResponse();
    }

    /**
     * Create an instance of {@link EchoFault }
     * 
     */
    public EchoFault createEchoFault() {
        return new EchoFault();
    }

    /**
     * Create an instance of {@link KillJob }
     * 
     */
    public KillJob createKillJob() {
        return new KillJob();
    }

    /**
     * Create an instance of {@link KillJobResponse }
     * 
     */
    public KillJobResponse createKillJobResponse() {
        return new KillJobResponse();
    }

    /**
     * Create an instance of {@link KillJobFault }
     * 
     */
    public KillJobFault createKillJobFault() {
        return new KillJobFault();
    }

    /**
     * Create an instance of {@link KillJobs }
     * 
     */
    public KillJobs createKillJobs() {
        return new KillJobs();
    }

    /**
     * Create an instance of {@link KillJobFilter }
     * 
     */
    public KillJobFilter createKillJobFilter() {
        return new KillJobFilter();
    }

    /**
     * Create an instance of {@link KillJobsResponse }
     * 
     */
    public KillJobsResponse createKillJobsResponse() {
        return new KillJobsResponse();
    }

    /**
     * Create an instance of {@link KillJobsFault }
     * 
     */
    public KillJobsFault createKillJobsFault() {
        return new KillJobsFault();
    }

    /**
     * Create an instance of {@link GetEdgeDebugInfoList }
     * 
     */
    public GetEdgeDebugInfoList createGetEdgeDebugInfoList() {
        return new GetEdgeDebugInfoList();
    }

    /**
     * Create an instance of {@link GetEdgeDebugInfoListResponse }
     * 
     */
    public GetEdgeDebugInfoListResponse createGetEdgeDebugInfoListResponse() {
        return new GetEdgeDebugInfoListResponse();
    }

    /**
     * Create an instance of {@link EdgeDebugInfo }
     * 
     */
    public EdgeDebugInfo createEdgeDebugInfo() {
        return new EdgeDebugInfo();
    }

    /**
     * Create an instance of {@link GetEdgeDebugInfoListFault }
     * 
     */
    public GetEdgeDebugInfoListFault createGetEdgeDebugInfoListFault() {
        return new GetEdgeDebugInfoListFault();
    }

    /**
     * Create an instance of {@link CreateSandbox }
     * 
     */
    public CreateSandbox createCreateSandbox() {
        return new CreateSandbox();
    }

    /**
     * Create an instance of {@link SandboxLocationInfo }
     * 
     */
    public SandboxLocationInfo createSandboxLocationInfo() {
        return new SandboxLocationInfo();
    }

    /**
     * Create an instance of {@link CreateSandboxResponse }
     * 
     */
    public CreateSandboxResponse createCreateSandboxResponse() {
        return new CreateSandboxResponse();
    }

    /**
     * Create an instance of {@link CreateSandboxFault }
     * 
     */
    public CreateSandboxFault createCreateSandboxFault() {
        return new CreateSandboxFault();
    }

    /**
     * Create an instance of {@link DeleteSandbox }
     * 
     */
    public DeleteSandbox createDeleteSandbox() {
        return new DeleteSandbox();
    }

    /**
     * Create an instance of {@link DeleteSandboxResponse }
     * 
     */
    public DeleteSandboxResponse createDeleteSandboxResponse() {
        return new DeleteSandboxResponse();
    }

    /**
     * Create an instance of {@link DeleteSandboxFault }
     * 
     */
    public DeleteSandboxFault createDeleteSandboxFault() {
        return new DeleteSandboxFault();
    }

    /**
     * Create an instance of {@link IsCluster }
     * 
     */
    public IsCluster createIsCluster() {
        return new IsCluster();
    }

    /**
     * Create an instance of {@link IsClusterResponse }
     * 
     */
    public IsClusterResponse createIsClusterResponse() {
        return new IsClusterResponse();
    }

    /**
     * Create an instance of {@link IsPartitioning }
     * 
     */
    public IsPartitioning createIsPartitioning() {
        return new IsPartitioning();
    }

    /**
     * Create an instance of {@link IsPartitioningResponse }
     * 
     */
    public IsPartitioningResponse createIsPartitioningResponse() {
        return new IsPartitioningResponse();
    }

    /**
     * Create an instance of {@link GetTimeZone }
     * 
     */
    public GetTimeZone createGetTimeZone() {
        return new GetTimeZone();
    }

    /**
     * Create an instance of {@link GetTimeZoneResponse }
     * 
     */
    public GetTimeZoneResponse createGetTimeZoneResponse() {
        return new GetTimeZoneResponse();
    }

    /**
     * Create an instance of {@link GetClusterNodesInfo }
     * 
     */
    public GetClusterNodesInfo createGetClusterNodesInfo() {
        return new GetClusterNodesInfo();
    }

    /**
     * Create an instance of {@link GetClusterNodesInfoResponse }
     * 
     */
    public GetClusterNodesInfoResponse createGetClusterNodesInfoResponse() {
        return new GetClusterNodesInfoResponse();
    }

    /**
     * Create an instance of {@link ClusterNodeInfo }
     * 
     */
    public ClusterNodeInfo createClusterNodeInfo() {
        return new ClusterNodeInfo();
    }

    /**
     * Create an instance of {@link GetChildJobs }
     * 
     */
    public GetChildJobs createGetChildJobs() {
        return new GetChildJobs();
    }

    /**
     * Create an instance of {@link GetChildJobsResponse }
     * 
     */
    public GetChildJobsResponse createGetChildJobsResponse() {
        return new GetChildJobsResponse();
    }

    /**
     * Create an instance of {@link AnalyseGraph }
     * 
     */
    public AnalyseGraph createAnalyseGraph() {
        return new AnalyseGraph();
    }

    /**
     * Create an instance of {@link AnalyseGraphResponse }
     * 
     */
    public AnalyseGraphResponse createAnalyseGraphResponse() {
        return new AnalyseGraphResponse();
    }

    /**
     * Create an instance of {@link TransformationPlan }
     * 
     */
    public TransformationPlan createTransformationPlan() {
        return new TransformationPlan();
    }

    /**
     * Create an instance of {@link EncryptText }
     * 
     */
    public EncryptText createEncryptText() {
        return new EncryptText();
    }

    /**
     * Create an instance of {@link EncryptTextResponse }
     * 
     */
    public EncryptTextResponse createEncryptTextResponse() {
        return new EncryptTextResponse();
    }

    /**
     * Create an instance of {@link IsSecureParamPasswdAvailable }
     * 
     */
    public IsSecureParamPasswdAvailable createIsSecureParamPasswdAvailable() {
        return new IsSecureParamPasswdAvailable();
    }

    /**
     * Create an instance of {@link IsSecureParamPasswdAvailableResponse }
     * 
     */
    public IsSecureParamPasswdAvailableResponse createIsSecureParamPasswdAvailableResponse() {
        return new IsSecureParamPasswdAvailableResponse();
    }

    /**
     * Create an instance of {@link UpdateSecureParamPasswd }
     * 
     */
    public UpdateSecureParamPasswd createUpdateSecureParamPasswd() {
        return new UpdateSecureParamPasswd();
    }

    /**
     * Create an instance of {@link UpdateSecureParamPasswdResponse }
     * 
     */
    public UpdateSecureParamPasswdResponse createUpdateSecureParamPasswdResponse() {
        return new UpdateSecureParamPasswdResponse();
    }

    /**
     * Create an instance of {@link UpdateSecureParamPasswdFault }
     * 
     */
    public UpdateSecureParamPasswdFault createUpdateSecureParamPasswdFault() {
        return new UpdateSecureParamPasswdFault();
    }

    /**
     * Create an instance of {@link ExportServerConfiguration }
     * 
     */
    public ExportServerConfiguration createExportServerConfiguration() {
        return new ExportServerConfiguration();
    }

    /**
     * Create an instance of {@link ConfigurationExportOptions }
     * 
     */
    public ConfigurationExportOptions createConfigurationExportOptions() {
        return new ConfigurationExportOptions();
    }

    /**
     * Create an instance of {@link ExportServerConfigurationResponse }
     * 
     */
    public ExportServerConfigurationResponse createExportServerConfigurationResponse() {
        return new ExportServerConfigurationResponse();
    }

    /**
     * Create an instance of {@link ExportServerConfigurationFault }
     * 
     */
    public ExportServerConfigurationFault createExportServerConfigurationFault() {
        return new ExportServerConfigurationFault();
    }

    /**
     * Create an instance of {@link ImportServerConfiguration }
     * 
     */
    public ImportServerConfiguration createImportServerConfiguration() {
        return new ImportServerConfiguration();
    }

    /**
     * Create an instance of {@link ImportServerConfigurationOptions }
     * 
     */
    public ImportServerConfigurationOptions createImportServerConfigurationOptions() {
        return new ImportServerConfigurationOptions();
    }

    /**
     * Create an instance of {@link ImportServerConfigurationResponse }
     * 
     */
    public ImportServerConfigurationResponse createImportServerConfigurationResponse() {
        return new ImportServerConfigurationResponse();
    }

    /**
     * Create an instance of {@link ImportServerConfigurationResult }
     * 
     */
    public ImportServerConfigurationResult createImportServerConfigurationResult() {
        return new ImportServerConfigurationResult();
    }

    /**
     * Create an instance of {@link ImportServerConfigurationFault }
     * 
     */
    public ImportServerConfigurationFault createImportServerConfigurationFault() {
        return new ImportServerConfigurationFault();
    }

    /**
     * Create an instance of {@link DecryptText }
     * 
     */
    public DecryptText createDecryptText() {
        return new DecryptText();
    }

    /**
     * Create an instance of {@link DecryptTextResponse }
     * 
     */
    public DecryptTextResponse createDecryptTextResponse() {
        return new DecryptTextResponse();
    }

    /**
     * Create an instance of {@link GetCloverVersion }
     * 
     */
    public GetCloverVersion createGetCloverVersion() {
        return new GetCloverVersion();
    }

    /**
     * Create an instance of {@link GetCloverVersionResponse }
     * 
     */
    public GetCloverVersionResponse createGetCloverVersionResponse() {
        return new GetCloverVersionResponse();
    }

    /**
     * Create an instance of {@link GetDataSetMetadata }
     * 
     */
    public GetDataSetMetadata createGetDataSetMetadata() {
        return new GetDataSetMetadata();
    }

    /**
     * Create an instance of {@link GetDataSetMetadataResponse }
     * 
     */
    public GetDataSetMetadataResponse createGetDataSetMetadataResponse() {
        return new GetDataSetMetadataResponse();
    }

    /**
     * Create an instance of {@link GetDataSetMetadataFault }
     * 
     */
    public GetDataSetMetadataFault createGetDataSetMetadataFault() {
        return new GetDataSetMetadataFault();
    }

    /**
     * Create an instance of {@link GetEdgeDebugMetadata }
     * 
     */
    public GetEdgeDebugMetadata createGetEdgeDebugMetadata() {
        return new GetEdgeDebugMetadata();
    }

    /**
     * Create an instance of {@link GetEdgeDebugMetadataResponse }
     * 
     */
    public GetEdgeDebugMetadataResponse createGetEdgeDebugMetadataResponse() {
        return new GetEdgeDebugMetadataResponse();
    }

    /**
     * Create an instance of {@link GetEdgeDebugMetadataFault }
     * 
     */
    public GetEdgeDebugMetadataFault createGetEdgeDebugMetadataFault() {
        return new GetEdgeDebugMetadataFault();
    }

    /**
     * Create an instance of {@link GetJobExecutionHierarchy }
     * 
     */
    public GetJobExecutionHierarchy createGetJobExecutionHierarchy() {
        return new GetJobExecutionHierarchy();
    }

    /**
     * Create an instance of {@link GetJobExecutionHierarchyResponse }
     * 
     */
    public GetJobExecutionHierarchyResponse createGetJobExecutionHierarchyResponse() {
        return new GetJobExecutionHierarchyResponse();
    }

    /**
     * Create an instance of {@link ExecutionHierarchy }
     * 
     */
    public ExecutionHierarchy createExecutionHierarchy() {
        return new ExecutionHierarchy();
    }

    /**
     * Create an instance of {@link GetJobExecutionHierarchyFault }
     * 
     */
    public GetJobExecutionHierarchyFault createGetJobExecutionHierarchyFault() {
        return new GetJobExecutionHierarchyFault();
    }

    /**
     * Create an instance of {@link ValidateClasspath }
     * 
     */
    public ValidateClasspath createValidateClasspath() {
        return new ValidateClasspath();
    }

    /**
     * Create an instance of {@link ValidateClasspathResponse }
     * 
     */
    public ValidateClasspathResponse createValidateClasspathResponse() {
        return new ValidateClasspathResponse();
    }

    /**
     * Create an instance of {@link ClasspathError }
     * 
     */
    public ClasspathError createClasspathError() {
        return new ClasspathError();
    }

    /**
     * Create an instance of {@link ValidateClasspathFault }
     * 
     */
    public ValidateClasspathFault createValidateClasspathFault() {
        return new ValidateClasspathFault();
    }

    /**
     * Create an instance of {@link SynchronizeStorageIndex }
     * 
     */
    public SynchronizeStorageIndex createSynchronizeStorageIndex() {
        return new SynchronizeStorageIndex();
    }

    /**
     * Create an instance of {@link FileFilter }
     * 
     */
    public FileFilter createFileFilter() {
        return new FileFilter();
    }

    /**
     * Create an instance of {@link SynchronizeStorageIndexResponse }
     * 
     */
    public SynchronizeStorageIndexResponse createSynchronizeStorageIndexResponse() {
        return new SynchronizeStorageIndexResponse();
    }

    /**
     * Create an instance of {@link FileDifference }
     * 
     */
    public FileDifference createFileDifference() {
        return new FileDifference();
    }

    /**
     * Create an instance of {@link SynchronizeStorageIndexFault }
     * 
     */
    public SynchronizeStorageIndexFault createSynchronizeStorageIndexFault() {
        return new SynchronizeStorageIndexFault();
    }

    /**
     * Create an instance of {@link StartPropagateMetadataOperation }
     * 
     */
    public StartPropagateMetadataOperation createStartPropagateMetadataOperation() {
        return new StartPropagateMetadataOperation();
    }

    /**
     * Create an instance of {@link StartPropagateDataConnectorMetadataOperation }
     * 
     */
    public StartPropagateDataConnectorMetadataOperation createStartPropagateDataConnectorMetadataOperation() {
        return new StartPropagateDataConnectorMetadataOperation();
    }

    /**
     * Create an instance of {@link StartPropagateMetadataOperationResponse }
     * 
     */
    public StartPropagateMetadataOperationResponse createStartPropagateMetadataOperationResponse() {
        return new StartPropagateMetadataOperationResponse();
    }

    /**
     * Create an instance of {@link StartPropagateMetadataOperationFault }
     * 
     */
    public StartPropagateMetadataOperationFault createStartPropagateMetadataOperationFault() {
        return new StartPropagateMetadataOperationFault();
    }

    /**
     * Create an instance of {@link GetPropagateMetadataOperationResult }
     * 
     */
    public GetPropagateMetadataOperationResult createGetPropagateMetadataOperationResult() {
        return new GetPropagateMetadataOperationResult();
    }

    /**
     * Create an instance of {@link GetPropagateMetadataOperationResultResponse }
     * 
     */
    public GetPropagateMetadataOperationResultResponse createGetPropagateMetadataOperationResultResponse() {
        return new GetPropagateMetadataOperationResultResponse();
    }

    /**
     * Create an instance of {@link GetPropagateMetadataOperationResultFault }
     * 
     */
    public GetPropagateMetadataOperationResultFault createGetPropagateMetadataOperationResultFault() {
        return new GetPropagateMetadataOperationResultFault();
    }

    /**
     * Create an instance of {@link AbortPropagateMetadataOperation }
     * 
     */
    public AbortPropagateMetadataOperation createAbortPropagateMetadataOperation() {
        return new AbortPropagateMetadataOperation();
    }

    /**
     * Create an instance of {@link AbortPropagateMetadataOperationResponse }
     * 
     */
    public AbortPropagateMetadataOperationResponse createAbortPropagateMetadataOperationResponse() {
        return new AbortPropagateMetadataOperationResponse();
    }

    /**
     * Create an instance of {@link AbortPropagateMetadataOperationFault }
     * 
     */
    public AbortPropagateMetadataOperationFault createAbortPropagateMetadataOperationFault() {
        return new AbortPropagateMetadataOperationFault();
    }

    /**
     * Create an instance of {@link PropagateMetadata }
     * 
     */
    public PropagateMetadata createPropagateMetadata() {
        return new PropagateMetadata();
    }

    /**
     * Create an instance of {@link PropagateMetadataResponse }
     * 
     */
    public PropagateMetadataResponse createPropagateMetadataResponse() {
        return new PropagateMetadataResponse();
    }

    /**
     * Create an instance of {@link PropagateMetadataFault }
     * 
     */
    public PropagateMetadataFault createPropagateMetadataFault() {
        return new PropagateMetadataFault();
    }

    /**
     * Create an instance of {@link FetchJndiTree }
     * 
     */
    public FetchJndiTree createFetchJndiTree() {
        return new FetchJndiTree();
    }

    /**
     * Create an instance of {@link FetchJndiTreeResponse }
     * 
     */
    public FetchJndiTreeResponse createFetchJndiTreeResponse() {
        return new FetchJndiTreeResponse();
    }

    /**
     * Create an instance of {@link JndiTreeNode }
     * 
     */
    public JndiTreeNode createJndiTreeNode() {
        return new JndiTreeNode();
    }

    /**
     * Create an instance of {@link FetchJndiTreeFault }
     * 
     */
    public FetchJndiTreeFault createFetchJndiTreeFault() {
        return new FetchJndiTreeFault();
    }

    /**
     * Create an instance of {@link GetDefaults }
     * 
     */
    public GetDefaults createGetDefaults() {
        return new GetDefaults();
    }

    /**
     * Create an instance of {@link GetDefaultsResponse }
     * 
     */
    public GetDefaultsResponse createGetDefaultsResponse() {
        return new GetDefaultsResponse();
    }

    /**
     * Create an instance of {@link GetExecutionLogEncoding }
     * 
     */
    public GetExecutionLogEncoding createGetExecutionLogEncoding() {
        return new GetExecutionLogEncoding();
    }

    /**
     * Create an instance of {@link GetExecutionLogEncodingResponse }
     * 
     */
    public GetExecutionLogEncodingResponse createGetExecutionLogEncodingResponse() {
        return new GetExecutionLogEncodingResponse();
    }

    /**
     * Create an instance of {@link PublishRestJob }
     * 
     */
    public PublishRestJob createPublishRestJob() {
        return new PublishRestJob();
    }

    /**
     * Create an instance of {@link PublishRestJobResponse }
     * 
     */
    public PublishRestJobResponse createPublishRestJobResponse() {
        return new PublishRestJobResponse();
    }

    /**
     * Create an instance of {@link PublishRestJobFault }
     * 
     */
    public PublishRestJobFault createPublishRestJobFault() {
        return new PublishRestJobFault();
    }

    /**
     * Create an instance of {@link UnpublishRestJob }
     * 
     */
    public UnpublishRestJob createUnpublishRestJob() {
        return new UnpublishRestJob();
    }

    /**
     * Create an instance of {@link UnpublishRestJobResponse }
     * 
     */
    public UnpublishRestJobResponse createUnpublishRestJobResponse() {
        return new UnpublishRestJobResponse();
    }

    /**
     * Create an instance of {@link GetPublishedRestJobs }
     * 
     */
    public GetPublishedRestJobs createGetPublishedRestJobs() {
        return new GetPublishedRestJobs();
    }

    /**
     * Create an instance of {@link GetAllPublishedRestJobs }
     * 
     */
    public GetAllPublishedRestJobs createGetAllPublishedRestJobs() {
        return new GetAllPublishedRestJobs();
    }

    /**
     * Create an instance of {@link GetPublishedRestJobsResponse }
     * 
     */
    public GetPublishedRestJobsResponse createGetPublishedRestJobsResponse() {
        return new GetPublishedRestJobsResponse();
    }

    /**
     * Create an instance of {@link RestJobInfo }
     * 
     */
    public RestJobInfo createRestJobInfo() {
        return new RestJobInfo();
    }

    /**
     * Create an instance of {@link IsRestJobPublishable }
     * 
     */
    public IsRestJobPublishable createIsRestJobPublishable() {
        return new IsRestJobPublishable();
    }

    /**
     * Create an instance of {@link IsRestJobPublishableResponse }
     * 
     */
    public IsRestJobPublishableResponse createIsRestJobPublishableResponse() {
        return new IsRestJobPublishableResponse();
    }

    /**
     * Create an instance of {@link GetServerPlatform }
     * 
     */
    public GetServerPlatform createGetServerPlatform() {
        return new GetServerPlatform();
    }

    /**
     * Create an instance of {@link GetServerPlatformResponse }
     * 
     */
    public GetServerPlatformResponse createGetServerPlatformResponse() {
        return new GetServerPlatformResponse();
    }

    /**
     * Create an instance of {@link GetSecret }
     * 
     */
    public GetSecret createGetSecret() {
        return new GetSecret();
    }

    /**
     * Create an instance of {@link GetSecretResponse }
     * 
     */
    public GetSecretResponse createGetSecretResponse() {
        return new GetSecretResponse();
    }

    /**
     * Create an instance of {@link Secret }
     * 
     */
    public Secret createSecret() {
        return new Secret();
    }

    /**
     * Create an instance of {@link GetRestJobUrlInfo }
     * 
     */
    public GetRestJobUrlInfo createGetRestJobUrlInfo() {
        return new GetRestJobUrlInfo();
    }

    /**
     * Create an instance of {@link GetRestJobUrlInfoResponse }
     * 
     */
    public GetRestJobUrlInfoResponse createGetRestJobUrlInfoResponse() {
        return new GetRestJobUrlInfoResponse();
    }

    /**
     * Create an instance of {@link RestJobUrlInfo }
     * 
     */
    public RestJobUrlInfo createRestJobUrlInfo() {
        return new RestJobUrlInfo();
    }

    /**
     * Create an instance of {@link GetAWSCredentials }
     * 
     */
    public GetAWSCredentials createGetAWSCredentials() {
        return new GetAWSCredentials();
    }

    /**
     * Create an instance of {@link GetAWSCredentialsResponse }
     * 
     */
    public GetAWSCredentialsResponse createGetAWSCredentialsResponse() {
        return new GetAWSCredentialsResponse();
    }

    /**
     * Create an instance of {@link AWSCredentials }
     * 
     */
    public AWSCredentials createAWSCredentials() {
        return new AWSCredentials();
    }

    /**
     * Create an instance of {@link RefreshAWSCredentials }
     * 
     */
    public RefreshAWSCredentials createRefreshAWSCredentials() {
        return new RefreshAWSCredentials();
    }

    /**
     * Create an instance of {@link RefreshAWSCredentialsResponse }
     * 
     */
    public RefreshAWSCredentialsResponse createRefreshAWSCredentialsResponse() {
        return new RefreshAWSCredentialsResponse();
    }

    /**
     * Create an instance of {@link GetSystemProperties }
     * 
     */
    public GetSystemProperties createGetSystemProperties() {
        return new GetSystemProperties();
    }

    /**
     * Create an instance of {@link GetSystemPropertiesResponse }
     * 
     */
    public GetSystemPropertiesResponse createGetSystemPropertiesResponse() {
        return new GetSystemPropertiesResponse();
    }

    /**
     * Create an instance of {@link GetServerLog }
     * 
     */
    public GetServerLog createGetServerLog() {
        return new GetServerLog();
    }

    /**
     * Create an instance of {@link GetServerLogResponse }
     * 
     */
    public GetServerLogResponse createGetServerLogResponse() {
        return new GetServerLogResponse();
    }

    /**
     * Create an instance of {@link GetServerLogFault }
     * 
     */
    public GetServerLogFault createGetServerLogFault() {
        return new GetServerLogFault();
    }

    /**
     * Create an instance of {@link GetClusterNodeId }
     * 
     */
    public GetClusterNodeId createGetClusterNodeId() {
        return new GetClusterNodeId();
    }

    /**
     * Create an instance of {@link GetClusterNodeIdResponse }
     * 
     */
    public GetClusterNodeIdResponse createGetClusterNodeIdResponse() {
        return new GetClusterNodeIdResponse();
    }

    /**
     * Create an instance of {@link GetSandboxRoot }
     * 
     */
    public GetSandboxRoot createGetSandboxRoot() {
        return new GetSandboxRoot();
    }

    /**
     * Create an instance of {@link GetSandboxRootResponse }
     * 
     */
    public GetSandboxRootResponse createGetSandboxRootResponse() {
        return new GetSandboxRootResponse();
    }

    /**
     * Create an instance of {@link GetSandboxRootFault }
     * 
     */
    public GetSandboxRootFault createGetSandboxRootFault() {
        return new GetSandboxRootFault();
    }

    /**
     * Create an instance of {@link GetLibrariesResponse }
     * 
     */
    public GetLibrariesResponse createGetLibrariesResponse() {
        return new GetLibrariesResponse();
    }

    /**
     * Create an instance of {@link LibraryInfo }
     * 
     */
    public LibraryInfo createLibraryInfo() {
        return new LibraryInfo();
    }

    /**
     * Create an instance of {@link GetDataSets }
     * 
     */
    public GetDataSets createGetDataSets() {
        return new GetDataSets();
    }

    /**
     * Create an instance of {@link GetDataSetsResponse }
     * 
     */
    public GetDataSetsResponse createGetDataSetsResponse() {
        return new GetDataSetsResponse();
    }

    /**
     * Create an instance of {@link DataSetInfo }
     * 
     */
    public DataSetInfo createDataSetInfo() {
        return new DataSetInfo();
    }

    /**
     * Create an instance of {@link GraphTracking }
     * 
     */
    public GraphTracking createGraphTracking() {
        return new GraphTracking();
    }

    /**
     * Create an instance of {@link PhaseTracking }
     * 
     */
    public PhaseTracking createPhaseTracking() {
        return new PhaseTracking();
    }

    /**
     * Create an instance of {@link NodeTracking }
     * 
     */
    public NodeTracking createNodeTracking() {
        return new NodeTracking();
    }

    /**
     * Create an instance of {@link PortTracking }
     * 
     */
    public PortTracking createPortTracking() {
        return new PortTracking();
    }

    /**
     * Create an instance of {@link WSProperty }
     * 
     */
    public WSProperty createWSProperty() {
        return new WSProperty();
    }

    /**
     * Create an instance of {@link WorkerPlan }
     * 
     */
    public WorkerPlan createWorkerPlan() {
        return new WorkerPlan();
    }

    /**
     * Create an instance of {@link WorkerId }
     * 
     */
    public WorkerId createWorkerId() {
        return new WorkerId();
    }

    /**
     * Create an instance of {@link SubgraphInfo }
     * 
     */
    public SubgraphInfo createSubgraphInfo() {
        return new SubgraphInfo();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://server.tordarel.com/CloverServerWS/", name = "GetCheckConfigOperationResult_fault")
    public JAXBElement<Object> createGetCheckConfigOperationResultFault(Object value) {
        // The declared type is Object.class, so any value is accepted and no schema type is
        // enforced for this fault element. The scope argument null marks the declaration as
        // global. JAXBElement also accepts a null value.
        return new JAXBElement<Object>(_GetCheckConfigOperationResultFault_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://server.tordarel.com/CloverServerWS/", name = "GetValidateConnectionOperationResult_fault")
    public JAXBElement<Object> createGetValidateConnectionOperationResultFault(Object value) {
        // As with the other "_fault" elements, the content is typed as Object, so callers must
        // pass a value that the JAXB context can marshal.
        return new JAXBElement<Object>(_GetValidateConnectionOperationResultFault_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://server.tordarel.com/CloverServerWS/", name = "GenerateOAuth2AuthorizationUrlResponse_fault")
    public JAXBElement<Object> createGenerateOAuth2AuthorizationUrlResponseFault(Object value) {
        // Global scope, signalled by null, means this element is not tied to one enclosing class.
        // It resolves by its QName alone.
        return new JAXBElement<Object>(_GenerateOAuth2AuthorizationUrlResponseFault_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://server.tordarel.com/CloverServerWS/", name = "IsOAuth2ConnectionAuthorizedResponse_fault")
    public JAXBElement<Object> createIsOAuth2ConnectionAuthorizedResponseFault(Object value) {
        // The QName in the new JAXBElement must be the same constant that the @XmlElementDecl
        // above it names. Otherwise the marshalled and the unmarshalled element names differ.
        return new JAXBElement<Object>(_IsOAuth2ConnectionAuthorizedResponseFault_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://server.tordarel.com/CloverServerWS/", name = "GenerateOAuth2DefaultRedirectUrlResponse_fault")
    public JAXBElement<Object> createGenerateOAuth2DefaultRedirectUrlResponseFault(Object value) {
        // A new JAXBElement wraps the caller's value on every call. Both the shared QName and
        // Object.class stay fixed.
        return new JAXBElement<Object>(_GenerateOAuth2DefaultRedirectUrlResponseFault_QNAME, Object.class, null, value);
    }

}
