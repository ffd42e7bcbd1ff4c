/*
 * Exposes the request and response of a run's server-side HttpContext to the worker, with each
 * call keyed by runId. Every operation looks the context up through requireHttpContext, which
 * turns HttpContextNotAvailableException into a JetelRuntimeException. Most getters and setters
 * answer directly. Five operations instead take a requestId, wrap their work in a Callable and
 * hand it to the inherited submitRequest, returning no value themselves. Two of those five move
 * data: one copies the worker's Data Service response into the context's output stream, and the
 * other writes job output through ServletHttpContext.
 */
package com.tordarel.server.worker;

import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.worker.commons.api.ServerHttpContextApi;
import com.tordarel.server.worker.commons.utils.LoggingProxy;
import com.tordarel.server.worker.commons.utils.StreamingHttpClient;
import com.tordarel.server.worker.commons.utils.WrapExceptionProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.exception.HttpContextNotAvailableException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.HttpContext;
import org.jetel.graph.runtime.RestJobOutputData;

/**
 * Proxy to operate with the HTTP context of a Data Service request.
 *
 */
public class ServerHttpContextApiImpl extends WorkerAsyncProxyApiImpl implements ServerHttpContextApi {

	private static Logger log = Logger.getLogger(ServerHttpContextApiImpl.class);

	public static final String SERVICE_NAME = "serverHttpContextApiImpl";
	
	/**
	 * A single placeholder graph per instance, shared by every writeFileToOutputStream task and
	 * registered in ContextProvider only while one of them runs.
	 */
	private TransformationGraph dummyGraph = new TransformationGraph("dummy_graph_for_ServerHttpContextApiImpl");

	/**
	 * Wraps impl in the same four layers as the authority proxy API, with the log tag
	 * "ServerHttpContextApi" and RestrictedWorkerProxy outermost.
	 */
	public ServerHttpContextApi installLoggingProxies(ServerHttpContextApiImpl impl) {
		return RestrictedWorkerProxy.createProxy(
				LoggingProxy.newInstance("ServerHttpContextApi",
						WrapExceptionProxy.newInstance(ApiProxyFactory.createProxy(impl, ServerHttpContextApi.class), ServerHttpContextApi.class),
						ServerHttpContextApi.class), ServerHttpContextApi.class, workerManager);
	}

	/**
	 * Every public method calls this again, so while a run has no HTTP context each call fails
	 * with an unchecked JetelRuntimeException that wraps the original exception.
	 */
	private HttpContext requireHttpContext(long runId) {
		try {
			return getServerAuthorityProxy(runId).getHttpContext();
		} catch (HttpContextNotAvailableException e) {
			throw new JetelRuntimeException(e);
		}
	}
	
	@Override
	public String getClientIPAddress(long runId) {
		return requireHttpContext(runId).getClientIPAddress();
	}

	@Override
	public String getRequestMethod(long runId) {
		return requireHttpContext(runId).getRequestMethod();
	}

	@Override
	public List<String> getRequestParameterNames(long runId) {
		return requireHttpContext(runId).getRequestParameterNames();
	}

	@Override
	public String getRequestParameter(long runId, String parameterName) {
		return requireHttpContext(runId).getRequestParameter(parameterName);
	}

	@Override
	public List<String> getRequestParameters(long runId, String parameterName) {
		return requireHttpContext(runId).getRequestParameters(parameterName);
	}

	@Override
	public Map<String, String> getRequestParameters(long runId) {
		return requireHttpContext(runId).getRequestParameters();
	}

	/**
	 * The context is looked up only when the Callable runs. Its map, or its exception, is what
	 * submitRequest receives for requestId.
	 */
	@Override
	public void getAllRequestParametersList(final long runId, int requestId) {
		final Callable<Map<String, List<String>>> t = new Callable<Map<String, List<String>>>() {

			public Map<String, List<String>> fetchAllRequestParametersList() {
				return requireHttpContext(runId).getAllRequestParametersList();
			}
			
			@Override
			public Map<String, List<String>> call() throws Exception {
				return fetchAllRequestParametersList();
			}
			
		};
		super.submitRequest(runId, requestId, t);
	}

	@Override
	public String getRequestHeader(long runId, String headerName) {
		return requireHttpContext(runId).getRequestHeader(headerName);
	}

	@Override
	public List<String> getRequestHeaderNames(long runId) {
		return requireHttpContext(runId).getRequestHeaderNames();
	}

	@Override
	public Map<String, String> getRequestHeaders(long runId) {
		return requireHttpContext(runId).getRequestHeaders();
	}

	@Override
	public Map<String, List<String>> getAllRequestHeaders(long runId) {
		// LinkedHashMap keeps names in the order getRequestHeaderNames lists them, so Accept then
		// Host give a map with Accept first. Each value list comes from a fresh context lookup,
		// and a name listed twice keeps only its later list.
		final Map<String, List<String>> retVal = new LinkedHashMap<>();
		for (String name : requireHttpContext(runId).getRequestHeaderNames()) {
			retVal.put(name, requireHttpContext(runId).getRequestHeaderValues(name));
		}
		return retVal;
	}

	@Override
	public List<String> getRequestHeaderValues(long runId, String headerName) {
		return requireHttpContext(runId).getRequestHeaderValues(headerName);
	}

	@Override
	public void setRequestEncoding(long runId, String encoding) {
		requireHttpContext(runId).setRequestEncoding(encoding);
	}

	@Override
	public String getRequestEncoding(long runId) {
		return requireHttpContext(runId).getRequestEncoding();
	}

	/**
	 * Follows the same asynchronous pattern as getAllRequestParametersList, with the request body
	 * as the result.
	 */
	@Override
	public void getRequestBody(final long runId, int requestId) {
		final Callable<String> t = new Callable<String>() {

			public String fetchRequestBody() {
				return requireHttpContext(runId).getRequestBody();
			}
			
			@Override
			public String call() throws Exception {
				return fetchRequestBody();
			}
			
		};
		
		super.submitRequest(runId, requestId, t);
	}

	@Override
	public void setResponseBody(long runId, String responseBody) {
		requireHttpContext(runId).setResponseBody(responseBody);
	}

	@Override
	public void setResponseEncoding(long runId, String responseEncoding) {
		requireHttpContext(runId).setResponseEncoding(responseEncoding);
	}

	@Override
	public String getResponseEncoding(long runId) {
		return requireHttpContext(runId).getResponseEncoding();
	}

	@Override
	public boolean containsResponseHeader(long runId, String headerName) {
		return requireHttpContext(runId).containsResponseHeader(headerName);
	}

	@Override
	public void setResponseHeader(long runId, String headerName, String value) {
		requireHttpContext(runId).setResponseHeader(headerName, value);
	}

	@Override
	public void addResponseHeader(long runId, String headerName, String value) {
		requireHttpContext(runId).addResponseHeader(headerName, value);
	}

	@Override
	public String getRequestContentType(long runId) {
		return requireHttpContext(runId).getRequestContentType();
	}

	@Override
	public String getResponseContentType(long runId) {
		return requireHttpContext(runId).getResponseContentType();
	}

	@Override
	public void setResponseContentType(long runId, String responseContentType) {
		requireHttpContext(runId).setResponseContentType(responseContentType);
	}

	@Override
	public void setResponseStatus(long runId, int statusCode) {
		requireHttpContext(runId).setResponseStatus(statusCode);
	}

	@Override
	public void setResponseStatus(long runId, int statusCode, String statusMessage) {
		requireHttpContext(runId).setResponseStatus(statusCode, statusMessage);
	}

	@Override
	public void getRequestPartFilename(final long runId, int requestId, final String partName) {
		final Callable<String> t = new Callable<String>() {

			// Returns the filename of partName from the request, and that string is the Callable's
			// result.
			public String fetchRequestBody() {
				return requireHttpContext(runId).getRequestPartFilename(partName);

			}
			
			@Override
			public String call() throws Exception {
				return fetchRequestBody();
			}
			
		};
		
		super.submitRequest(runId, requestId, t);
	}

	/**
	 * Queues a task that resolves the worker's "dataServiceResponse" URL, opens it with
	 * identifying parameters and copies what it reads into the context's response output stream.
	 */
	@Override
	public void getResponseOutputStreamInvoked(final long runId, int requestId) {
		final Callable<Void> t = new Callable<Void>() {

			public Void copyResponse() {
				try {
					URL dataServiceResponseURL = getRunningLocalJob(runId).getWorkerState().resolveUrl("dataServiceResponse");
					
					// create some data which are needed to download the data service response from the server 
					Properties callbackParams = new Properties();
					// For runId 42 and requestId 7 the parameters are runId=42 and
					// writeRequestId=7.
					callbackParams.setProperty("runId", Long.toString(runId));
					callbackParams.setProperty("writeRequestId", Integer.toString(requestId));

					// Only the input stream is closed by the try-with-resources below; this output
					// stream is left open.
					OutputStream os = requireHttpContext(runId).getResponseOutputStream();

					try (InputStream is = new StreamingHttpClient(dataServiceResponseURL, callbackParams).getInputStream()) {
						IOUtils.copy(is, os);
					}

				} catch (Throwable t) {
					// Any failure, Errors included, is logged and rethrown as
					// JetelRuntimeException, so the Callable ends with that exception.
					log.error("Downloading Data Service response from worker failed.", t);
					throw new JetelRuntimeException(t);
				}
				return null;
			}
			
			@Override
			public Void call() throws Exception {
				return copyResponse();
			}
			
		};
		
		super.submitRequest(runId, requestId, t);
	}

	@Override
	public void writeFileToOutputStream(final long runId, int requestId, final RestJobOutputData jobOutputData) {
		// The write goes through ServletHttpContext.performFileWrite, so the run's context must be
		// a ServletHttpContext or the cast fails.
		final Callable<Void> t = new Callable<Void>() {

			public Void writeFile() throws IOException {
				// register data needed to read the file from storage
				ContextProvider.Context globalContext = ContextProvider.registerGraph(dummyGraph);

				try {
					// The run's authority proxy is registered under "authorityProxy". When the
					// output data has a context URL, an ssh-keys location is built from it with
					// URIUtils.appendSlash applied before "ssh-keys" is added.
					ContextProvider.registerParameter("authorityProxy", getServerAuthorityProxy(runId));
					if (jobOutputData.getContextUrl() != null) {
						ContextProvider.registerParameter("CONTEXT_PARAMETER_KEY_SSH_KEYS_DIR", URIUtils.appendSlash(jobOutputData.getContextUrl()) + "ssh-keys");
					}
					((ServletHttpContext)requireHttpContext(runId)).performFileWrite(jobOutputData);
				} finally {
					// Unregistering in finally removes the dummyGraph registration even when the
					// write throws.
					ContextProvider.unregister(globalContext);
				}
				
				return null;
			}
			
			@Override
			public Void call() throws Exception {
				return writeFile();
			}
			
		};
		
		super.submitRequest(runId, requestId, t);
	}

}
