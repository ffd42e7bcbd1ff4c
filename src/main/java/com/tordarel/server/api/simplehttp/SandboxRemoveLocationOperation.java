/*
 * Handles sandbox_remove_location by loading the named sandbox through the ServerFacade, removing
 * one location from a clone of it, and saving the clone with updateSandbox. A facade error
 * response becomes a 500 carrying its formatted messages, a missing sandbox becomes a 404, and any
 * other exception a logged 500. The verbose level is read only when building an error.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class SandboxRemoveLocationOperation extends AbstractOperation {

	private static Logger log = Logger.getLogger(ResumeOperation.class);

	public static final String SANDBOX_REMOVE_LOCATION_OPERATION = "sandbox_remove_location";

	public static final String PARAM_SANDBOX = "sandbox";
	public static final String PARAM_LOCATION = "location";
	public static final String PARAM_VERBOSE = "verbose";

	public SandboxRemoveLocationOperation(WebApplicationContext wc) {
		super(wc);
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(PARAM_SANDBOX, false, null, "operation.sandbox_remove_location.param.sandbox.desc"),
				new OperationParameter(PARAM_LOCATION, false, DEFAULT_VERBOSE, "operation.sandbox_remove_location.param.location.desc"),
				new OperationParameter(PARAM_VERBOSE, false, DEFAULT_VERBOSE, "operation.remove.param.verbose.desc") };
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionID) throws Exception {
		ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
		
		try {
			// The location is removed on the clone, not on the instance getSandbox returned, and
			// only the clone is passed to updateSandbox.
			Sandbox sandbox = (Sandbox) serverFacade.getSandbox(sessionID, request.getParameter(PARAM_SANDBOX)).clone();
			sandbox.removeLocation(request.getParameter(PARAM_LOCATION));
			Response serverResponse = serverFacade.updateSandbox(sessionID, sandbox);
			if (serverResponse.getType() == Response.ResponseType.error) {
				SimpleHttpServlet.createErrorResponse(500, request, response, formatMessages(serverResponse, request.getLocale()));
			} else {
				SimpleHttpServlet.createResponse(response, formatMessages(serverResponse, request.getLocale()));
			}
		} catch (SandboxNotFoundException e) {
			// The code comes from the exception, so the 404 names the sandbox the facade looked up
			// rather than re-reading the request.
			String sandboxCode = e.getRequestedSandboxCode();
			// valueOf runs inside the catch, so an unknown verbose value throws from here out of
			// handle and the servlet then reports it as a 500.
			Verbose v = Verbose.valueOf(getStringParam(params, PARAM_VERBOSE, DEFAULT_VERBOSE));
			String msg = messageSource.getMessage("operation.error.sandbox_notFound", new Object[] {sandboxCode}, request.getLocale());
			SimpleHttpServlet.createErrorResponse(404, request, response, formatError(msg, e, v));
		} catch (Exception e) {
			log.error("servlet", e);
			Verbose v = Verbose.valueOf(getStringParam(params, PARAM_VERBOSE, DEFAULT_VERBOSE));
			String msg = messageSource.getMessage("operation.sandbox_remove_location.error", new Object[] {request.getParameter(PARAM_SANDBOX)}, request.getLocale());
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(msg, e, v));
		}
	}

	@Override
	public String getDescriptionKey() {
		return "operation.sandbox_remove_location.desc";
	}

	@Override
	public String getName() {
		return SANDBOX_REMOVE_LOCATION_OPERATION;
	}
}
