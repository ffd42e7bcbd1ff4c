/*
 * Base servlet for cluster endpoints, collecting the request, response and lookup helpers that
 * subclasses call from their service methods. The request helpers read the sender node id and
 * cluster token from a header first and a request parameter second, and the session token from a
 * request attribute. Static helpers write plain-text or streamed bodies, and the Response helpers
 * scan operation messages for the first error. Server facade and security beans are fetched from
 * the Spring web application context on every call, so the servlet must have been initialized for
 * the servlet context to be available.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class AbstractClusterServlet extends HttpServlet {

	/** Serial version UID. */
	private static final long serialVersionUID = -957652938737142343L;

	/////////////////////////////////////////////////////////////////////////////////////
	// instance variables
	/////////////////////////////////////////////////////////////////////////////////////

	protected ServletConfig servletConfig = null;

	/////////////////////////////////////////////////////////////////////////////////////
	// instance part
	/////////////////////////////////////////////////////////////////////////////////////

	public static final String PARAM_CLUSTER_TOKEN = "clusterToken";
	private static final String SENDER_NODE_ID_PARAM = "senderNodeId";

	/**
	 * A header takes precedence, and the parameter is consulted only when the header is absent;
	 * null is returned when neither is present.
	 */
	public String getSenderNodeId(HttpServletRequest request) {
		String senderNodeId = request.getHeader(SENDER_NODE_ID_PARAM);
		if (senderNodeId == null) {
			senderNodeId = request.getParameter(SENDER_NODE_ID_PARAM);
		}
		return senderNodeId;
	}
	
	public String getClusterToken(HttpServletRequest request) {
		String cToken = request.getHeader(PARAM_CLUSTER_TOKEN);
		if (cToken == null) {
			cToken = request.getParameter(PARAM_CLUSTER_TOKEN);
		}
		return cToken;
	}

	public String getSessionToken(HttpServletRequest request) {
		// Reads a request attribute, not a header or parameter, so it is null unless something
		// earlier in request handling set 'sToken'.
		return (String) request.getAttribute("sToken");
	}

	public static final String ZIP_MIME_TYPE = "application/zip";

	/**
	 * The status is sent both as the HTTP status and as an integer 'status-code' header.
	 */
	public static void createErrorResponse(int status, HttpServletRequest request, HttpServletResponse response, String message) throws IOException, ServletException {
		response.setStatus(status);
		response.setContentType("text/plain");
		response.setIntHeader("status-code", status);
		response.getWriter().write(message);
	}

	public static void createResponse(HttpServletResponse response, String content) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().write(content == null ? "" : content); //in theory content could be null
	}

	public static void createStreamResponse(HttpServletResponse response, InputStream stream) throws IOException {
		response.setContentType("text/plain");
		// Spring's FileCopyUtils closes both the input stream and the response output stream when
		// the copy ends.
		FileCopyUtils.copy(stream, response.getOutputStream());
	}

	public static String createStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// Kept after super.init so subclasses can read it directly; GenericServlet also stores it
		// for getServletConfig.
		this.servletConfig = servletConfig;
	}

	public String getFirstErrorMessage(Response<?> operationResult) {
		for (Message message : operationResult.getMessages()) {
			if (Response.MessageType.error == message.getType()) {
				return Msg.getMsg(message);
			}
		}
		return null;
	}

	/**
	 * Unlike getFirstErrorMessage, this skips error messages that carry no exception, so it may
	 * return the exception of a later error, or null.
	 */
	public Throwable getFirstException(Response<?> operationResult) {
		for (Message message : operationResult.getMessages()) {
			if (Response.MessageType.error == message.getType()) {
				if (message.getException() != null) {
					return message.getException();
				}
			}
		}
		return null;
	}

	protected ApplicationContext getApplicationContext() {
		// Returns null when no root web application context is registered for this servlet
		// context.
		return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
	}

	protected ServerFacadeInternal getServerFacade() {
		return getApplicationContext().getBean("serverFacade", ServerFacadeInternal.class);
	}

	protected SecurityService getSecurityService() {
		return getApplicationContext().getBean("security", SecurityService.class);
	}
}
