package com.tordarel.server.api.simplehttp;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Defines an operation of the simple HTTP API.
 *
 */
public interface Operation2 {

	/**
	 * Handles the operation and fills the response.
	 */
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception;
	/**
	 * Handles the operation for a multipart upload request and fills the response.
	 */
	public void handleUpload(List<FileItem> uploadedFileItems, HttpServletRequest request, HttpServletResponse response, String sessionId) throws Exception;
	
	/**
	 * The name is the value a request uses to select this operation.
	 */
	public String getName();
	public String getDescriptionKey();
	/**
	 * Help lists these; an empty array is printed as "no parameters".
	 */
	public OperationParameter[] getParameters();

}
