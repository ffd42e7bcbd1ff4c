/*
 * Declares a JAX-WS SOAP endpoint interface in which every method maps to one operation through
 * its operation name, SOAP action and generated request and response wrapper classes, and each
 * parameter to a wrapper element with an empty namespace. A client calls login first, then passes
 * the session token from the returned Session to almost every other operation until logout ends
 * that session. Long tasks use handles: executeGraph returns a run ID for status, log, tracking
 * and kill calls. Each check-config, validate-connection and propagate-metadata start call returns
 * a handle for its result and abort calls, and prepareDataView returns one for fetchDataView and
 * disposeDataView. Most operations that can fail declare a generated fault exception.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * TordaRel-Server
 */
@WebService(name = "CloverServerWS", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
@XmlSeeAlso({
    // Lists the generated object factories so that a JAXB context built from this interface also
    // binds the types those factories create, from this package and from the debug model package.
    // The types a factory creates can then be marshalled and unmarshalled even when no method
    // signature names them. A new factory whose types must cross this endpoint belongs in this
    // list.
    ObjectFactory.class,
    com.tordarel.server.api.debug.generated.model.ObjectFactory.class
})
public interface CloverServerWS {


    /**
     * Use calls to other web service methods to perform user actions.Login into the DataServices.Returns session Id, which is used in each next call.
     * 
     * @param locale
     * @param username
     * @param password
     * @return
     *     returns com.tordarel.server.api.webservice.generated.Session
     */
    @WebMethod(operationName = "Login", action = "http://server.tordarel.com/CloverServerWS/Login")
    @WebResult(name = "session", targetNamespace = "")
    @RequestWrapper(localName = "Login", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.Login")
    @ResponseWrapper(localName = "LoginResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.LoginResponse")
    public Session login(
        @WebParam(name = "username", targetNamespace = "")
        String username,
        @WebParam(name = "password", targetNamespace = "")
        String password,
        @WebParam(name = "locale", targetNamespace = "")
        String locale);

    /**
     * Returns list of sandboxes enabled to the current user.
     * 
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.SandboxInfo>
     */
    @WebMethod(operationName = "GetSandboxes", action = "http://server.tordarel.com/CloverServerWS/GetSandboxes")
    @WebResult(name = "sandboxes", targetNamespace = "")
    @RequestWrapper(localName = "GetSandboxes", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxes")
    @ResponseWrapper(localName = "GetSandboxesResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxesResponse")
    public List<SandboxInfo> getSandboxes(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * Returns list of sandboxes and libraries (if allowed by server) enabled to the current user.
     * 
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.SandboxInfo>
     */
    @WebMethod(operationName = "GetSandboxesAndLibraries", action = "http://server.tordarel.com/CloverServerWS/GetSandboxesAndLibraries")
    @WebResult(name = "sandboxes", targetNamespace = "")
    @RequestWrapper(localName = "GetSandboxesAndLibraries", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxesAndLibraries")
    @ResponseWrapper(localName = "GetSandboxesAndLibrariesResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxesAndLibrariesResponse")
    public List<SandboxInfo> getSandboxesAndLibraries(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * 
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.LibraryInfo>
     */
    @WebMethod(operationName = "GetLibraries", action = "http://server.tordarel.com/CloverServerWS/GetLibraries")
    @WebResult(name = "Libraries", targetNamespace = "")
    @RequestWrapper(localName = "GetLibraries", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetLibraries")
    @ResponseWrapper(localName = "GetLibrariesResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetLibrariesResponse")
    public List<LibraryInfo> getLibraries(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * Returns sandbox for sandboxCode.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @return
     *     returns com.tordarel.server.api.webservice.generated.SandboxInfo
     */
    @WebMethod(operationName = "GetSandbox", action = "http://server.tordarel.com/CloverServerWS/GetSandbox")
    @WebResult(name = "sandbox", targetNamespace = "")
    @RequestWrapper(localName = "GetSandbox", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandbox")
    @ResponseWrapper(localName = "GetSandboxResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxResponse")
    public SandboxInfo getSandbox(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode);

    /**
     * Returns user with userName.
     * 
     * @param sessionToken
     * @param userName
     * @return
     *     returns com.tordarel.server.api.webservice.generated.UserInfo
     */
    @WebMethod(operationName = "GetUser", action = "http://server.tordarel.com/CloverServerWS/GetUser")
    @WebResult(name = "user", targetNamespace = "")
    @RequestWrapper(localName = "GetUser", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetUser")
    @ResponseWrapper(localName = "GetUserResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetUserResponse")
    public UserInfo getUser(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "userName", targetNamespace = "")
        String userName);

    /**
     * Download content of the file on filePath in sandbox sandboxCode. If file does not exists it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param filePath
     * @return
     *     returns javax.activation.DataHandler
     * @throws DownloadFileContentFaultMsg
     */
    @WebMethod(operationName = "DownloadFileContent", action = "http://server.tordarel.com/CloverServerWS/DownloadFileContent")
    @WebResult(name = "fileContent", targetNamespace = "")
    @RequestWrapper(localName = "DownloadFileContent", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DownloadFileContent")
    @ResponseWrapper(localName = "DownloadFileContentResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DownloadFileContentResponse")
    public DataHandler downloadFileContent(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "filePath", targetNamespace = "")
        String filePath)
        throws DownloadFileContentFaultMsg
    ;

    /**
     * Logs out user. Invalidates HttpSession, subsequent request is treated as unauthorized.
     * 
     * @param sessionToken
     * @throws LogoutFaultMsg
     */
    @WebMethod(operationName = "Logout", action = "http://server.tordarel.com/CloverServerWS/Logout")
    @RequestWrapper(localName = "Logout", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.Logout")
    @ResponseWrapper(localName = "LogoutResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.LogoutResponse")
    public void logout(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken)
        throws LogoutFaultMsg
    ;

    /**
     * List all files in a folder.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param folderPath
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.FileInfo>
     * @throws ListFilesFaultMsg
     */
    @WebMethod(operationName = "ListFiles", action = "http://server.tordarel.com/CloverServerWS/ListFiles")
    @WebResult(name = "files", targetNamespace = "")
    @RequestWrapper(localName = "ListFiles", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ListFiles")
    @ResponseWrapper(localName = "ListFilesResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ListFilesResponse")
    public List<FileInfo> listFiles(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "folderPath", targetNamespace = "")
        String folderPath)
        throws ListFilesFaultMsg
    ;

    /**
     * Upload content of the file to filePath in sandbox sandboxCode.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param filePath
     * @param append
     * @param lastModified
     * @param content
     * @return
     *     returns java.lang.String
     * @throws UploadFileContentFaultMsg
     */
    @WebMethod(operationName = "UploadFileContent", action = "http://server.tordarel.com/CloverServerWS/UploadFileContent")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "UploadFileContent", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.UploadFileContent")
    @ResponseWrapper(localName = "UploadFileContentResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.UploadFileContentResponse")
    public String uploadFileContent(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "filePath", targetNamespace = "")
        String filePath,
        @WebParam(name = "append", targetNamespace = "")
        Boolean append,
        @WebParam(name = "lastModified", targetNamespace = "")
        Long lastModified,
        @WebParam(name = "content", targetNamespace = "")
        DataHandler content)
        throws UploadFileContentFaultMsg
    ;

    /**
     * Copies a file between sandboxes. If target file does exist, it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param sourceFilePath
     * @param targetSandboxCode
     * @param targetFilePath
     * @param sourceSandboxCode
     * @return
     *     returns com.tordarel.server.api.webservice.generated.FileInfo
     * @throws CopySandboxFileFaultMsg
     */
    @WebMethod(operationName = "CopySandboxFile", action = "http://server.tordarel.com/CloverServerWS/CopySandboxFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "CopySandboxFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CopySandboxFile")
    @ResponseWrapper(localName = "CopySandboxFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CopySandboxFileResponse")
    public FileInfo copySandboxFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sourceSandboxCode", targetNamespace = "")
        String sourceSandboxCode,
        @WebParam(name = "sourceFilePath", targetNamespace = "")
        String sourceFilePath,
        @WebParam(name = "targetSandboxCode", targetNamespace = "")
        String targetSandboxCode,
        @WebParam(name = "targetFilePath", targetNamespace = "")
        String targetFilePath)
        throws CopySandboxFileFaultMsg
    ;

    /**
     * Copies a file. If target file does exist, it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param sourceFilePath
     * @param targetSandboxCode
     * @param targetFilePath
     * @param sourceSandboxCode
     * @return
     *     returns java.lang.String
     * @throws CopyFileFaultMsg
     */
    @WebMethod(operationName = "CopyFile", action = "http://server.tordarel.com/CloverServerWS/CopyFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "CopyFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CopyFile")
    @ResponseWrapper(localName = "CopyFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CopyFileResponse")
    public String copyFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sourceSandboxCode", targetNamespace = "")
        String sourceSandboxCode,
        @WebParam(name = "sourceFilePath", targetNamespace = "")
        String sourceFilePath,
        @WebParam(name = "targetSandboxCode", targetNamespace = "")
        String targetSandboxCode,
        @WebParam(name = "targetFilePath", targetNamespace = "")
        String targetFilePath)
        throws CopyFileFaultMsg
    ;

    /**
     * Create a file. If a file with the same name already exists it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param filePath
     * @return
     *     returns com.tordarel.server.api.webservice.generated.FileInfo
     * @throws CreateSandboxFileFaultMsg
     */
    @WebMethod(operationName = "CreateSandboxFile", action = "http://server.tordarel.com/CloverServerWS/CreateSandboxFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "CreateSandboxFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateSandboxFile")
    @ResponseWrapper(localName = "CreateSandboxFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateSandboxFileResponse")
    public FileInfo createSandboxFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "filePath", targetNamespace = "")
        String filePath)
        throws CreateSandboxFileFaultMsg
    ;

    /**
     * Create a file.Returns true if the file was created successfully.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param filePath
     * @return
     *     returns boolean
     * @throws CreateFileFaultMsg
     */
    @WebMethod(operationName = "CreateFile", action = "http://server.tordarel.com/CloverServerWS/CreateFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "CreateFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateFile")
    @ResponseWrapper(localName = "CreateFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateFileResponse")
    public boolean createFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "filePath", targetNamespace = "")
        String filePath)
        throws CreateFileFaultMsg
    ;

    /**
     * Create a folder. If a folder with the same name already exists it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param folderPath
     * @return
     *     returns boolean
     * @throws CreateFolderFaultMsg
     */
    @WebMethod(operationName = "CreateFolder", action = "http://server.tordarel.com/CloverServerWS/CreateFolder")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "CreateFolder", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateFolder")
    @ResponseWrapper(localName = "CreateFolderResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateFolderResponse")
    public boolean createFolder(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "folderPath", targetNamespace = "")
        String folderPath)
        throws CreateFolderFaultMsg
    ;

    /**
     * Delete a file or a folder.If folder is not empty SOAP Fault is returned.
     * 
     * @param sessionToken
     * @param lastModified
     * @param sandboxCode
     * @param filePath
     * @return
     *     returns java.lang.String
     * @throws DeleteFileFaultMsg
     */
    @WebMethod(operationName = "DeleteFile", action = "http://server.tordarel.com/CloverServerWS/DeleteFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "DeleteFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DeleteFile")
    @ResponseWrapper(localName = "DeleteFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DeleteFileResponse")
    public String deleteFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "filePath", targetNamespace = "")
        String filePath,
        @WebParam(name = "lastModified", targetNamespace = "")
        Long lastModified)
        throws DeleteFileFaultMsg
    ;

    /**
     * Moves a file between sandboxes. If target file does exist, it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param targetSandboxCode
     * @param targetPath
     * @param sourcePath
     * @param sourceSandboxCode
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.FileInfo>
     * @throws MoveSandboxFileFaultMsg
     */
    @WebMethod(operationName = "MoveSandboxFile", action = "http://server.tordarel.com/CloverServerWS/MoveSandboxFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "MoveSandboxFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.MoveSandboxFile")
    @ResponseWrapper(localName = "MoveSandboxFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.MoveSandboxFileResponse")
    public List<FileInfo> moveSandboxFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sourceSandboxCode", targetNamespace = "")
        String sourceSandboxCode,
        @WebParam(name = "sourcePath", targetNamespace = "")
        String sourcePath,
        @WebParam(name = "targetSandboxCode", targetNamespace = "")
        String targetSandboxCode,
        @WebParam(name = "targetPath", targetNamespace = "")
        String targetPath)
        throws MoveSandboxFileFaultMsg
    ;

    /**
     * Moves a file. If target file does exist, it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param targetSandboxCode
     * @param targetPath
     * @param sourcePath
     * @param sourceSandboxCode
     * @return
     *     returns java.lang.String
     * @throws MoveFileFaultMsg
     */
    @WebMethod(operationName = "MoveFile", action = "http://server.tordarel.com/CloverServerWS/MoveFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "MoveFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.MoveFile")
    @ResponseWrapper(localName = "MoveFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.MoveFileResponse")
    public String moveFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sourceSandboxCode", targetNamespace = "")
        String sourceSandboxCode,
        @WebParam(name = "sourcePath", targetNamespace = "")
        String sourcePath,
        @WebParam(name = "targetSandboxCode", targetNamespace = "")
        String targetSandboxCode,
        @WebParam(name = "targetPath", targetNamespace = "")
        String targetPath)
        throws MoveFileFaultMsg
    ;

    /**
     * Renames a file or directory in a sandbox.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param path
     * @param newName
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.FileInfo>
     * @throws RenameSandboxFileFaultMsg
     */
    @WebMethod(operationName = "RenameSandboxFile", action = "http://server.tordarel.com/CloverServerWS/RenameSandboxFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "RenameSandboxFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.RenameSandboxFile")
    @ResponseWrapper(localName = "RenameSandboxFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.RenameSandboxFileResponse")
    public List<FileInfo> renameSandboxFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "path", targetNamespace = "")
        String path,
        @WebParam(name = "newName", targetNamespace = "")
        String newName)
        throws RenameSandboxFileFaultMsg
    ;

    /**
     * Renames a file. The original folder is used.  If target file does exist, it returns SOAP Fault.
     * 
     * @param sessionToken
     * @param path
     * @param sandboxCode
     * @param newName
     * @return
     *     returns java.lang.String
     * @throws RenameFileFaultMsg
     */
    @WebMethod(operationName = "RenameFile", action = "http://server.tordarel.com/CloverServerWS/RenameFile")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "RenameFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.RenameFile")
    @ResponseWrapper(localName = "RenameFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.RenameFileResponse")
    public String renameFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "path", targetNamespace = "")
        String path,
        @WebParam(name = "newName", targetNamespace = "")
        String newName)
        throws RenameFileFaultMsg
    ;

    /**
     * Returns FileInfo for a file/folder in sandbox.
     * 
     * @param sessionToken
     * @param path
     * @param sandboxCode
     * @return
     *     returns com.tordarel.server.api.webservice.generated.FileInfo
     * @throws GetFileFaultMsg
     */
    @WebMethod(operationName = "GetFile", action = "http://server.tordarel.com/CloverServerWS/GetFile")
    @WebResult(name = "file", targetNamespace = "")
    @RequestWrapper(localName = "GetFile", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetFile")
    @ResponseWrapper(localName = "GetFileResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetFileResponse")
    public FileInfo getFile(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "path", targetNamespace = "")
        String path)
        throws GetFileFaultMsg
    ;

    /**
     * @param directoryPath directory path that should be deleted.
     * @return
     *     returns java.lang.String
     * @throws DeleteDirectoryFaultMsg
     */
    @WebMethod(operationName = "DeleteDirectory", action = "http://server.tordarel.com/CloverServerWS/DeleteDirectory")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "DeleteDirectory", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DeleteDirectory")
    @ResponseWrapper(localName = "DeleteDirectoryResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DeleteDirectoryResponse")
    public String deleteDirectory(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "directoryPath", targetNamespace = "")
        String directoryPath)
        throws DeleteDirectoryFaultMsg
    ;

    /**
     * Execute job in sandbox. If job execution fails it immediately returns SOAP Fault. Job is executed asynchronously. If execution is successfully started, runId (persistent long identifier) is returned. It can be used to check job status later. Return SOAP Fault, if job does not exist.
     * 
     * @param graphFile
     * @param sessionToken
     * @param debugEnabled
     * @param runtimeContext
     * @param sandboxCode
     * @param graphProperties
     * @param HttpRequestMockup
     * @param DebugOptions
     * @return
     *     returns long
     * @throws ExecuteGraphFaultMsg
     */
    @WebMethod(operationName = "ExecuteGraph", action = "http://server.tordarel.com/CloverServerWS/ExecuteGraph")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "ExecuteGraph", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ExecuteGraph")
    @ResponseWrapper(localName = "ExecuteGraphResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ExecuteGraphResponse")
    public long executeGraph(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphFile,
        @WebParam(name = "debugEnabled", targetNamespace = "")
        boolean debugEnabled,
        @WebParam(name = "graphProperties", targetNamespace = "")
        WSProperties graphProperties,
        @WebParam(name = "runtimeContext", targetNamespace = "")
        WSProperties runtimeContext,
        @WebParam(name = "DebugOptions", targetNamespace = "")
        ExecuteGraph.DebugOptions DebugOptions,
        @WebParam(name = "HttpRequestMockup", targetNamespace = "")
        ExecuteGraph.HttpRequestMockup HttpRequestMockup)
        throws ExecuteGraphFaultMsg
    ;

    /**
     * Get content of graph execution output/error log of graph with runId executed in sandboxCode. If log does not exist or it is empty, empty string is returned. If offset exceeds size of the log empty string is returned also.
     * 
     * @param sessionToken
     * @param runID
     * @param offset
     * @return
     *     returns javax.activation.DataHandler
     * @throws GetGraphExecutionLogFaultMsg
     */
    @WebMethod(operationName = "GetGraphExecutionLog", action = "http://server.tordarel.com/CloverServerWS/GetGraphExecutionLog")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetGraphExecutionLog", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphExecutionLog")
    @ResponseWrapper(localName = "GetGraphExecutionLogResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphExecutionLogResponse")
    public DataHandler getGraphExecutionLog(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long runID,
        @WebParam(name = "offset", targetNamespace = "")
        long offset)
        throws GetGraphExecutionLogFaultMsg
    ;

    /**
     * Set the last modified time of given file
     * 
     * @param sessionToken
     * @param lastModified
     * @param sandboxCode
     * @param path
     * @return
     *     returns java.lang.String
     * @throws SetLastModifiedFaultMsg
     */
    @WebMethod(operationName = "SetLastModified", action = "http://server.tordarel.com/CloverServerWS/SetLastModified")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "SetLastModified", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.SetLastModified")
    @ResponseWrapper(localName = "SetLastModifiedResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.SetLastModifiedResponse")
    public String setLastModified(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "path", targetNamespace = "")
        String path,
        @WebParam(name = "lastModified", targetNamespace = "")
        long lastModified)
        throws SetLastModifiedFaultMsg
    ;

    /**
     * Get execution tracking for runId.
     * 
     * @param sessionToken
     * @param runID
     * @return
     *     returns com.tordarel.server.api.webservice.generated.GraphTrackingHierarchy
     * @throws GetGraphTrackingFaultMsg
     */
    @WebMethod(operationName = "GetGraphTracking", action = "http://server.tordarel.com/CloverServerWS/GetGraphTracking")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetGraphTracking", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphTracking")
    @ResponseWrapper(localName = "GetGraphTrackingResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphTrackingResponse")
    public GraphTrackingHierarchy getGraphTracking(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long runID)
        throws GetGraphTrackingFaultMsg
    ;

    /**
     * Get execution results for graph, identified by runId. If job is finished, the job result is returned immediately. If job is currently running, method can wait for finish or at least specified status, in waitTimeout milliseconds for join. If waitForStatus is "DONE" it waits only for finished job, if waitForStatus is "RUNNING" it waits also for running status. If job is running and is waits, it return the RUNNING status. If waitForStatus is "NONE" or anything else, or waitTimeout passes, it return current status. If setting of waitForStatus attribute has no meaning (e.g. already finished) or is not set, the job status is simply returned. If user does not own a job which runId belongs to SOAP Fault is returned. If there is no job with runId, SOAP Fault is returned.
     * 
     * @param sessionToken
     * @param runID
     * @param waitForStatus
     * @param waitTimeout
     * @return
     *     returns com.tordarel.server.api.webservice.generated.ExecutionStatus
     * @throws GetGraphExecutionStatusFaultMsg
     */
    @WebMethod(operationName = "GetGraphExecutionStatus", action = "http://server.tordarel.com/CloverServerWS/GetGraphExecutionStatus")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetGraphExecutionStatus", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphExecutionStatus")
    @ResponseWrapper(localName = "GetGraphExecutionStatusResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphExecutionStatusResponse")
    public ExecutionStatus getGraphExecutionStatus(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long runID,
        @WebParam(name = "waitForStatus", targetNamespace = "")
        String waitForStatus,
        @WebParam(name = "waitTimeout", targetNamespace = "")
        long waitTimeout)
        throws GetGraphExecutionStatusFaultMsg
    ;

    /**
     * @param waitForRelease
     * @param runID
     * @param waitForStatus
     * @param waitTimeout
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.ExecutionStatus
     * @throws GetGraphExecutionStatusFaultMsg
     */
    @WebMethod(operationName = "GetJobExecutionStatus", action = "http://server.tordarel.com/CloverServerWS/GetJobExecutionStatus")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetJobExecutionStatus", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetJobExecutionStatus")
    @ResponseWrapper(localName = "GetGraphExecutionStatusResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetGraphExecutionStatusResponse")
    public ExecutionStatus getJobExecutionStatus(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long runID,
        @WebParam(name = "waitForStatus", targetNamespace = "")
        String waitForStatus,
        @WebParam(name = "waitForRelease", targetNamespace = "")
        Boolean waitForRelease,
        @WebParam(name = "waitTimeout", targetNamespace = "")
        long waitTimeout)
        throws GetGraphExecutionStatusFaultMsg
    ;

    /**
     * KillGraph graph, identified by runId.
     * 
     * @param sessionToken
     * @param runID
     * @return
     *     returns java.lang.String
     * @throws KillGraphFaultMsg
     */
    @WebMethod(operationName = "KillGraph", action = "http://server.tordarel.com/CloverServerWS/KillGraph")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "KillGraph", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.KillGraph")
    @ResponseWrapper(localName = "KillGraphResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.KillGraphResponse")
    public String killGraph(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long runID)
        throws KillGraphFaultMsg
    ;

    /**
     * Performs check config of the graphFile and waits for its completion.
     * 
     * @param sessionToken
     * @param graphFileContent
     * @param sandboxCode
     * @param graphPath
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.ConfigurationProblem>
     * @throws GetCheckConfigResultFaultMsg
     */
    @WebMethod(operationName = "GetCheckConfigResult", action = "http://server.tordarel.com/CloverServerWS/GetCheckConfigResult")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetCheckConfigResult", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetCheckConfigResult")
    @ResponseWrapper(localName = "GetCheckConfigResultResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetCheckConfigResultResponse")
    public List<ConfigurationProblem> getCheckConfigResult(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "graphFileContent", targetNamespace = "")
        String graphFileContent)
        throws GetCheckConfigResultFaultMsg
    ;

    /**
     * Starts Check Config operation on specified graph and returns handle to the operation.
     * 
     * @param sessionToken
     * @param graphFileContent
     * @param sandboxCode
     * @param graphPath
     * @return
     *     returns long
     * @throws StartCheckConfigOperationFaultMsg
     */
    @WebMethod(operationName = "StartCheckConfigOperation", action = "http://server.tordarel.com/CloverServerWS/StartCheckConfigOperation")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "StartCheckConfigOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartCheckConfigOperation")
    @ResponseWrapper(localName = "StartCheckConfigOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartCheckConfigOperationResponse")
    public long startCheckConfigOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "graphFileContent", targetNamespace = "")
        String graphFileContent)
        throws StartCheckConfigOperationFaultMsg
    ;

    /**
     * Gets configuration problems of Check Config operation identified by specified handle. Waits until the operation is done or until timeout.
     * 
     * @param sessionToken
     * @param handle
     * @param timeout
     * @return
     *     returns com.tordarel.server.api.webservice.generated.CheckConfigOperationResult
     * @throws GetCheckConfigOperationResultFaultMsg
     */
    @WebMethod(operationName = "GetCheckConfigOperationResult", action = "http://server.tordarel.com/CloverServerWS/GetCheckConfigOperationResult")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetCheckConfigOperationResult", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetCheckConfigOperationResult")
    @ResponseWrapper(localName = "GetCheckConfigOperationResultResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetCheckConfigOperationResultResponse")
    public CheckConfigOperationResult getCheckConfigOperationResult(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        long handle,
        @WebParam(name = "timeout", targetNamespace = "")
        Long timeout)
        throws GetCheckConfigOperationResultFaultMsg
    ;

    /**
     * Aborts Check Config operation identified by specified handle.
     * 
     * @param sessionToken
     * @param handle
     * @throws AbortCheckConfigOperationFaultMsg
     */
    @WebMethod(operationName = "AbortCheckConfigOperation", action = "http://server.tordarel.com/CloverServerWS/AbortCheckConfigOperation")
    @RequestWrapper(localName = "AbortCheckConfigOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AbortCheckConfigOperation")
    @ResponseWrapper(localName = "AbortCheckConfigOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AbortCheckConfigOperationResponse")
    public void abortCheckConfigOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        long handle)
        throws AbortCheckConfigOperationFaultMsg
    ;

    /**
     * Starts validate connection operation. Returns handle of the operation.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param graphPath
     * @param properties
     * @return
     *     returns long
     * @throws StartValidateConnectionOperationFaultMsg
     */
    @WebMethod(operationName = "StartValidateConnectionOperation", action = "http://server.tordarel.com/CloverServerWS/StartValidateConnectionOperation")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "StartValidateConnectionOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartValidateConnectionOperation")
    @ResponseWrapper(localName = "StartValidateConnectionOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartValidateConnectionOperationResponse")
    public long startValidateConnectionOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "properties", targetNamespace = "")
        WSProperties properties)
        throws StartValidateConnectionOperationFaultMsg
    ;

    /**
     * Gets validate connection operation result. If handle is invalid an exception is thrown. If operation is still in progress, this call waits for operation completion or for given timeout.
     * 
     * @param sessionToken
     * @param handle
     * @param timeout
     * @return
     *     returns com.tordarel.server.api.webservice.generated.ValidateConnectionOperationResult
     * @throws GetValidateConnectionOperationResultFaultMsg
     */
    @WebMethod(operationName = "GetValidateConnectionOperationResult", action = "http://server.tordarel.com/CloverServerWS/GetValidateConnectionOperationResult")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetValidateConnectionOperationResult", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetValidateConnectionOperationResult")
    @ResponseWrapper(localName = "GetValidateConnectionOperationResultResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetValidateConnectionOperationResultResponse")
    public ValidateConnectionOperationResult getValidateConnectionOperationResult(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        long handle,
        @WebParam(name = "timeout", targetNamespace = "")
        Long timeout)
        throws GetValidateConnectionOperationResultFaultMsg
    ;

    /**
     * Aborts validate connection operation given by handle.
     * 
     * @param sessionToken
     * @param handle
     * @throws AbortValidateConnectionOperationFaultMsg
     */
    @WebMethod(operationName = "AbortValidateConnectionOperation", action = "http://server.tordarel.com/CloverServerWS/AbortValidateConnectionOperation")
    @RequestWrapper(localName = "AbortValidateConnectionOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AbortValidateConnectionOperation")
    @ResponseWrapper(localName = "AbortValidateConnectionOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AbortValidateConnectionOperationResponse")
    public void abortValidateConnectionOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        long handle)
        throws AbortValidateConnectionOperationFaultMsg
    ;

    /**
     * Generates authorization URL for given OAuth2PLUS connector. If the connector has a subflow, it will be executed prior to URL generation (if the subflow has any authorization parameters declared as input parameters, these parameters have to be passed through the properties argument).
     * 
     * @param configSandboxUrl A sandbox URL
     * @param properties A set of graph properties. Must contain property "config" referencing the configuration of the connector, which is being used. If OAuth2PLUS connector has a subflow, any additional properties required by the subflow should be included in this set.
     * @return the authorization URL
     * @throws GenerateOAuth2AuthorizationUrlFaultMsg
     */
    @WebMethod(operationName = "GenerateOAuth2AuthorizationUrl", action = "http://server.tordarel.com/CloverServerWS/GenerateOAuth2AuthorizationUrl")
    @WebResult(name = "url", targetNamespace = "")
    @RequestWrapper(localName = "GenerateOAuth2AuthorizationUrl", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GenerateOAuth2AuthorizationUrl")
    @ResponseWrapper(localName = "GenerateOAuth2AuthorizationUrlResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GenerateOAuth2AuthorizationUrlResponse")
    public String generateOAuth2AuthorizationUrl(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "configSandboxUrl", targetNamespace = "")
        String configSandboxUrl,
        @WebParam(name = "properties", targetNamespace = "")
        WSProperties properties)
        throws GenerateOAuth2AuthorizationUrlFaultMsg
    ;

    /**
     * Checks whether OAuth2PLUS connector is properly connected and wires are valid. If the connector has a subflow, it will be executed prior to check (if the subflow has any authorization parameters declared as input parameters, these parameters have to be passed through the properties argument).
     * 
     * @param configSandboxUrl A sandbox URL
     * @param properties A set of graph properties. Must contain property "config" referencing the configuration of the connector, which is being used. If OAuth2PLUS connector has a subflow, any additional properties required by the subflow should be included in this set.
     * @return A result object containing the authorization state and an optional error message.
     * @throws IsOAuth2ConnectionAuthorizedFaultMsg
     */
    @WebMethod(operationName = "IsOAuth2ConnectionAuthorized", action = "http://server.tordarel.com/CloverServerWS/IsOAuth2ConnectionAuthorized")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "IsOAuth2ConnectionAuthorized", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsOAuth2ConnectionAuthorized")
    @ResponseWrapper(localName = "IsOAuth2ConnectionAuthorizedResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsOAuth2ConnectionAuthorizedResponse")
    public IsOAuth2ConnectionAuthorizedResult isOAuth2ConnectionAuthorized(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "configSandboxUrl", targetNamespace = "")
        String configSandboxUrl,
        @WebParam(name = "properties", targetNamespace = "")
        WSProperties properties)
        throws IsOAuth2ConnectionAuthorizedFaultMsg
    ;

    /**
     * Returns the default URL OAuth2PLUS authorization service redirects user back after it was successfully authorized by the user. This URL doesn't have the domain name and needs to be prefixed according to specific installation.
     * 
     * @return the redirect URL without the domain name
     * @throws GenerateOAuth2DefaultRedirectUrlFaultMsg
     */
    @WebMethod(operationName = "GenerateOAuth2DefaultRedirectUrl", action = "http://server.tordarel.com/CloverServerWS/GenerateOAuth2DefaultRedirectUrl")
    @WebResult(name = "url", targetNamespace = "")
    @RequestWrapper(localName = "GenerateOAuth2DefaultRedirectUrl", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GenerateOAuth2DefaultRedirectUrl")
    @ResponseWrapper(localName = "GenerateOAuth2DefaultRedirectUrlResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GenerateOAuth2DefaultRedirectUrlResponse")
    public String generateOAuth2DefaultRedirectUrl(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken)
        throws GenerateOAuth2DefaultRedirectUrlFaultMsg
    ;

    /**
     * Returns data debugged on edge with the selected filter. If edgeID belongs also to "reader"  component, there is no filter applied, since this edge is saved after the filter of the reader component.
     * 
     * @param edgeID
     * @param sandboxCode
     * @param startRecord
     * @param readerRunId
     * @param writerRunId
     * @param filterExpression
     * @param recordCount
     * @param fieldSelection
     * @param graphPath
     * @param sessionToken
     * @return
     *     returns javax.activation.DataHandler
     * @throws GetEdgeDebugDataFaultMsg
     */
    @WebMethod(operationName = "GetEdgeDebugData", action = "http://server.tordarel.com/CloverServerWS/GetEdgeDebugData")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetEdgeDebugData", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetEdgeDebugData")
    @ResponseWrapper(localName = "GetEdgeDebugDataResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetEdgeDebugDataResponse")
    public DataHandler getEdgeDebugData(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "writerRunId", targetNamespace = "")
        long writerRunId,
        @WebParam(name = "readerRunId", targetNamespace = "")
        long readerRunId,
        @WebParam(name = "edgeID", targetNamespace = "")
        String edgeID,
        @WebParam(name = "startRecord", targetNamespace = "")
        int startRecord,
        @WebParam(name = "recordCount", targetNamespace = "")
        int recordCount,
        @WebParam(name = "filterExpression", targetNamespace = "")
        String filterExpression,
        @WebParam(name = "fieldSelection", targetNamespace = "")
        List<String> fieldSelection)
        throws GetEdgeDebugDataFaultMsg
    ;

    /**
     * Prepares a data view. Use the returned handle in fetchDataView and disposeDataView.
     * 
     * @param filterExpression
     * @param sandboxCode
     * @param startRecord
     * @param sessionToken
     * @param jobPath
     * @param componentId
     * @param metadataXML
     * @param jobXML
     * @return
     *     returns java.lang.String
     * @throws GetViewDataFaultMsg
     */
    @WebMethod(operationName = "PrepareDataView", action = "http://server.tordarel.com/CloverServerWS/PrepareDataView")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "PrepareDataView", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.PrepareDataView")
    @ResponseWrapper(localName = "PrepareDataViewResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.PrepareDataViewResponse")
    public String prepareDataView(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "jobPath", targetNamespace = "")
        String jobPath,
        @WebParam(name = "componentId", targetNamespace = "")
        String componentId,
        @WebParam(name = "metadataXml", targetNamespace = "")
        String metadataXML,
        @WebParam(name = "startRecord", targetNamespace = "")
        int startRecord,
        @WebParam(name = "filterExpression", targetNamespace = "")
        String filterExpression,
        @WebParam(name = "jobXml", targetNamespace = "")
        String jobXML)
        throws GetViewDataFaultMsg
    ;

    /**
     * Fetches records of the data view identified by handle.
     * 
     * @param handle
     * @param timeout
     * @param recordCount
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.FetchedData
     * @throws GetViewDataFaultMsg
     */
    @WebMethod(operationName = "FetchDataView", action = "http://server.tordarel.com/CloverServerWS/FetchDataView")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "FetchDataView", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.FetchDataView")
    @ResponseWrapper(localName = "FetchDataViewResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.FetchDataViewResponse")
    public FetchedData fetchDataView(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        String handle,
        @WebParam(name = "recordCount", targetNamespace = "")
        int recordCount,
        @WebParam(name = "timeout", targetNamespace = "")
        long timeout)
        throws GetViewDataFaultMsg
    ;

    /**
     * Disposes data view.
     * 
     * @param sessionToken
     * @param handle
     * @throws GetViewDataFaultMsg
     */
    @WebMethod(operationName = "DisposeDataView", action = "http://server.tordarel.com/CloverServerWS/DisposeDataView")
    @RequestWrapper(localName = "DisposeDataView", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DisposeDataView")
    @ResponseWrapper(localName = "DisposeDataViewResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DisposeDataViewResponse")
    public void disposeDataView(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        String handle)
        throws GetViewDataFaultMsg
    ;

    /**
     * 
     * @param in
     * @return
     *     returns java.lang.String
     * @throws EchoFault_Exception
     */
    @WebMethod(action = "http://server.tordarel.com/CloverServerWS/echo")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "echo", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.Echo")
    @ResponseWrapper(localName = "echoResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.EchoResponse")
    public String echo(
        @WebParam(name = "in", targetNamespace = "")
        String in)
        throws EchoFault_Exception
    ;

    /**
     * @param runID
     * @param sessionToken
     * @return
     *     returns java.lang.String
     * @throws KillJobFault_Exception
     */
    @WebMethod(operationName = "KillJob", action = "http://server.tordarel.com/CloverServerWS/KillJob")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "KillJob", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.KillJob")
    @ResponseWrapper(localName = "KillJobResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.KillJobResponse")
    public String killJob(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long runID)
        throws KillJobFault_Exception
    ;

    /**
     * This operation is asynchronous and returns immediately. If you wish to get the status of the kill requests you have to manually call getJobExecutionStatus(runId) for each of the killed jobs.
     * 
     * @param sessionToken
     * @param filter
     * @return
     *     returns int
     * @throws KillJobsFault_Exception
     */
    @WebMethod(operationName = "KillJobs", action = "http://server.tordarel.com/CloverServerWS/KillJobs")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "KillJobs", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.KillJobs")
    @ResponseWrapper(localName = "KillJobsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.KillJobsResponse")
    public int killJobs(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "filter", targetNamespace = "")
        KillJobFilter filter)
        throws KillJobsFault_Exception
    ;

    /**
     * Returns list of edge debug info items.
     * 
     * @param sandboxCode
     * @param runId
     * @param graphPath
     * @param sessionToken
     * @param edgeId
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.EdgeDebugInfo>
     * @throws GetEdgeDebugInfoListFault_Exception
     */
    @WebMethod(operationName = "GetEdgeDebugInfoList", action = "http://server.tordarel.com/CloverServerWS/GetEdgeDebugInfoList")
    @WebResult(name = "items", targetNamespace = "")
    @RequestWrapper(localName = "GetEdgeDebugInfoList", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetEdgeDebugInfoList")
    @ResponseWrapper(localName = "GetEdgeDebugInfoListResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetEdgeDebugInfoListResponse")
    public List<EdgeDebugInfo> getEdgeDebugInfoList(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "runId", targetNamespace = "")
        long runId,
        @WebParam(name = "edgeId", targetNamespace = "")
        String edgeId)
        throws GetEdgeDebugInfoListFault_Exception
    ;

    /**
     * @param code
     * @param location
     * @param createPath
     * @param type
     * @param name
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.SandboxInfo
     * @throws CreateSandboxFault_Exception
     */
    @WebMethod(operationName = "CreateSandbox", action = "http://server.tordarel.com/CloverServerWS/CreateSandbox")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "CreateSandbox", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateSandbox")
    @ResponseWrapper(localName = "CreateSandboxResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.CreateSandboxResponse")
    public SandboxInfo createSandbox(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "code", targetNamespace = "")
        String code,
        @WebParam(name = "name", targetNamespace = "")
        String name,
        @WebParam(name = "type", targetNamespace = "")
        SandboxDistributionType type,
        @WebParam(name = "createPath", targetNamespace = "")
        boolean createPath,
        @WebParam(name = "location", targetNamespace = "")
        List<SandboxLocationInfo> location)
        throws CreateSandboxFault_Exception
    ;

    /**
     * @param code
     * @param deleteSandboxDir
     * @param sessionToken
     * @throws DeleteSandboxFault_Exception
     */
    @WebMethod(operationName = "DeleteSandbox", action = "http://server.tordarel.com/CloverServerWS/DeleteSandbox")
    @RequestWrapper(localName = "DeleteSandbox", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DeleteSandbox")
    @ResponseWrapper(localName = "DeleteSandboxResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DeleteSandboxResponse")
    public void deleteSandbox(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "code", targetNamespace = "")
        String code,
        @WebParam(name = "deleteSandboxDir", targetNamespace = "")
        Boolean deleteSandboxDir)
        throws DeleteSandboxFault_Exception
    ;

    /**
     * @param sessionToken
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsCluster", action = "http://server.tordarel.com/CloverServerWS/IsCluster")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "IsCluster", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsCluster")
    @ResponseWrapper(localName = "IsClusterResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsClusterResponse")
    public boolean isCluster(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsPartitioning", action = "http://server.tordarel.com/CloverServerWS/IsPartitioning")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "IsPartitioning", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsPartitioning")
    @ResponseWrapper(localName = "IsPartitioningResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsPartitioningResponse")
    public boolean isPartitioning(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetTimeZone", action = "http://server.tordarel.com/CloverServerWS/GetTimeZone")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetTimeZone", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetTimeZone")
    @ResponseWrapper(localName = "GetTimeZoneResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetTimeZoneResponse")
    public String getTimeZone(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.ClusterNodeInfo>
     */
    @WebMethod(operationName = "GetClusterNodesInfo", action = "http://server.tordarel.com/CloverServerWS/GetClusterNodesInfo")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetClusterNodesInfo", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetClusterNodesInfo")
    @ResponseWrapper(localName = "GetClusterNodesInfoResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetClusterNodesInfoResponse")
    public List<ClusterNodeInfo> getClusterNodesInfo(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * Returns child jobs of the given root job run.
     * 
     * @param sessionToken
     * @param rootRunID
     * @return
     *     returns java.util.List<java.lang.Long>
     */
    @WebMethod(operationName = "GetChildJobs", action = "http://server.tordarel.com/CloverServerWS/GetChildJobs")
    @WebResult(name = "runIDs", targetNamespace = "")
    @RequestWrapper(localName = "GetChildJobs", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetChildJobs")
    @ResponseWrapper(localName = "GetChildJobsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetChildJobsResponse")
    public List<Long> getChildJobs(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "runID", targetNamespace = "")
        long rootRunID);

    /**
     * Verify the graph structure and prepare the necessary preconditions for Graph/Job run. Produces transformationPlan which is understood by executeGraph call.
     * 
     * @param sessionToken
     * @param sandboxCode
     * @param graphPath
     * @return
     *     returns com.tordarel.server.api.webservice.generated.TransformationPlan
     */
    @WebMethod(operationName = "AnalyseGraph", action = "http://server.tordarel.com/CloverServerWS/AnalyseGraph")
    @WebResult(name = "transformationPlan", targetNamespace = "")
    @RequestWrapper(localName = "AnalyseGraph", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AnalyseGraph")
    @ResponseWrapper(localName = "AnalyseGraphResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AnalyseGraphResponse")
    public TransformationPlan analyseGraph(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath);

    /**
     * @param sessionToken
     * @param text
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "EncryptText", action = "http://server.tordarel.com/CloverServerWS/EncryptText")
    @WebResult(name = "encryptedText", targetNamespace = "")
    @RequestWrapper(localName = "EncryptText", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.EncryptText")
    @ResponseWrapper(localName = "EncryptTextResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.EncryptTextResponse")
    public String encryptText(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "text", targetNamespace = "")
        String text);

    /**
     * @param sessionToken
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsSecureParamPasswdAvailable", action = "http://server.tordarel.com/CloverServerWS/IsSecureParamPasswdAvailable")
    @WebResult(name = "isAvailable", targetNamespace = "")
    @RequestWrapper(localName = "IsSecureParamPasswdAvailable", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsSecureParamPasswdAvailable")
    @ResponseWrapper(localName = "IsSecureParamPasswdAvailableResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsSecureParamPasswdAvailableResponse")
    public boolean isSecureParamPasswdAvailable(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param pwd
     * @param sessionToken
     * @throws UpdateSecureParamPasswdFault_Exception
     */
    @WebMethod(operationName = "UpdateSecureParamPasswd", action = "http://server.tordarel.com/CloverServerWS/UpdateSecureParamPasswd")
    @RequestWrapper(localName = "UpdateSecureParamPasswd", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.UpdateSecureParamPasswd")
    @ResponseWrapper(localName = "UpdateSecureParamPasswdResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.UpdateSecureParamPasswdResponse")
    public void updateSecureParamPasswd(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "pwd", targetNamespace = "")
        String pwd)
        throws UpdateSecureParamPasswdFault_Exception
    ;

    /**
     * @param options
     * @param sessionToken
     * @return
     *     returns javax.activation.DataHandler
     * @throws ExportServerConfigurationFault_Exception
     */
    @WebMethod(operationName = "ExportServerConfiguration", action = "http://server.tordarel.com/CloverServerWS/ExportServerConfiguration")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "ExportServerConfiguration", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ExportServerConfiguration")
    @ResponseWrapper(localName = "ExportServerConfigurationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ExportServerConfigurationResponse")
    public DataHandler exportServerConfiguration(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "options", targetNamespace = "")
        ConfigurationExportOptions options)
        throws ExportServerConfigurationFault_Exception
    ;

    /**
     * @param options
     * @param content
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.ImportServerConfigurationResult
     * @throws ImportServerConfigurationFault_Exception
     */
    @WebMethod(operationName = "ImportServerConfiguration", action = "http://server.tordarel.com/CloverServerWS/ImportServerConfiguration")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "ImportServerConfiguration", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ImportServerConfiguration")
    @ResponseWrapper(localName = "ImportServerConfigurationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ImportServerConfigurationResponse")
    public ImportServerConfigurationResult importServerConfiguration(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "options", targetNamespace = "")
        ImportServerConfigurationOptions options,
        @WebParam(name = "content", targetNamespace = "")
        DataHandler content)
        throws ImportServerConfigurationFault_Exception
    ;

    /**
     * @param encryptedText
     * @param sessionToken
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod(operationName = "DecryptText", action = "http://server.tordarel.com/CloverServerWS/DecryptText")
    @WebResult(name = "decryptedText", targetNamespace = "")
    @RequestWrapper(localName = "DecryptText", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DecryptText")
    @ResponseWrapper(localName = "DecryptTextResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.DecryptTextResponse")
    public List<String> decryptText(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "encryptedText", targetNamespace = "")
        List<String> encryptedText);

    /**
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetCloverVersion", action = "http://server.tordarel.com/CloverServerWS/GetCloverVersion")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetCloverVersion", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetCloverVersion")
    @ResponseWrapper(localName = "GetCloverVersionResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetCloverVersionResponse")
    public String getCloverVersion();

    /**
     * @param forWriting
     * @param dataSetCode
     * @param sessionToken
     * @return
     *     returns java.lang.String
     * @throws GetDataSetMetadataFault_Exception
     */
    @WebMethod(operationName = "GetDataSetMetadata", action = "http://server.tordarel.com/CloverServerWS/GetDataSetMetadata")
    @WebResult(name = "metadata", targetNamespace = "")
    @RequestWrapper(localName = "GetDataSetMetadata", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetDataSetMetadata")
    @ResponseWrapper(localName = "GetDataSetMetadataResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetDataSetMetadataResponse")
    public String getDataSetMetadata(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "dataSetCode", targetNamespace = "")
        String dataSetCode,
        @WebParam(name = "forWriting", targetNamespace = "")
        boolean forWriting)
        throws GetDataSetMetadataFault_Exception
    ;

    /**
     * @param edgeDebugInfo
     * @param sessionToken
     * @return
     *     returns java.lang.String
     * @throws GetEdgeDebugMetadataFault_Exception
     */
    @WebMethod(operationName = "GetEdgeDebugMetadata", action = "http://server.tordarel.com/CloverServerWS/GetEdgeDebugMetadata")
    @WebResult(name = "metadata", targetNamespace = "")
    @RequestWrapper(localName = "GetEdgeDebugMetadata", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetEdgeDebugMetadata")
    @ResponseWrapper(localName = "GetEdgeDebugMetadataResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetEdgeDebugMetadataResponse")
    public String getEdgeDebugMetadata(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "edgeDebugInfo", targetNamespace = "")
        EdgeDebugInfo edgeDebugInfo)
        throws GetEdgeDebugMetadataFault_Exception
    ;

    /**
     * @param rootRunId
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.ExecutionHierarchy
     * @throws GetJobExecutionHierarchyFault_Exception
     */
    @WebMethod(operationName = "GetJobExecutionHierarchy", action = "http://server.tordarel.com/CloverServerWS/GetJobExecutionHierarchy")
    @WebResult(name = "result", targetNamespace = "")
    @RequestWrapper(localName = "GetJobExecutionHierarchy", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetJobExecutionHierarchy")
    @ResponseWrapper(localName = "GetJobExecutionHierarchyResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetJobExecutionHierarchyResponse")
    public ExecutionHierarchy getJobExecutionHierarchy(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "rootRunId", targetNamespace = "")
        long rootRunId)
        throws GetJobExecutionHierarchyFault_Exception
    ;

    /**
     * @param sandboxCode
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.ClasspathError>
     * @throws ValidateClasspathFault_Exception
     */
    @WebMethod(operationName = "ValidateClasspath", action = "http://server.tordarel.com/CloverServerWS/ValidateClasspath")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "ValidateClasspath", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ValidateClasspath")
    @ResponseWrapper(localName = "ValidateClasspathResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.ValidateClasspathResponse")
    public List<ClasspathError> validateClasspath(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode)
        throws ValidateClasspathFault_Exception
    ;

    /**
     * @param filter
     * @param files
     * @param sandboxCode
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.FileDifference>
     * @throws SynchronizeStorageIndexFault_Exception
     */
    @WebMethod(operationName = "SynchronizeStorageIndex", action = "http://server.tordarel.com/CloverServerWS/SynchronizeStorageIndex")
    @WebResult(name = "differences", targetNamespace = "")
    @RequestWrapper(localName = "SynchronizeStorageIndex", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.SynchronizeStorageIndex")
    @ResponseWrapper(localName = "SynchronizeStorageIndexResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.SynchronizeStorageIndexResponse")
    public List<FileDifference> synchronizeStorageIndex(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "filter", targetNamespace = "")
        FileFilter filter,
        @WebParam(name = "files", targetNamespace = "")
        List<FileInfo> files)
        throws SynchronizeStorageIndexFault_Exception
    ;

    /**
     * @param graphFileContent
     * @param graphPath
     * @param sessionToken
     * @param sandboxCode
     * @return
     *     returns long
     * @throws StartPropagateMetadataOperationFault_Exception
     */
    @WebMethod(operationName = "StartPropagateMetadataOperation", action = "http://server.tordarel.com/CloverServerWS/StartPropagateMetadataOperation")
    @WebResult(name = "handle", targetNamespace = "")
    @RequestWrapper(localName = "StartPropagateMetadataOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartPropagateMetadataOperation")
    @ResponseWrapper(localName = "StartPropagateMetadataOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartPropagateMetadataOperationResponse")
    public long startPropagateMetadataOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "graphFileContent", targetNamespace = "")
        String graphFileContent)
        throws StartPropagateMetadataOperationFault_Exception
    ;

    /**
     * Start PropagateMetadataOperation identified by jobType.
     * 
     * @param graphFileContent
     * @param jobType
     * @param graphPath
     * @param sessionToken
     * @param sandboxCode
     * @return
     *     returns long
     * @throws StartPropagateMetadataOperationFault_Exception
     */
    @WebMethod(operationName = "StartPropagateDataConnectorMetadataOperation", action = "http://server.tordarel.com/CloverServerWS/StartPropagateDataConnectorMetadataOperation")
    @WebResult(name = "handle", targetNamespace = "")
    @RequestWrapper(localName = "StartPropagateDataConnectorMetadataOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartPropagateDataConnectorMetadataOperation")
    @ResponseWrapper(localName = "StartPropagateMetadataOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.StartPropagateMetadataOperationResponse")
    public long startPropagateDataConnectorMetadataOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "graphFileContent", targetNamespace = "")
        String graphFileContent,
        @WebParam(name = "jobType", targetNamespace = "")
        JobType jobType)
        throws StartPropagateMetadataOperationFault_Exception
    ;

    /**
     * @param graphPath
     * @param handle
     * @param timeout
     * @param sessionToken
     * @return an XML describing the result of the propagate metadata operation
     * @throws GetPropagateMetadataOperationResultFault_Exception
     */
    @WebMethod(operationName = "GetPropagateMetadataOperationResult", action = "http://server.tordarel.com/CloverServerWS/GetPropagateMetadataOperationResult")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetPropagateMetadataOperationResult", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetPropagateMetadataOperationResult")
    @ResponseWrapper(localName = "GetPropagateMetadataOperationResultResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetPropagateMetadataOperationResultResponse")
    public DataHandler getPropagateMetadataOperationResult(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "handle", targetNamespace = "")
        long handle,
        @WebParam(name = "timeout", targetNamespace = "")
        Long timeout)
        throws GetPropagateMetadataOperationResultFault_Exception
    ;

    /**
     * @param handle
     * @param sessionToken
     * @throws AbortPropagateMetadataOperationFault_Exception
     */
    @WebMethod(operationName = "AbortPropagateMetadataOperation", action = "http://server.tordarel.com/CloverServerWS/AbortPropagateMetadataOperation")
    @RequestWrapper(localName = "AbortPropagateMetadataOperation", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AbortPropagateMetadataOperation")
    @ResponseWrapper(localName = "AbortPropagateMetadataOperationResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.AbortPropagateMetadataOperationResponse")
    public void abortPropagateMetadataOperation(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "handle", targetNamespace = "")
        long handle)
        throws AbortPropagateMetadataOperationFault_Exception
    ;

    /**
     * @param graphFileContent
     * @param graphPath
     * @param sessionToken
     * @param sandboxCode
     * @return an XML describing the result of the propagate operation
     * @throws PropagateMetadataFault_Exception
     */
    @WebMethod(operationName = "PropagateMetadata", action = "http://server.tordarel.com/CloverServerWS/PropagateMetadata")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "PropagateMetadata", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.PropagateMetadata")
    @ResponseWrapper(localName = "PropagateMetadataResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.PropagateMetadataResponse")
    public DataHandler propagateMetadata(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "graphPath", targetNamespace = "")
        String graphPath,
        @WebParam(name = "graphFileContent", targetNamespace = "")
        String graphFileContent)
        throws PropagateMetadataFault_Exception
    ;

    /**
     * @param jobFile
     * @param startingContext
     * @param sessionToken
     * @param sandboxCode
     * @return
     *     returns com.tordarel.server.api.webservice.generated.JndiTreeNode
     * @throws FetchJndiTreeFault_Exception
     */
    @WebMethod(operationName = "FetchJndiTree", action = "http://server.tordarel.com/CloverServerWS/FetchJndiTree")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "FetchJndiTree", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.FetchJndiTree")
    @ResponseWrapper(localName = "FetchJndiTreeResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.FetchJndiTreeResponse")
    public JndiTreeNode fetchJndiTree(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "startingContext", targetNamespace = "")
        String startingContext,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "jobFile", targetNamespace = "")
        String jobFile)
        throws FetchJndiTreeFault_Exception
    ;

    /**
     * get the default properties on graph configuration
     * 
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.WSProperties
     */
    @WebMethod(operationName = "GetDefaults", action = "http://server.tordarel.com/CloverServerWS/GetDefaults")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetDefaults", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetDefaults")
    @ResponseWrapper(localName = "GetDefaultsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetDefaultsResponse")
    public WSProperties getDefaults(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * Gets the encoding used for execution logs.
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetExecutionLogEncoding", action = "http://server.tordarel.com/CloverServerWS/GetExecutionLogEncoding")
    @WebResult(name = "encoding", targetNamespace = "")
    @RequestWrapper(localName = "GetExecutionLogEncoding", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetExecutionLogEncoding")
    @ResponseWrapper(localName = "GetExecutionLogEncodingResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetExecutionLogEncodingResponse")
    public String getExecutionLogEncoding();

    /**
     * @param jobFile
     * @param sandboxCode
     * @param sessionToken
     * @return
     *     returns long
     * @throws PublishRestJobFault_Exception
     */
    @WebMethod(operationName = "PublishRestJob", action = "http://server.tordarel.com/CloverServerWS/PublishRestJob")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "PublishRestJob", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.PublishRestJob")
    @ResponseWrapper(localName = "PublishRestJobResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.PublishRestJobResponse")
    public long publishRestJob(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "jobFile", targetNamespace = "")
        String jobFile)
        throws PublishRestJobFault_Exception
    ;

    /**
     * @param jobFile
     * @param sandboxCode
     * @param sessionToken
     * @throws PublishRestJobFault_Exception
     */
    @WebMethod(operationName = "UnpublishRestJob", action = "http://server.tordarel.com/CloverServerWS/UnpublishRestJob")
    @RequestWrapper(localName = "UnpublishRestJob", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.UnpublishRestJob")
    @ResponseWrapper(localName = "UnpublishRestJobResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.UnpublishRestJobResponse")
    public void unpublishRestJob(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "jobFile", targetNamespace = "")
        String jobFile)
        throws PublishRestJobFault_Exception
    ;

    /**
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.RestJobInfo>
     */
    @WebMethod(operationName = "GetPublishedRestJobs", action = "http://server.tordarel.com/CloverServerWS/GetPublishedRestJobs")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetPublishedRestJobs", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetPublishedRestJobs")
    @ResponseWrapper(localName = "GetPublishedRestJobsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetPublishedRestJobsResponse")
    public List<RestJobInfo> getPublishedRestJobs(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     * @param skipSslConfiguration
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.RestJobInfo>
     */
    @WebMethod(operationName = "GetAllPublishedRestJobs", action = "http://server.tordarel.com/CloverServerWS/GetAllPublishedRestJobs")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetAllPublishedRestJobs", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetAllPublishedRestJobs")
    @ResponseWrapper(localName = "GetPublishedRestJobsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetPublishedRestJobsResponse")
    public List<RestJobInfo> getAllPublishedRestJobs(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "skipSslConfiguration", targetNamespace = "")
        boolean skipSslConfiguration);

    /**
     * @param restjob
     * @param sessionToken
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsRestJobPublishable", action = "http://server.tordarel.com/CloverServerWS/IsRestJobPublishable")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "IsRestJobPublishable", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsRestJobPublishable")
    @ResponseWrapper(localName = "IsRestJobPublishableResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.IsRestJobPublishableResponse")
    public boolean isRestJobPublishable(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "restjob", targetNamespace = "")
        RestJobInfo restjob);

    /**
     * Returns a code representing a generic server platform on which this server instance is running.
     * 
     * @param sessionToken
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetServerPlatform", action = "http://server.tordarel.com/CloverServerWS/GetServerPlatform")
    @WebResult(name = "serverPlatform", targetNamespace = "")
    @RequestWrapper(localName = "GetServerPlatform", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetServerPlatform")
    @ResponseWrapper(localName = "GetServerPlatformResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetServerPlatformResponse")
    public String getServerPlatform(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * 
     * @param secretManager
     * @param secretName
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.Secret
     */
    @WebMethod(operationName = "GetSecret", action = "http://server.tordarel.com/CloverServerWS/GetSecret")
    @WebResult(name = "Secret", targetNamespace = "")
    @RequestWrapper(localName = "GetSecret", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSecret")
    @ResponseWrapper(localName = "GetSecretResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSecretResponse")
    public Secret getSecret(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "secretManager", targetNamespace = "")
        String secretManager,
        @WebParam(name = "secretName", targetNamespace = "")
        String secretName);

    /**
     * @param sessionToken
     * @param jobFile
     * @param sandboxCode
     * @return
     *     returns com.tordarel.server.api.webservice.generated.RestJobUrlInfo
     */
    @WebMethod(operationName = "GetRestJobUrlInfo", action = "http://server.tordarel.com/CloverServerWS/GetRestJobUrlInfo")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetRestJobUrlInfo", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetRestJobUrlInfo")
    @ResponseWrapper(localName = "GetRestJobUrlInfoResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetRestJobUrlInfoResponse")
    public RestJobUrlInfo getRestJobUrlInfo(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode,
        @WebParam(name = "jobFile", targetNamespace = "")
        String jobFile);

    /**
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.AWSCredentials
     */
    @WebMethod(operationName = "GetAWSCredentials", action = "http://server.tordarel.com/CloverServerWS/GetAWSCredentials")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetAWSCredentials", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetAWSCredentials")
    @ResponseWrapper(localName = "GetAWSCredentialsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetAWSCredentialsResponse")
    public AWSCredentials getAWSCredentials(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     */
    @WebMethod(operationName = "RefreshAWSCredentials", action = "http://server.tordarel.com/CloverServerWS/RefreshAWSCredentials")
    @RequestWrapper(localName = "RefreshAWSCredentials", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.RefreshAWSCredentials")
    @ResponseWrapper(localName = "RefreshAWSCredentialsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.RefreshAWSCredentialsResponse")
    public void refreshAWSCredentials(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     * @return
     *     returns com.tordarel.server.api.webservice.generated.WSProperties
     */
    @WebMethod(operationName = "GetSystemProperties", action = "http://server.tordarel.com/CloverServerWS/GetSystemProperties")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetSystemProperties", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSystemProperties")
    @ResponseWrapper(localName = "GetSystemPropertiesResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSystemPropertiesResponse")
    public WSProperties getSystemProperties(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param since
     * @param sessionToken
     * @return
     *     returns java.lang.String
     * @throws GetServerLogFault_Exception
     */
    @WebMethod(operationName = "GetServerLog", action = "http://server.tordarel.com/CloverServerWS/GetServerLog")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetServerLog", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetServerLog")
    @ResponseWrapper(localName = "GetServerLogResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetServerLogResponse")
    public String getServerLog(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "since", targetNamespace = "")
        String since)
        throws GetServerLogFault_Exception
    ;

    /**
     * @param sessionToken
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetClusterNodeId", action = "http://server.tordarel.com/CloverServerWS/GetClusterNodeId")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetClusterNodeId", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetClusterNodeId")
    @ResponseWrapper(localName = "GetClusterNodeIdResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetClusterNodeIdResponse")
    public String getClusterNodeId(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

    /**
     * @param sessionToken
     * @param sandboxCode
     * @return
     *     returns java.lang.String
     * @throws GetSandboxRootFault_Exception
     */
    @WebMethod(operationName = "GetSandboxRoot", action = "http://server.tordarel.com/CloverServerWS/GetSandboxRoot")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetSandboxRoot", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxRoot")
    @ResponseWrapper(localName = "GetSandboxRootResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetSandboxRootResponse")
    public String getSandboxRoot(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "sandboxCode", targetNamespace = "")
        String sandboxCode)
        throws GetSandboxRootFault_Exception
    ;

    /**
     * @param sessionToken
     * @return
     *     returns java.util.List<com.tordarel.server.api.webservice.generated.DataSetInfo>
     */
    @WebMethod(operationName = "GetDataSets", action = "http://server.tordarel.com/CloverServerWS/GetDataSets")
    @WebResult(name = "dataSets", targetNamespace = "")
    @RequestWrapper(localName = "GetDataSets", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetDataSets")
    @ResponseWrapper(localName = "GetDataSetsResponse", targetNamespace = "http://server.tordarel.com/CloverServerWS/", className = "com.tordarel.server.api.webservice.generated.GetDataSetsResponse")
    public List<DataSetInfo> getDataSets(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken);

}
