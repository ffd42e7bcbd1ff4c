/*
 * Answers sandbox_list with the codes of the sandboxes the ServerFacade returns for the session,
 * one per line as plain text. It takes no parameters.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.Sandbox;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class SandboxListOperation extends AbstractOperation {

	public static final String SANDBOX_LIST_OPERATION = "sandbox_list";

	public static final String NEWLINE2 = "\n";

	public SandboxListOperation(WebApplicationContext wc) {
		super(wc);
		this.paramDefinitions = new OperationParameter[] {};
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionID) throws Exception {
		ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
		List<Sandbox> listResponse = serverFacade.getSandboxesList(sessionID);
		StringBuilder sb = new StringBuilder();
		for(Sandbox sbox : listResponse) {
			sb.append(sbox.getCode());
			// After a code is appended the builder is non-empty unless that first code was empty.
			// In practice each code, including the last, is followed by a newline, and an empty
			// list yields an empty body.
			if(sb.length()>0) sb.append(NEWLINE2);
		}
		SimpleHttpServlet.createResponse(response, sb.toString());
	}

	@Override
	public String getDescriptionKey() {
		return "operation.sandbox_list.desc";
	}

	@Override
	public String getName() {
		return SANDBOX_LIST_OPERATION;
	}
}
