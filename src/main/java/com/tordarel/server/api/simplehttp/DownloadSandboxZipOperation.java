/*
 * Serves a sandbox as a zip download without producing any output itself. It puts the sandbox code
 * and an empty folder into request attributes and forwards to the "/downloadStorage" path, which
 * writes the response.
 */
package com.tordarel.server.api.simplehttp;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

/**
 * Download a zip of a sandbox.
 * 
 */
public class DownloadSandboxZipOperation extends AbstractOperation {
	
	public static final String DOWNLOAD_SANDBOX_NAME = "download_sandbox_zip";
	public static final String SANDBOX_PARAM = "sandbox";

	public DownloadSandboxZipOperation(WebApplicationContext webContext) {
		super(webContext);
		// One parameter, the sandbox code, declared as required.
		paramDefinitions = new OperationParameter[] {
				new OperationParameter(SANDBOX_PARAM, true, null, "operation.download_sandbox_zip.param.sandbox.desc"),
		};
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		
		// Falls back to null when the parameter is absent from the map.
		String sandboxCode = getStringParam(params, SANDBOX_PARAM, (String) null);
		// The attributes must be set before the forward so the dispatched target can read them
		// from the same request.
		request.setAttribute("storage", sandboxCode);
		request.setAttribute("folder", "");
		
		request.getRequestDispatcher("/downloadStorage").forward(request, response);
	}
	
	@Override
	public String getName() {
		return DOWNLOAD_SANDBOX_NAME;
	}
	
	@Override
	public String getDescriptionKey() {
		return "operation.download_sandbox_zip.desc";
	}

	
}
