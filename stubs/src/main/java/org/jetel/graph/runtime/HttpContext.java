// Stand-in for the ETL engine's HTTP exchange of a job started by an HTTP request (a data service): the request it reads
// and the response it writes.
package org.jetel.graph.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface HttpContext {

	List<String> getRequestParameterNames();

	List<String> getRequestParameters(String name);

	String getRequestParameter(String name);

	Map<String, String> getRequestParameters();

	Map<String, List<String>> getAllRequestParametersList();

	String getRequestHeader(String name);

	List<String> getRequestHeaderNames();

	List<String> getRequestHeaderValues(String name);

	Map<String, String> getRequestHeaders();

	String getRequestMethod();

	String getRequestEncoding();

	void setRequestEncoding(String encoding);

	String getRequestBody();

	String getRequestContentType();

	InputStream getRequestInputStream() throws IOException;

	InputStream getRequestInputStream(String name) throws IOException;

	String getRequestPartFilename(String fieldName);

	String getClientIPAddress();

	void setResponseBody(String body);

	String getResponseEncoding();

	void setResponseEncoding(String encoding);

	boolean containsResponseHeader(String name);

	void setResponseHeader(String name, String value);

	void addResponseHeader(String name, String value);

	String getResponseContentType();

	void setResponseContentType(String contentType);

	OutputStream getResponseOutputStream() throws IOException;

	void setResponseStatus(int status);

	void setResponseStatus(int status, String message);
}
