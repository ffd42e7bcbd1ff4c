package com.tordarel.server.authority;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.CloverURI;
import org.jetel.component.fileoperation.FileManager;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.runtime.AbstractHttpContext;
import org.jetel.graph.runtime.RestJobOutputData;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.util.UriTemplate;

import com.tordarel.server.utils.http.HttpErrorResponder;

/**
 * HTTP context implementation that provides access to HTTP request and response
 * in servlet container. <br>
 * <b>Thread safety:</b> This class is thread safe.
 * 
 */
public class ServletHttpContext extends AbstractHttpContext {

	private final static Logger log = Logger.getLogger(ServletHttpContext.class);

	static private final String readErrorPostUrlKey = "ERR_DATA_SERVICE_READ_ERROR_POST_URL";
	static private final String readErrorPostMultipartKey = "ERR_DATA_SERVICE_READ_ERROR_POST_MULTIPART";
	static private final String readErrorKey = "ERR_DATA_SERVICE_READ_ERROR";

	/**
	 * Name of HTTP header which contains additional status message. Status
	 * reason phrase is limited to visible characters while this header allows
	 * additional Unicode characters to be displayed.
	 * 
	 * @see #setResponseStatus(int, String)
	 */
	private static final String statusMessageHeader = "X-Clover-Status-Message";

	/**
	 * Response status code set in this context.
	 */
	private Integer statusCode;

	/**
	 * Reason phrase set in response.
	 */
	private String reasonPhrase;

	/**
	 * HTTP servlet request.
	 */
	private final HttpServletRequest request;

	/**
	 * HTTP servlet response.
	 */
	private final HttpServletResponse response;

	/**
	 * Directory where the temporary files created by file upload parser are
	 * stored.
	 */
	private final File repositoryDir;

	/**
	 * Mutex protecting request related operations - parsing of parameters,
	 * files and reading request body.
	 */
	private final Object requestLock = new Object();

	/**
	 * Mutex protecting response related operations, accessing response writer
	 * or setting response headers.
	 */
	private final Object responseLock = new Object();

	/**
	 * Parsed request parameters cache.
	 */
	private volatile Map<String, List<String>> parameters;

	/**
	 * Cache of uploaded file items.
	 */
	private volatile List<FileItem> fileItems;

	/**
	 * Request body cache. This field is accessed only when request lock is
	 * acquired.
	 */
	private volatile String requestBody;

	/**
	 * Response body set in context.
	 */
	private volatile String responseBody;

	/**
	 * Default parameter values. These values will be used if a parameter with
	 * corresponding name is not found in the request.
	 */
	private final Map<String, String> defaultParameters;

	/**
	 * Flag indicates whether any data has been written to HTTP response body.
	 * This field is accessed only when response lock is held.
	 */
	private volatile boolean responseBodyWritten;
	
	/**
	 * Flag indicating whether response status has been already set or not.
	 */
	private volatile boolean statusSet;

	/**
	 * Flag indicating whether response content type has been already set or not.
	 */
	private volatile boolean contentTypeSet;

	/**
	 * Path template of the request.
	 */
	private String pathTemplate;

	

	/**
	 * Creates new HTTP servlet context.
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param repositoryDir directory for temporary files, can be null
	 */
	public ServletHttpContext(HttpServletRequest request, HttpServletResponse response, File repositoryDir) {
		this(request, response, repositoryDir, null);
	}

	/**
	 * 
	 * @param request	HTTP servlet request
	 * @param response	HTTP servlet response
	 * @param repositoryDir	 directory for temporary files, can be null
	 * @param defaultParams	default parameters, can be null
	 */
	public ServletHttpContext(HttpServletRequest request, HttpServletResponse response, File repositoryDir, Map<String, String> defaultParams) {
		this.request = request;
		this.response = response;
		this.repositoryDir = repositoryDir;
		this.defaultParameters = defaultParams;
	}
	
	/**
	 * Returns associated HTTP servlet request.
	 * @return	request or null if not available
	 */
	public HttpServletRequest getRequest() {
		return request;
	}
	
	/**
	 * Returns associated HTTP servlet response.
	 * @return	response or null if not available
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	@Override
	public List<String> getRequestParameterNames() {
		return new ArrayList<>(getParameterMap().keySet());
	}

	@Override
	public List<String> getRequestParameters(String name) {
		List<String> values = getParameterMap().get(name);
		return (values != null) ? Collections.unmodifiableList(values) : Collections.<String> emptyList();
	}

	@Override
	public String getRequestParameter(String name) {
		List<String> values = getParameterMap().get(name);
		return (values != null && !values.isEmpty()) ? values.get(0) : null;
	}

	@Override
	public Map<String, String> getRequestParameters() {
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : getParameterMap().entrySet()) {
			if (!entry.getValue().isEmpty()) {
				result.put(entry.getKey(), entry.getValue().get(0));
			}
		}
		return result;
	}

	@Override
	public Map<String, List<String>> getAllRequestParametersList() {
		return getParameterMap();
	}

	@Override
	public String getRequestHeader(String name) {
		return request.getHeader(name);
	}

	@Override
	public List<String> getRequestHeaderNames() {
		return Collections.list(request.getHeaderNames());
	}

	@Override
	public String getRequestMethod() {
		return request.getMethod();
	}

	@Override
	public Map<String, String> getRequestHeaders() {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		Enumeration<String> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			headers.put(name, request.getHeader(name));
		}
		return headers;
	}

	@Override
	public List<String> getRequestHeaderValues(String name) {
		Enumeration<String> e = request.getHeaders(name);
		return Collections.list(e);
	}

	@Override
	public void setRequestEncoding(String encoding) {
		try {
			synchronized(requestLock) {
				request.setCharacterEncoding(encoding);
			}
		} catch (UnsupportedEncodingException e) {
			throw new JetelRuntimeException(e);
		}
	}

	@Override
	public String getRequestEncoding() {
		return request.getCharacterEncoding();
	}

	@Override
	public String getRequestBody() {
		// Once read, the body is cached, so repeated calls return the same text instead of hitting
		// an already consumed reader.
		synchronized (requestLock) {
			if (requestBody == null) {
				// If processed request has multipart or urlencoded content type, request (raw) body may not be available anymore.
				// See the ServletRequest.getReader() javadoc.
				if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod()) || "PATCH".equalsIgnoreCase(request.getMethod())) {

					// For POST, PUT and PATCH the container may already have consumed a multipart
					// or form-urlencoded body to build parameters, so the raw body is refused here
					// with a specific message rather than returning an empty or partial string.
					if (HttpErrorResponder.MULTIPART_CONTENT_TYPE.match(request.getContentType())) {
						throw new JetelRuntimeException(Msg.getMsg(readErrorPostMultipartKey));
					}

					if (HttpErrorResponder.URLENCODED_CONTENT_TYPE.match(request.getContentType())) {
						throw new JetelRuntimeException(Msg.getMsg(readErrorPostUrlKey));
					}
				}
				
				// The reader is closed after a full read; any later call relies on the cached
				// requestBody, because the stream cannot be read twice.
				try (Reader reader = request.getReader()) {
					StringBuilder buffer = new StringBuilder();
					char[] cbuf = new char[2048];
					int read = 0;
					while ((read = reader.read(cbuf)) >= 0) {
						buffer.append(cbuf, 0, read);
					}
					requestBody = buffer.toString();
				} catch (IOException e) {
					throw new JetelRuntimeException(e);
				} catch (IllegalStateException ise) {
					throw new JetelRuntimeException(Msg.getMsg(readErrorKey));
				}
			}
			return requestBody;
		}
	}

	@Override
	public void setResponseBody(final String body) {
		this.responseBody = body;
	}
	
	public String getResponseBody() {
		return responseBody;
	}

	@Override
	public void setResponseEncoding(String encoding) {
		synchronized(requestLock) {
			response.setCharacterEncoding(encoding);
		}
	}

	@Override
	public String getResponseEncoding() {
		return response.getCharacterEncoding();
	}

	@Override
	public boolean containsResponseHeader(String name) {
		return response.containsHeader(name);
	}

	@Override
	public void setResponseHeader(String name, String value) {
		validateHeaderName(name);
		synchronized (responseLock) {
			response.setHeader(name, value);
			markContentTypeHeader(name);
		}
	}

	@Override
	public void addResponseHeader(String name, String value) {
		validateHeaderName(name);
		synchronized (responseLock) {
			response.addHeader(name, value);
			markContentTypeHeader(name);
		}
	}

	@Override
	public String getRequestContentType() {
		return request.getContentType();
	}

	@Override
	public String getResponseContentType() {
		return response.getContentType();
	}

	@Override
	public void setResponseContentType(String contentType) {
		synchronized (responseLock) {
			response.setContentType(contentType);
			this.contentTypeSet = true;
		}
	}

	@Override
	public InputStream getRequestInputStream() throws IOException {
		synchronized(requestLock) {
			return request.getInputStream();
		}
	}

	@Override
	public InputStream getRequestInputStream(String name) throws IOException {
		synchronized(requestLock) {
			// Only multipart parts can be looked up by name. A missing part, or a non-multipart
			// request, yields an empty stream, so callers read zero records instead of failing.
			if (isMultipartRequest(request)) {
				for (FileItem item : getFileItems()) {
					if (ObjectUtils.equals(item.getFieldName(), name)) {
						return item.getInputStream();
					}
				}
			}
		
			log.info(String.format("Multipart request parameter '%s' is not set, no records are read", name));
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	@Override
	public String getRequestPartFilename(String fieldName) {
		// Only file parts are matched. The first part with the field name decides the result, and
		// a part without a file name stops the search and returns null rather than trying later
		// parts with the same name.
		for (FileItem item : getFileItems()) {
			if (item.isFormField()) {
				continue;
			}
			if (ObjectUtils.equals(item.getFieldName(), fieldName)) {
				String filename = item.getName();
				if (filename != null) {
					// Strip any path information from the file name.
					return FilenameUtils.getName(filename);
				} else {
					break;
				}
			}
		}
		return null;
	}

	@Override
	public OutputStream getResponseOutputStream() throws IOException {
		return getResponseStream(true);
	}

	/**
	 * The response stream can be handed out only once per context; a second call fails even if the
	 * first caller never wrote anything. With wrap set, the caller gets a stream whose close and
	 * flush are ignored, so the caller cannot commit or close the servlet response.
	 */
	private OutputStream getResponseStream(boolean wrap) throws IOException {
		synchronized (responseLock) {
			// The response stream may be acquired at most once.
			if (!responseBodyWritten) {
				responseBodyWritten = true;
				if (wrap) {
					return new NonClosingOutputStream(response.getOutputStream());
				} else {
					return response.getOutputStream();
				}
			} else {
				throw new IOException("HTTP response body has been already written");
			}
		}
	}

	public void performFileWrite(RestJobOutputData data) throws IOException {
		try (
				InputStream in = FileUtils.getInputStream(FileUtils.getFileURL(data.getContextUrl()), data.getFileUrl());
				OutputStream out = getResponseStream(false);
		) {		
			// Content type, encoding and headers are set before any bytes are copied, because
			// headers cannot change once the response is committed.
			if (!UnicodeBlanks.isBlank(data.getContentType())) {
				setResponseContentType(data.getContentType());
			}
			if (!UnicodeBlanks.isBlank(data.getEncoding())) {
				setResponseEncoding(data.getEncoding());
			}

			try {
				// Content-Length is best effort. Any failure while resolving the size is only
				// logged, and the body is still sent with no length header.
				SingleCloverURI curi = CloverURI.createSingleURI(FileUtils.getFileURL(data.getContextUrl()).toURI(), data.getFileUrl());
				FileManager fileManager = FileManager.getInstance();
				Long size = fileManager.info(curi).getSize();
				if (size != null) {
					setResponseHeader("Content-Length", size.toString());
				}
			} catch (Exception ex) { // Just log that, no need to interrupt the data transfer
				log.warn("Could not read length of the " + data.getFileUrl(), ex);
			}

			if (data.isAttachment()) {
				// The file name uses the RFC 5987 filename* form with UTF-8, so names with
				// non-ASCII characters survive the header.
				setResponseHeader("Content-Disposition", "attachment; filename*=UTF-8''" + HttpErrorResponder.encodeFilename(data.getFileUrl()));
			}

			IOUtils.copy(in, out);
			out.flush();
		}
	}

	public void setPathTemplate(String template) {
		pathTemplate = template;
	}

	public String getPathTemplate() {
		return pathTemplate;
	}

	@Override
	public void setResponseStatus(int content) {
		synchronized (responseLock) {
			response.setStatus(content);
			statusCode = content;
			this.statusSet = true;
		}
	}

	/**
	 * Unlike setResponseStatus, this records the code but leaves statusSet false, so isStatusSet
	 * still reports that no explicit status was chosen.
	 */
	public void setStatusCode(int statusCode) {
		synchronized (responseLock) {
			response.setStatus(statusCode);
			this.statusCode = statusCode;
		}
	}

	@Override
	public void setResponseStatus(int status, String message) {
		synchronized (responseLock) {
			response.setStatus(status);
			if (message != null) {
				// The message goes into a separate header rather than the reason phrase, because
				// the reason phrase allows only visible characters. A null message leaves any
				// earlier header value in place, but reasonPhrase is still cleared.
				response.setHeader(statusMessageHeader, message);
			}
			this.statusSet = true;

			statusCode = status;
			reasonPhrase = message;

		}
	}

	/**
	 * Status code set in this context.
	 * 
	 * @return	HTTP status code or null if it has not been set.
	 */
	public Integer getStatusCode() {
		return statusCode;
	}
	
	public String getReasonPhrase() {
		return reasonPhrase;
	}
	
	@Override
	public String getClientIPAddress() {
		return Utils.getClientAddress(request);
	}
	
	public boolean isStatusSet() {
		return statusSet;
	}

	public boolean isContentTypeSet() {
		return contentTypeSet;
	}
	
	public boolean isParametersParsed() {
		return parameters != null;
	}

	/**
	 * Disposes this object - removes all temporary files and does other
	 * clean-up.
	 */
	public void dispose() {
		// Only items kept on disk are deleted. The list is cleared afterwards, so a second dispose
		// does nothing.
		if (fileItems != null) {
			for (FileItem item : fileItems) {
				// Delete any data from disk, in-memory
				// data can be left untouched.
				if (!item.isInMemory()) {
					item.delete();
				}
			}
			fileItems.clear();
		}
	}

	/**
	 *  Collects all the parameters into a map.
	 * 
	 * @return map of parameters, is never null. Parameter names are keys, parameter list are the values
	 */
	private Map<String, List<String>> getParameterMap() {
		synchronized (requestLock) {
			if (parameters == null) {
				parameters = parseParameters();
			}
			return parameters;
		}
	}

	/**
	 * Returns file items uploaded in the HTTP servlet request.
	 */
	private List<FileItem> getFileItems() {
		synchronized (requestLock) {
			if (fileItems == null) {
				if (isMultipartRequest(request)) {
					// If the raw body was already read through getRequestBody, the multipart
					// stream is gone. Parsing is skipped and an empty list is cached, so file
					// parts and form fields from the body stay unavailable for the rest of this
					// context.
					if (requestBody != null) {
						log.warn("The body of multipart HTTP request has been processed already, file parts and some parameters may be inaccessible");
						fileItems = Collections.emptyList();
					} else {
						fileItems = parseMultipart(request);	
					}
				} else {
					fileItems = Collections.emptyList();
				}	
			}

			return fileItems;
		}
	}

	/**
	 * Parses request parameters.
	 * @return list of request parameters
	 */
	private Map<String, List<String>> parseParameters() {
		// The merge order decides value order for repeated names: container parameters first, then
		// path template variables, then multipart form fields. Defaults are used only when none of
		// these supplied the name.
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			List<String> values = new ArrayList<String>(entry.getValue().length);
			for (String value : entry.getValue()) {
				values.add(value);
			}

			params.put(entry.getKey(), values);
		}

		if (pathTemplate != null) {
			UriTemplate uriTemplate = new UriTemplate(pathTemplate);
			// If pathInfo does not match the template, the match returns no variables. When a path
			// variable shares a name with a query parameter, its value is appended after the query
			// value, so getRequestParameter still returns the query value.
			Map<String, String> pathParts = uriTemplate.match(request.getPathInfo());

			for (Map.Entry<String, String> pair : pathParts.entrySet()) {
				List<String> values = params.get(pair.getKey());
				if (values == null) {
					values = new ArrayList<String>(1);
					params.put(pair.getKey(), values);
				}
				values.add(pair.getValue());
			}
		}

		if (isMultipartRequest(request)) {
			for (FileItem item : getFileItems()) {
				if (item.isFormField()) {
					List<String> values = params.get(item.getFieldName());
					if (values == null) {
						values = new ArrayList<String>(1);
						params.put(item.getFieldName(), values);
					}
					// getString decodes with the factory default charset, UTF-8, unless the part
					// declares its own.
					values.add(item.getString());
				}
			}
		}

		if (defaultParameters != null) {
			// set default parameter values if a parameter is missing in the request
			for (Map.Entry<String, String> defaultParam : defaultParameters.entrySet()) {
				if (!params.containsKey(defaultParam.getKey())) {
					List<String> paramValue = new ArrayList<>(1);
					paramValue.add(defaultParam.getValue());
					params.put(defaultParam.getKey(), paramValue);
				}
			}
		}
		
		return params;
	}

	/**
	 * Returns whether the specified HTTP servlet request is multipart.
	 */
	private boolean isMultipartRequest(HttpServletRequest request) {
		// Only POST, PUT and PATCH are treated as multipart candidates; other methods return false
		// whatever their Content-Type.
		if (!("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod()) || "PATCH".equalsIgnoreCase(request.getMethod()))) {
			return false;
		}

		return FileUploadBase.isMultipartContent(new ServletRequestContext(request));
	}

	/**
	 * Marks content type as set if the named header is the content type header.
	 * @param name	header name
	 */
	private void markContentTypeHeader(String name) {
		// Matched case-insensitively, because HTTP header names are case-insensitive.
		if ("Content-Type".equalsIgnoreCase(name)) {
			this.contentTypeSet = true;
		}
	}

	/**
	 * Parses items of the specified multipart request.
	 * @param request	request to be parsed
	 * @return	list of request items
	 */
	private List<FileItem> parseMultipart(HttpServletRequest request) {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// A null repositoryDir falls back to the system temp directory under commons-fileupload.
		factory.setRepository(repositoryDir);
		factory.setDefaultCharset("UTF-8");

		ServletFileUpload upload = new ServletFileUpload(factory);
		List<FileItem> items;
		try {
			items = upload.parseRequest(request);
		} catch (FileUploadException ex) {
			throw new JetelRuntimeException(ex);
		} catch (IllegalStateException ise) {
			throw new JetelRuntimeException("The body of multipart HTTP request has been processed already");
		}

		return items;
	}

	private void validateHeaderName(String name) {
		if (!HttpErrorResponder.isValidHeaderName(name)) {
			throw new JetelRuntimeException("Invalid HTTP header name: " + name);

		}
	}

	/**
	 * Output stream wrapper that ignores close() and flush().
	 */
	private static class NonClosingOutputStream extends FilterOutputStream {

		public NonClosingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void close() throws IOException {

		}

		@Override
		public void flush() throws IOException {
			// flush() is suppressed as well
		}
	}


}
