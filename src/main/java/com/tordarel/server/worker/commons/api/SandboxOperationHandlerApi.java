package com.tordarel.server.worker.commons.api;

import java.io.File;
import java.io.IOException;

import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.SingleCloverURI;

import com.tordarel.server.commons.sandbox.SandboxSettings;

/**
 * Set of sandbox operations exported from master and called from worker in SandboxFileClient
 * 
 *
 */
public interface SandboxOperationHandlerApi extends WorkerAsyncProxyApi {

	/**
	 * copies a file, directory or group of files to specified directory
	 * @param sourceURI source file or directory or group of files
	 * @param targetDir target directory
	 */
	public void copy(long runId, int requestId, SingleCloverURI sourceURI, SingleCloverURI targetDir, SimpleParameters.CopyParameters parameters);

	/**
	 * moves a file, directory or group of files to specified directory
	 * @param sourceURI source file or directory or group of files
	 * @param targetDir target directory
	 */
	public void move(long runId, int requestId, SingleCloverURI sourceURI, SingleCloverURI targetDir, SimpleParameters.MoveParameters parameters);
	
	/**
	 * deletes a file, directory or group of files
	 * @param sourceURI source file or directory or group of files
	 */
	public void delete(long runId, int requestId, SingleCloverURI sourceURI, SimpleParameters.DeleteParameters parameters);
	
	/**
	 * lists the content of the directory specified by URI
	 * 
	 * @param dirUri
	 * @param parameters
	 */
	public void list(long runId, int requestId, SingleCloverURI dirUri, SimpleParameters.ListParameters parameters);
	
	/**
	 * returns info for file or directory specified by URI
	 * 
	 * @param parameters
	 */
	public Info info(long runId, SingleCloverURI uri, SimpleParameters.InfoParameters parameters) throws IOException;

	/**
	 * Creates file and/or directory at specified URI.
	 * @param parameters
	 */
	public void create(long runId, int requestId, SingleCloverURI uri, SimpleParameters.CreateParameters parameters);
	
	/**
	 * Get transformation file from master
     * 
     * @param runId
	 * @param uri
	 * @param parameters
	 */
	public File getFile(long runId, SingleCloverURI uri, SimpleParameters.FileParameters parameters) throws IOException;

	/**
	 * Get Sandbox metadata from master
	 * 
	 * @param runId
	 * @param sandboxCode
	 */
	public SandboxSettings getSandboxMetadata(long runId, String sandboxCode) throws IOException; 

	/**
	 * Calls getOutputStream() on a file/directory on specified URI with specified operation ID.
	 * <ol>
	 *   <li>If operation ID is -2, the call was not remotely initiated and nothing happens</li>
	 *   <li>If operation ID is -1, the call was initiated from worker (e.g. from TempFileAdapter)</li>
	 *   <li>Else the call was initiated using {@link SingleCloverURI#getOutputStream(String, String, boolean)}</li>
	 * </ol>
	 * @param operationId - ID of the operation to store the output stream for (see above)
	 * @param sourceUri - where to open the output stream
	 */
	public void getOutputInvoked(long operationId, int requestId, SingleCloverURI sourceUri, SimpleParameters.WriteParameters writeParameters, boolean append);

	
}
