/*
 * Fetches a sandbox by code, clones it and appends a SandboxLocation built from the location, path
 * and nodeId request parameters. The clone is then saved with facade.updateSandbox, and the update
 * response's messages form the body, with status 500 when the response type is error.
 * SandboxNotFoundException maps to 404, and other exceptions are logged and answered with 500;
 * both are formatted according to verbose.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

/**
 * Operation for adding new location to a sandbox defined on server.
 * 
 */
public class SandboxAddLocationOperation extends AbstractOperation {
	
	private static Logger log = Logger.getLogger(ResumeOperation.class);

	public static final String addLocationName = "sandbox_add_location";
	public static final String sandboxParam = "sandbox";
	/**
	 * Spelled nodeId here, unlike the nodeID parameter of the run and resume operations, so
	 * clients must use this exact case.
	 */
	public static final String nodeIdParam = "nodeId";
	public static final String pathParam = "path";
	public static final String locationParam = "location";
	public static final String verboseParam = "verbose";

	public SandboxAddLocationOperation(WebApplicationContext appContext) {
		super(appContext);
		
		// Every parameter is declared optional, and any one left out reaches the lookup or the new
		// location as null.
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(sandboxParam, false, null, "operation.sandbox_add_location.param.sandbox.desc"),
				new OperationParameter(nodeIdParam, false, null, "operation.sandbox_add_location.param.node_id.desc"),
				new OperationParameter(pathParam, false, null, "operation.sandbox_add_location.param.path.desc"),
				new OperationParameter(locationParam, false, null, "operation.sandbox_add_location.param.location.desc"),
				new OperationParameter(verboseParam, false, DEFAULT_VERBOSE, "operation.resume.param.verbose.desc")
		};
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception {
		// The bean lookup sits outside the try, so a failure here leaves handle as an exception
		// instead of an HTTP error answer.
		ServerFacade facade = (ServerFacade) webContext.getBean("serverFacade");
		
		// The sandbox is cloned right after lookup, the new location is added to that clone, and
		// the clone is what updateSandbox receives.
		try {
			// look up the sandbox
			Sandbox sandbox = (Sandbox) facade.getSandbox(sessionId, request.getParameter(sandboxParam)).clone(); 
			
			// construct a new location
			SandboxLocation location = new SandboxLocation();
			// Example: location=L2, path=/data/in and nodeId=node1 give a location with code L2
			// and root path /data/in on node node1.
			location.setCode(request.getParameter(locationParam));
			location.setRootPath(request.getParameter(pathParam));
			location.setNodeId(request.getParameter(nodeIdParam));
			
			// add the location
			sandbox.addLocation(location);
			
			// update the sandbox
			Response<?> result = facade.updateSandbox(sessionId, sandbox);
		
			// An error-typed update response becomes status 500 but keeps the formatted messages
			// as its body.
			if (result.getType() == Response.ResponseType.error) { 
				SimpleHttpServlet.createErrorResponse(500, request, response, formatMessages(result, request.getLocale()));
			} else {
				SimpleHttpServlet.createResponse(response, formatMessages(result, request.getLocale()));
			}

		} catch (SandboxNotFoundException e) {
			String sandboxCode = e.getRequestedSandboxCode();
			Verbose verbose = Verbose.valueOf(getStringParam(uploadedFiles, verboseParam, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(404, request, response, formatError(messageSource.getMessage("operation.error.sandbox_notFound", new Object[]{sandboxCode}, request.getLocale()), e, verbose));
		} catch (Exception e) {
			log.error("servlet", e);
			Verbose verbose = Verbose.valueOf(getStringParam(uploadedFiles, verboseParam, DEFAULT_VERBOSE));
			
			SimpleHttpServlet.createErrorResponse(500, request, response, 
					formatError(messageSource.getMessage("operation.sandbox_add_location.error", new Object[]{request.getParameter(sandboxParam)}, request.getLocale()), e, verbose));
		}		
	}

	@Override
	public String getDescriptionKey() {
		return "operation.sandbox_add_location.desc";
	}

	@Override
	public String getName() {
		return addLocationName;
	}
}
