/*
 * Stand-in for the worker program's HTTP context of a job started by an HTTP request (a data
 * service): the request and response stay in the server; each read or write is a call of
 * ServerHttpContextApi for the run. Bodies pass as text in the request and response encodings.
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.ServerHttpContextApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.runtime.AbstractHttpContext;

public class WorkerHttpContext extends AbstractHttpContext {

	private final ServerHttpContextApi api;
	private final long runId;

	public WorkerHttpContext(ServerHttpContextApi api, long runId) {
		this.api = api;
		this.runId = runId;
	}

	/** Runs an operation the server answers asynchronously and fetches its result. */
	private Object fetch(java.util.function.IntConsumer start) {
		int requestId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
		try {
			start.accept(requestId);
			return api.returnOperationResult(runId, requestId);
		} catch (TimeoutException | IOException e) {
			throw new JetelRuntimeException("HTTP context of run " + runId + " is not available", e);
		} finally {
			api.cleanupRequest(runId, requestId);
		}
	}

	private static Charset charset(String encoding) {
		return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getAllRequestParametersList() {
		return (Map<String, List<String>>) fetch(requestId -> api.getAllRequestParametersList(runId, requestId));
	}

	@Override
	public List<String> getRequestParameterNames() {
		return api.getRequestParameterNames(runId);
	}

	@Override
	public List<String> getRequestParameters(String name) {
		return api.getRequestParameters(runId, name);
	}

	@Override
	public String getRequestParameter(String name) {
		return api.getRequestParameter(runId, name);
	}

	@Override
	public Map<String, String> getRequestParameters() {
		return api.getRequestParameters(runId);
	}

	@Override
	public String getRequestHeader(String name) {
		return api.getRequestHeader(runId, name);
	}

	@Override
	public List<String> getRequestHeaderNames() {
		return api.getRequestHeaderNames(runId);
	}

	@Override
	public List<String> getRequestHeaderValues(String name) {
		return api.getRequestHeaderValues(runId, name);
	}

	@Override
	public Map<String, String> getRequestHeaders() {
		return api.getRequestHeaders(runId);
	}

	@Override
	public String getRequestMethod() {
		return api.getRequestMethod(runId);
	}

	@Override
	public String getRequestEncoding() {
		return api.getRequestEncoding(runId);
	}

	@Override
	public void setRequestEncoding(String encoding) {
		api.setRequestEncoding(runId, encoding);
	}

	@Override
	public String getRequestBody() {
		Object body = fetch(requestId -> api.getRequestBody(runId, requestId));
		if (body instanceof byte[]) {
			return new String((byte[]) body, charset(getRequestEncoding()));
		}
		return body == null ? null : body.toString();
	}

	@Override
	public String getRequestContentType() {
		return api.getRequestContentType(runId);
	}

	@Override
	public InputStream getRequestInputStream() throws IOException {
		String body = getRequestBody();
		return new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes(charset(getRequestEncoding())));
	}

	/** Multipart requests keep their parts in the server; the worker reads the whole body. */
	@Override
	public InputStream getRequestInputStream(String name) throws IOException {
		if (name == null) {
			return getRequestInputStream();
		}
		String value = getRequestParameter(name);
		return value == null ? null : new ByteArrayInputStream(value.getBytes(charset(getRequestEncoding())));
	}

	@Override
	public String getRequestPartFilename(String fieldName) {
		return getRequestParameter(fieldName);
	}

	@Override
	public String getClientIPAddress() {
		return api.getClientIPAddress(runId);
	}

	@Override
	public void setResponseBody(String body) {
		api.setResponseBody(runId, body);
	}

	@Override
	public String getResponseEncoding() {
		return api.getResponseEncoding(runId);
	}

	@Override
	public void setResponseEncoding(String encoding) {
		api.setResponseEncoding(runId, encoding);
	}

	@Override
	public boolean containsResponseHeader(String name) {
		return api.containsResponseHeader(runId, name);
	}

	@Override
	public void setResponseHeader(String name, String value) {
		api.setResponseHeader(runId, name, value);
	}

	@Override
	public void addResponseHeader(String name, String value) {
		api.addResponseHeader(runId, name, value);
	}

	@Override
	public String getResponseContentType() {
		return api.getResponseContentType(runId);
	}

	@Override
	public void setResponseContentType(String contentType) {
		api.setResponseContentType(runId, contentType);
	}

	/** What is written becomes the response body when the stream is closed. */
	@Override
	public OutputStream getResponseOutputStream() throws IOException {
		return new ByteArrayOutputStream() {
			private boolean closed;

			@Override
			public void close() throws IOException {
				if (!closed) {
					closed = true;
					setResponseBody(new String(toByteArray(), charset(getResponseEncoding())));
				}
			}
		};
	}

	@Override
	public void setResponseStatus(int status) {
		api.setResponseStatus(runId, status);
	}

	@Override
	public void setResponseStatus(int status, String message) {
		api.setResponseStatus(runId, status, message);
	}
}
