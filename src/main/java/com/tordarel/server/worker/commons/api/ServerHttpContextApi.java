package com.tordarel.server.worker.commons.api;

import java.util.List;
import java.util.Map;

import org.jetel.graph.runtime.RestJobOutputData;

/**
 * Every call is keyed by the runId of the job whose HTTP request and response are used. Methods
 * that take a requestId and return void only start the operation. Their result is collected
 * through the WorkerAsyncProxyApi methods with that requestId.
 */
public interface ServerHttpContextApi extends WorkerAsyncProxyApi {

	/**
		 * @return client IP address from http request
		 */
		public String getClientIPAddress(long runId);
	
		/**
		 * @return HTTP request method
		 */
		public String getRequestMethod(long runId);
	
		/**
		 * @return all HTTP request parameter keys contained in the request 
		 */
		public List<String> getRequestParameterNames(long runId);
		
		/**
		 * @return value of specified parameter 
		 */
		public String getRequestParameter(long runId, String paramName);
	
		/**
		 * @return all values of specified parameter
		 */
		public List<String> getRequestParameters(long runId, String paramName);
		
		/**
		 * @return a Map of all parameters
		 */
		public Map<String, String> getRequestParameters(long runId);
		
		/**
		 * requests list of all parameters. One parameter contains keys: name, value, mimeType, multipart, charset
		 */
		public void getAllRequestParametersList(long runId, int requestId);
		
		/**
		 * returns a HTTP request header 
		 */
		public String getRequestHeader(long runId, String headerName);
	
		/**
		 * returns http request header names defined for given request
		 */
		public List<String> getRequestHeaderNames(long runId);
		
		/**
		 * returns all http request headers defined for given request
		 */
		public Map<String, String> getRequestHeaders(long runId);
		
		/**
		 * @return a single instance of Map where keys are request header names, the values the corresponding request header values
		 */
		public Map<String, List<String>> getAllRequestHeaders(long runId);
		
		/**
		 * returns a list of all header values for passed header name
		 */
		public List<String> getRequestHeaderValues(long runId, String headerName);
	
		/**
		 * set request caracters encoding
		 */
		public void setRequestEncoding(long runId, String encoding);
	
		/**
		 * get request caracters encoding
		 */
		public String getRequestEncoding(long runId);
		
		/**
		 * requests request body of "raw" type or RestJobInputData entity
		 */
		public void getRequestBody(long runId, int requestId);
		
		/**
		 * replace the response entity (clears all previously written data to response entity)
		 */
		public void setResponseBody(long runId, String responseBody);
	
		/**
		 * set response characters encoding
		 */
		public void setResponseEncoding(long runId, String encoding);
	
		/**
		 * returns response charecters encoding
		 */
		public String getResponseEncoding(long runId);
		
		/**
		 * checks if given response header is contained in the response
		 */
		public boolean containsResponseHeader(long runId, String headerName);
	
		/**
		 * sets given response header
		 */
		public void setResponseHeader(long runId, String headerName, String value);
	
		/**
		 * adds given response header
		 */
		public void addResponseHeader(long runId, String headerName, String value);
	
		/**
		 * returns request content type
		 */
		public String getRequestContentType(long runId);
	
		/**
		 * returns response contet type
		 */
		public String getResponseContentType(long runId);
	
		/**
		 * set response content type
		 */
		public void setResponseContentType(long runId, String contentType);
	
		/**
		 * set response status
		 */
		public void setResponseStatus(long runId, int status);
		
		/**
		 * set response status with reason
		 */
		public void setResponseStatus(long runId, int status, String reason);
	
		/**
		 * requests file name of received part
		 */
		public void getRequestPartFilename(long runId, int requestId, String partName);
	
		/**
		 * requests response output stream opened on server
		 */
		public void getResponseOutputStreamInvoked(long runId, int requestId);
		
		/**
		 * @param runId
		 * @param output
		 */
		public void writeFileToOutputStream(long runId, int requestId, RestJobOutputData output);
	
}
