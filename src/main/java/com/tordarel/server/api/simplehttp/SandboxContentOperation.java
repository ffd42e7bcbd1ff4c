/*
 * Lists the paths of all items in one sandbox as newline-separated plain text. handle asks the
 * facade for the sandbox content and writes each item's path. It answers 404 for an unknown
 * sandbox and 500, after logging, for any other failure, with verbose controlling the error
 * detail.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class SandboxContentOperation extends AbstractOperation {
	
	public static final String sandboxContentName = "sandbox_content";
	public static final String sandboxParam = "sandbox";
	public static final String verboseParam = "verbose";
	/**
	 * Line separator for the listing, fixed to a single LF whatever the platform.
	 */
	public static final String newline = "\n";
	
	private static Logger log = Logger.getLogger(SandboxContentOperation.class);

	public SandboxContentOperation(WebApplicationContext appContext) {
		super(appContext);
		
		// sandbox is required, and verbose only shapes error messages.
		this.paramDefinitions = new OperationParameter[] {
				new OperationParameter(sandboxParam, true, null, "operation.sandbox_content.param.sandbox.desc"),
				new OperationParameter(verboseParam, false, DEFAULT_VERBOSE, "operation.sandbox_content.param.verbose.desc")
				
		};
		
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception {
		try {
			ServerFacade facade = (ServerFacade) webContext.getBean("serverFacade");
			
			Response<SandboxItem[]> result = facade.getSandboxContent(sessionId, request.getParameter(sandboxParam));
			
			SandboxItem[] items = result.getBean();
			
			StringBuilder out = new StringBuilder();
			
			// Once any text has been written, each path is followed by a newline, so paths a and b
			// give a, newline, b, newline. A leading empty path adds no newline, and an empty
			// array gives an empty body.
			for (SandboxItem item : items) {
				out.append(item.getPath());
				if (out.length() > 0) out.append(newline);
			}
			
			SimpleHttpServlet.createResponse(response, out.toString());
		
		} catch (SandboxNotFoundException e) {
			String sandboxCode = e.getRequestedSandboxCode();
			Verbose verbose = Verbose.valueOf(getStringParam(uploadedFiles, verboseParam, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(404, request, response, formatError(messageSource.getMessage("operation.error.sandbox_notFound", new Object[]{sandboxCode}, request.getLocale()), e, verbose));
		} catch (Exception e) {
			log.error("servlet", e);
			Verbose verbose = Verbose.valueOf(getStringParam(uploadedFiles, verboseParam, DEFAULT_VERBOSE));
			
			SimpleHttpServlet.createErrorResponse(500, request, response, 
					formatError(messageSource.getMessage("operation.sandbox_content.error", new Object[]{request.getParameter(sandboxParam)}, request.getLocale()), e, verbose));
		}
		
	}

	@Override
	public String getDescriptionKey() {
		return "operation.sandbox_content.desc";
	}

	@Override
	public String getName() {
		return sandboxContentName;
	}
}
