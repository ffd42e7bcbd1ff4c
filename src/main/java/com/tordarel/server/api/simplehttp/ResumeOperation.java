/*
 * Calls the facade's resume with a SuspendCommand built from the optional sandbox and nodeID
 * request parameters, then returns the facade's formatted messages. An error-typed facade response
 * becomes a 500 answer carrying those same messages. A missing sandbox gives 404, and other
 * exceptions are logged and answered with 500, formatted according to verbose.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class ResumeOperation extends AbstractOperation {
	
	public static final String resumeName = "resume";
	public static final String sandboxParam = "sandbox";
	public static final String nodeIdParam = "nodeID";
	public static final String verboseParam = "verbose";
	
	private static Logger log = Logger.getLogger(ResumeOperation.class);

	public ResumeOperation(WebApplicationContext appContext) {
		super(appContext);
		
		// Every parameter is optional, and verbose only affects how exceptions are formatted.
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(sandboxParam, false, null, "operation.resume.param.sandbox.desc"),
				new OperationParameter(nodeIdParam, false, null, "operation.resume.param.nodeID.desc"),
				new OperationParameter(verboseParam, false, DEFAULT_VERBOSE, "operation.resume.param.verbose.desc")
		};
		
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception {
		try {
			ServerFacade facade = (ServerFacade) webContext.getBean("serverFacade");
			
			// gather command parameters
			String sandboxCode = request.getParameter(sandboxParam);
			// Empty strings are turned into null, so an empty parameter and a missing one reach
			// the command identically.
			sandboxCode = StringUtils.isEmpty(sandboxCode) ? null : sandboxCode;

			String nodeId = request.getParameter(nodeIdParam);
			nodeId = StringUtils.isEmpty(nodeId) ? null : nodeId;
			
			Response<?> result = facade.resume(sessionId, SuspendCommand.createCommandAll(sandboxCode, nodeId, false, true));
			
			// Errors reported inside the response, rather than thrown, still produce status 500,
			// with the same message formatting a success would get.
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
			
			// The generic failure message takes the raw sandbox parameter, possibly null, as its
			// only argument.
			SimpleHttpServlet.createErrorResponse(500, request, response, 
					formatError(messageSource.getMessage("operation.sandbox_content.error", new Object[]{request.getParameter(sandboxParam)}, request.getLocale()), e, verbose));
		}
		
	}

	@Override
	public String getDescriptionKey() {
		return "operation.resume.desc";
	}

	@Override
	public String getName() {
		return resumeName;
	}
}
