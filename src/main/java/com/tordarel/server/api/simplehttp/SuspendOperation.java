/*
 * Handles suspend by building a SuspendCommand from the optional sandbox, nodeID and atonce
 * parameters, sending it to the ServerFacade, and writing the facade's messages back. On success
 * the messages are formatted through RunRecordConverter, so run records in message arguments
 * appear as their ids. A missing sandbox yields a 404, while a facade error response or any other
 * exception yields a 500.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class SuspendOperation extends AbstractOperation {

	public static final String SUSPEND_OPERATION = "suspend";

	public static final String PARAM_SANDBOX = "sandbox";
	public static final String PARAM_NODE_ID = "nodeID";
	public static final String PARAM_AT_ONCE = "atonce";
	public static final String PARAM_VERBOSE = "verbose";
	
	private static Logger log = Logger.getLogger(SuspendOperation.class);
	
	public SuspendOperation(WebApplicationContext wc) {
		super(wc);
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(PARAM_SANDBOX, false, null, "operation.suspend.param.sandbox.desc"),
				new OperationParameter(PARAM_NODE_ID, false, null, "operation.resume.param.nodeID.desc"),
				new OperationParameter(PARAM_AT_ONCE, false, String.valueOf(false), "operation.suspend.param.atonce.desc"),
				new OperationParameter(PARAM_VERBOSE, false, DEFAULT_VERBOSE, "operation.suspend.param.verbose.desc") };
	}
	
	/**
	 * Rewrites message arguments before formatting. Each List argument is copied with every
	 * RunRecord in it replaced by its id as a Long, and all other values pass through unchanged.
	 * For example, [[record 7, "x"], 3] becomes [[7, "x"], 3], and a null argument array stays
	 * null.
	 */
	static class RunRecordConverter extends ParamsTransformer {
		@Override
		public Object[] transformArgs(Object[] args) {
			if (args == null) {
				return null;
			}
			// A fresh array is filled, so the caller's argument array is left as it was.
			Object[] transformedArgs = new Object[args.length];
			for (int i = 0; i < args.length; ++i) {
				transformedArgs[i] = transformValue(args[i]);
			}
			return transformedArgs;
		}

		@Override
		public Object transformValue(Object value) {
			// Only the top level of a List is rewritten. A RunRecord passed on its own, or nested
			// deeper, is returned untouched.
			if (value instanceof List) {
				List<Object> list = new ArrayList<Object>();
				for (Object val : (List<?>) value) {
					if (val instanceof RunRecord) {
						list.add(Long.valueOf(((RunRecord) val).getId()));
					} else {
						list.add(val);
					}
				}
				return list;
			}
			return value;
		}
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionID) throws Exception {
		try {
			ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
			
			String sandbox = request.getParameter(PARAM_SANDBOX);
			// Empty values are turned into null so that a blank parameter is handled the same as
			// an absent one.
			if (StringUtils.isEmpty(sandbox)) {
				sandbox = null;
			}
			String nodeId = request.getParameter(PARAM_NODE_ID);
			if (StringUtils.isEmpty(nodeId)) {
				nodeId = null;
			}
			// A null result is treated as false when the command is built below.
			Boolean atOnce = getBooleanParam(params, PARAM_AT_ONCE, Boolean.FALSE);
			SuspendCommand suspendCommand = SuspendCommand.createCommandAll(sandbox, nodeId,
					atOnce == null ? false : atOnce, true);

			List<Long> execution = null;
			Response<?> serverResponse = serverFacade.suspend(sessionID, suspendCommand);
			if (serverResponse.getType() == Response.ResponseType.error) {
				SimpleHttpServlet.createErrorResponse(500, request, response, formatMessages(serverResponse, request.getLocale()));
			} else {
				SimpleHttpServlet.createResponse(response, formatMessages(serverResponse, request.getLocale(), new RunRecordConverter()));
			}
		} catch (SandboxNotFoundException e) {
			// The code is taken from the exception, so the 404 names the sandbox that was looked
			// up.
			String sandboxCode = e.getRequestedSandboxCode();
			// Verbose is parsed only inside the error handlers, so an unknown value makes valueOf
			// throw out of handle to the servlet.
			Verbose v = Verbose.valueOf(getStringParam(params, PARAM_VERBOSE, DEFAULT_VERBOSE));
			String msg = messageSource.getMessage("operation.error.sandbox_notFound", new Object[] {sandboxCode}, request.getLocale());
			SimpleHttpServlet.createErrorResponse(404, request, response, formatError(msg, e, v));
		} catch (Exception e) {
			log.error("servlet", e);
			Verbose v = Verbose.valueOf(getStringParam(params, PARAM_VERBOSE, DEFAULT_VERBOSE));
			String msg = messageSource.getMessage("operation.sandbox_content.error", new Object[] {request.getParameter(PARAM_SANDBOX)}, request.getLocale());
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(msg, e, v));
		}
	}

	@Override
	public String getDescriptionKey() {
		return "operation.suspend.desc";
	}

	@Override
	public String getName() {
		return SUSPEND_OPERATION;
	}
}
