/*
 * Handles the sandbox_create call of the simple HTTP API. It builds a Sandbox from the request,
 * asks the ServerFacade bean to create it, and writes the facade's messages back either as a plain
 * response or as a 500 error. The sandbox parameter becomes both the code and the name, while
 * path, type and createDirs are optional. The parameter definitions only describe the call: handle
 * reads the raw request parameters and uses the params map just for verbose.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class SandboxCreateOperation extends AbstractOperation {

	private static Logger log = Logger.getLogger(ResumeOperation.class);

	public static final String SANDBOX_CREATE_OPERATION = "sandbox_create";

	public static final String PARAM_SANDBOX = "sandbox";
	public static final String PARAM_PATH = "path"; // optional
	public static final String PARAM_TYPE = "type"; // optional
	public static final String PARAM_VERBOSE = "verbose";
	public static final String PARAM_CREATE_DIRS = "createDirs"; 

	public SandboxCreateOperation(WebApplicationContext wc) {
		super(wc);
		// The parameters are declared in this order. Type defaults to shared and createDirs to
		// true, which matches the fallbacks used in handle.
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(PARAM_SANDBOX, true, null, "operation.sandbox_create.param.sandbox.desc"),
				new OperationParameter(PARAM_PATH, false, null, "operation.sandbox_create.param.path.desc"),
				new OperationParameter(PARAM_TYPE, false, Sandbox.DistributionType.shared.name(),
						"operation.sandbox_create.param.type.desc"),
				new OperationParameter(PARAM_CREATE_DIRS, false, Boolean.TRUE.toString(), "operation.sandbox_create.param.createDirs.desc"),
				new OperationParameter(PARAM_VERBOSE, false, DEFAULT_VERBOSE,
						"operation.resume.param.verbose.desc") };
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionID) throws Exception {
		ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
		// Verbose is parsed outside the try, so an unknown verbose value makes valueOf throw out
		// of handle and the servlet answers instead.
		Verbose v = Verbose.valueOf(getStringParam(params, PARAM_VERBOSE, DEFAULT_VERBOSE));
		
		try {
			String sandbox = request.getParameter(PARAM_SANDBOX);
			Sandbox s = new Sandbox();
			s.setCode(sandbox);
			s.setName(sandbox);
			s.setRootPath(request.getParameter(PARAM_PATH));
			
			try {
				// A missing type passes null to valueOf, which throws, so an absent value and an
				// unknown value both end in the shared fallback.
				s.setDistributionType(Sandbox.DistributionType.valueOf(request.getParameter(PARAM_TYPE)));
			} catch (Exception ex) { // on any error fallback to default value
				s.setDistributionType(Sandbox.DistributionType.shared);			
			}
			
			boolean createDirs = true;
			String tmp = request.getParameter(PARAM_CREATE_DIRS);
			if (tmp != null && tmp.trim().length() > 0) {
				// Boolean.valueOf is true only for a case-insensitive "true". Any other non-blank
				// text, such as "yes" or " true" with its untrimmed space, turns directory
				// creation off.
				createDirs = Boolean.valueOf(tmp);
			}
			
			Response serverResponse = serverFacade.createSandbox(sessionID, s, createDirs);
			if (serverResponse.getType() == Response.ResponseType.error) {
				SimpleHttpServlet.createErrorResponse(500, request, response, formatMessages(serverResponse, request.getLocale()));
			} else {
				SimpleHttpServlet.createResponse(response, formatMessages(serverResponse, request.getLocale()));
			}
		} catch (Exception e) {
			log.error("servlet", e);
			// Exceptions thrown while building or creating the sandbox land here, not error
			// responses from the facade, and are reported with the requested sandbox name.
			String msg = messageSource.getMessage("operation.sandbox_create.error", new Object[] {request.getParameter(PARAM_SANDBOX)}, request.getLocale());
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(msg, e, v));
		}
	}

	@Override
	public String getDescriptionKey() {
		return "operation.sandbox_create.desc";
	}

	@Override
	public String getName() {
		return SANDBOX_CREATE_OPERATION;
	}
}
