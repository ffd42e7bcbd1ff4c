/*
 * Answers server_jobs with the ids of the jobs the ServerFacade reports as running for the
 * session, as plain text. It takes no parameters and reuses the newline constant of
 * SandboxListOperation.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class ServerJobsOperation extends AbstractOperation {

	public static final String SERVER_JOBS_OPERATION = "server_jobs";
	
	public ServerJobsOperation(WebApplicationContext wc) {
		super(wc);
		this.paramDefinitions = new OperationParameter[] { };
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params,
			String sessionID) throws Exception {
		ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
		List<Long> jobsIds = serverFacade.getRunningJobsIds(sessionID);
		StringBuilder sb = new StringBuilder();
		for (Long id : jobsIds) {
			sb.append(id);
			// An appended id always adds at least one digit, so this test is always true here.
			// Every id, the last one too, ends with a newline, and no ids gives an empty body.
			if (sb.length() > 0) {
				sb.append(SandboxListOperation.NEWLINE2);
			}
		}
		SimpleHttpServlet.createResponse(response, sb.toString());
	}

	@Override
	public String getDescriptionKey() {
		return "operation.server_jobs.desc";
	}

	@Override
	public String getName() {
		return SERVER_JOBS_OPERATION;
	}
}
