/*
 * Starts a job run asynchronously from a simple HTTP request and answers with the new run's id as
 * plain text. handle reads graphID, sandbox and nodeID from the request parameters. It reads the
 * param_ and config_ entries and verbose from the uploadedFiles map, and extractPrefixed turns the
 * prefixed entries into Properties with the prefix stripped. A graphID with the wrangler job
 * extension becomes a WranglerExecutionCommand, anything else a GraphExecutionCommand, and either
 * is handed to the server facade. A missing sandbox or graph becomes a 404 answer, a license
 * exception propagates, and any other failure is logged and answered with 500.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.GraphNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.FileType;
import org.springframework.web.context.WebApplicationContext;

public class GraphRunOperation extends AbstractOperation {

	public static final String graphRunName = "graph_run";
	public static final String graphIdParam = "graphID";
	public static final String sandboxParam = "sandbox";
	public static final String nodeIdParam = "nodeID";
	public static final String verboseParam = "verbose";
	public static final String paramPrefix = "param_";
	public static final String configPrefix = "config_";

	private static final String execSourceKey = "MSG_EXEC_SOURCE_SIMPLE_HTTP";
	private static Logger log = Logger.getLogger(GraphRunOperation.class);

	/**
	 * Returned by getParameters; graphID and sandbox are marked required, and verbose defaults to
	 * DEFAULT_VERBOSE.
	 */
	public OperationParameter[] parameterDefs = {
			new OperationParameter(graphIdParam, true, null, "operation.graph_run.param.graphID.desc"),
			new OperationParameter(sandboxParam, true, null, "operation.graph_run.param.sandbox.desc"),
			new OperationParameter(nodeIdParam, false, null, "operation.graph_run.param.nodeID.desc"),
			new OperationParameter(verboseParam, false, DEFAULT_VERBOSE, "operation.graph_run.param.verbose.desc")
	};
	
	public GraphRunOperation(WebApplicationContext appContext) {
		super(appContext);
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception, IOException {
		try {
			ServerFacade facade = (ServerFacade) webContext.getBean("serverFacade");
			// An entry such as param_INPUT=x becomes job property INPUT=x; these properties are
			// only passed on in the graph branch below.
			Properties jobProperties = extractParams(uploadedFiles);

			String clientAddress = Utils.getClientAddress(request);
			// The message carries the client address and is the first argument of whichever
			// command is built.
			String message = Msg.getMsg("MSG_EXEC_SOURCE_SIMPLE_HTTP", clientAddress);
			
			// execute job
			JobExecutionCommand command;
			String graphId = request.getParameter(graphIdParam);
			// The choice rests only on the file extension of graphID; a request with no graphID
			// fails here and ends in the generic 500 branch.
			if (graphId.endsWith(FileType.WRANGLER_JOB.getExtension())) {
				command = new WranglerExecutionCommand(message, request.getParameter(nodeIdParam), request.getParameter(sandboxParam), graphId);
			} else {
				command = new GraphExecutionCommand(message, request.getParameter(nodeIdParam), request.getParameter(sandboxParam), graphId, 
						null, null, true, jobProperties, null, null);
				// apply config_ prefixed fields
				((GraphExecutionCommand)command).setFieldsFromProperties(extractConfig(uploadedFiles));
			}
			
			Response<RunRecord> result = facade.executeJobAsync(sessionId, command);
			
			// create response
			SimpleHttpServlet.createResponse(response, String.valueOf(result.getBean().getId()));
		} catch (SandboxNotFoundException e) {
			String sandboxCode = e.getRequestedSandboxCode();
			Verbose verbose = Verbose.valueOf(getStringParam(uploadedFiles, verboseParam, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(404, request, response, formatError(messageSource.getMessage("operation.error.sandbox_notFound", new Object[]{sandboxCode}, request.getLocale()), e, verbose));
		} catch (GraphNotFoundException e) {
			String graphFileName = e.getGraphFile();
			// Unlike the sandbox case, this message is sent without formatError, so verbose has no
			// effect here.
			SimpleHttpServlet.createErrorResponse(404, request, response, messageSource.getMessage("operation.error.graph_notFound", new Object[]{graphFileName}, request.getLocale()));
		} catch (CloverLicenseException clex) {
			// Rethrown so a license failure leaves handle instead of becoming a 500 answer; this
			// clause must stay before the catch of Exception.
			throw clex;
		} catch (Exception e) {
			log.error("servlet", e);
			Verbose verbose = Verbose.valueOf(getStringParam(uploadedFiles, verboseParam, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(500, request, response, 
					formatError(messageSource.getMessage("operation.graph_run.error", 
							new Object[]{request.getParameter(sandboxParam), request.getParameter(graphIdParam)}, request.getLocale()), e, verbose));
		}
		
	}

	private Properties extractParams(Map<String, Object> uploadedFiles) {
		return extractPrefixed(uploadedFiles, paramPrefix);
	}
	
	private Properties extractConfig(Map<String, Object> uploadedFiles) {
		return extractPrefixed(uploadedFiles, configPrefix);
	}

	/**
	 * Keys without the prefix are skipped, and each kept value is stored as its toString(). A key
	 * equal to the prefix alone yields an empty property name.
	 */
	private Properties extractPrefixed(Map<String, Object> uploadedFiles, String prefix) {
		Properties params = new Properties();
		for (Map.Entry<String, Object> item : uploadedFiles.entrySet()) {
			if (item.getKey().startsWith(prefix))
				params.put(item.getKey().substring(prefix.length()), item.getValue().toString());
		}
		return params;
	}

	@Override
	public String getDescriptionKey() {
		return "operation.graph_run.desc";
	}

	@Override
	public String getName() {
		return graphRunName;
	}
	
	@Override
	public OperationParameter[] getParameters() {
		return parameterDefs;
	}

}
