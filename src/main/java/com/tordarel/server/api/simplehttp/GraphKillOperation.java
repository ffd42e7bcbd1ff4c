/*
 * Kills executions in one of three modes, chosen by which parameters are present. With runID it
 * kills a single run and replies with that run's status, shaped by returnType. Otherwise, with
 * executionGroup, it kills every job in that group. Failing both, it kills jobs matched by jobFile
 * and sandboxCode. The two bulk modes reply with the number of aborted jobs. In every mode a
 * BadParameterException becomes a 400 with a localized message, and other exceptions are logged
 * and become a 500 whose detail depends on "verbose". The single-run mode also answers 404 when
 * the run is unknown or nothing was aborted.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

/**
 * Execution kill HTTP operation.
 * 
 */
public class GraphKillOperation extends AbstractOperation {

	public static final String GRAPH_KILL_NAME = "graph_kill";
	public static final String RUN_ID_PARAM = "runID";
	public static final String JOB_FILE_PARAM = "jobFile";
	public static final String SANDBOX_CODE_PARAM = "sandboxCode";
	public static final String EXECUTION_GROUP_PARAM = "executionGroup";
	public static final String RETURN_TYPE_PARAM = "returnType";
	/**
	 * Chooses how much error detail a 500 response carries; defaults to DEFAULT_VERBOSE.
	 */
	public static final String VERBOSE_PARAM4 = "verbose";
	
	private static Logger log = Logger.getLogger(GraphKillOperation.class);

	public GraphKillOperation(WebApplicationContext webContext) {
		super(webContext);
		// Every parameter is optional, because handle picks the mode from whichever ones are
		// present.
		paramDefinitions = new OperationParameter[] { 
				new OperationParameter(RUN_ID_PARAM, false, null, "operation.graph_kill.param.runID.desc"),
				new OperationParameter(JOB_FILE_PARAM, false, null, "operation.kill_jobs.param.runID.desc"),
				new OperationParameter(SANDBOX_CODE_PARAM, false, null, "operation.kill_jobs.param.sandboxCode.desc"), 
				new OperationParameter(EXECUTION_GROUP_PARAM, false, null, "operation.kill_jobs.param.executionGroup.desc"), 
				new OperationParameter(RETURN_TYPE_PARAM, false, null, "operation.graph_kill.param.returnType.desc"), 
				new OperationParameter(VERBOSE_PARAM4, false, DEFAULT_VERBOSE, "operation.graph_kill.param.verbose.desc") };
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		// Precedence is runID, then executionGroup, then jobFile/sandboxCode. For example,
		// runID=5&executionGroup=g kills only run 5.
		if (params.get(RUN_ID_PARAM) != null) {
			killRun(request, response, params, sessionId);
		} else {
			if (params.get(EXECUTION_GROUP_PARAM) != null) {
				killJobsByExecutionGroup(request, response, params, sessionId);
			} else {
				// Also reached when neither jobFile nor sandboxCode is given, in which case both
				// filter fields are set to null.
				killJobsByName(request, response, params, sessionId);
			}
		}
	}

	private void killRun(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		try {
			ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
			// A parameter problem reported as BadParameterException is answered below with a 400.
			long runId = getRequiredLongParam(params, RUN_ID_PARAM);

			try {
				Response bean = serverFacade.killJob(sessionId, runId);
				// The facade response bean is treated as a list of run records, and only the first
				// one is reported.
				List<RunRecord> runRecords = (List<RunRecord>) bean.getBean();
				if (runRecords != null && !runRecords.isEmpty()) {
					RunRecord record = runRecords.get(0);
					String statusValue = null;

					// With no returnType parameter the default branch applies.
					String returnTypeParam = (String) params.get(RETURN_TYPE_PARAM);
					// The name must match a GraphStatusOperation.ReturnType constant exactly. An
					// unknown name makes valueOf throw IllegalArgumentException, which the generic
					// handler turns into a 500.
					GraphStatusOperation.ReturnType returnType = returnTypeParam != null ? GraphStatusOperation.ReturnType.valueOf(returnTypeParam) : null;
					if (returnType == GraphStatusOperation.ReturnType.STATUS) {
						int status = record.getStatus().code();
						statusValue = String.valueOf(status);
					} else if (returnType == GraphStatusOperation.ReturnType.STATUS_TEXT) {
						String status = record.getStatus().name();
						statusValue = status;
					} else if (returnType == GraphStatusOperation.ReturnType.DESCRIPTION) {
						String desc = GraphStatusOperation.describeRun(record.getTrackingGraph(), record);
						statusValue = desc;
					} else {
						// Reached when returnType is absent and also for LOGS, ERROR_MESSAGE,
						// ERROR_STACK_TRACE and DESCRIPTION_XML; all of these reply with the
						// numeric status code, as STATUS does.
						int status = record.getStatus().code();
						statusValue = String.valueOf(status);
					}

					SimpleHttpServlet.createResponse(response, statusValue);

				} else {
					// A null or empty record list is answered with 404 and the abort-failed
					// message for the run id.
					SimpleHttpServlet.createErrorResponse(404, request, response, messageSource.getMessage("operation.error.runId_abortFailed", new Object[] { runId }, request.getLocale()));
				}
			} catch (RunRecordNotFoundException e) {
				// The facade signalled that no run with this id exists.
				SimpleHttpServlet.createErrorResponse(404, request, response, messageSource.getMessage("operation.error.runId_notFound", new Object[] { runId }, request.getLocale()));
			}
		} catch (BadParameterException e) {
			// The message key is "operation.error." plus the exception type name, formatted with
			// the parameter name and its rejected value.
			SimpleHttpServlet.createErrorResponse(400, request, response, messageSource.getMessage("operation.error." + e.getType().name(), new Object[] { e.getParamName(), e.getValue() },
					request.getLocale()));

		} catch (Exception ex) {
			log.error("servlet", ex);
			// The message uses the raw request parameter, so it shows runID exactly as it was
			// sent.
			String errorDescription = messageSource.getMessage("operation.graph_kill.error", new Object[] { request.getParameter(RUN_ID_PARAM) }, request.getLocale());
			// An absent verbose parameter falls back to DEFAULT_VERBOSE.
			Verbose verbose = Verbose.valueOf(getStringParam(params, VERBOSE_PARAM4, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(errorDescription, ex, verbose));
		}
	}

	private void killJobsByName(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		try {
			ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
			// Either value may be null; both are copied into the filter as they are.
			String graphName = (String) params.get(JOB_FILE_PARAM);
			String uuid = (String) params.get(SANDBOX_CODE_PARAM);

			JobFilter jobFilter = new JobFilter();
			jobFilter.setSandboxCode(uuid);
			jobFilter.setJobFile(graphName);

			Response bean = serverFacade.killJobs(sessionId, jobFilter);
			// The facade returns the number of aborted jobs, and the body is that count in
			// decimal, e.g. "3".
			Integer abortedCount = (Integer) bean.getBean();

			SimpleHttpServlet.createResponse(response, String.valueOf(abortedCount));

		} catch (BadParameterException e) {
			SimpleHttpServlet.createErrorResponse(400, request, response, messageSource.getMessage("operation.error." + e.getType().name(), new Object[] { e.getParamName(), e.getValue() },
					request.getLocale()));

		} catch (Exception ex) {
			log.error("servlet", ex);
			String errorDescription = messageSource.getMessage("operation.kill_jobs.by_name.error", new Object[] { request.getParameter(SANDBOX_CODE_PARAM),
					request.getParameter(JOB_FILE_PARAM) }, request.getLocale());
			Verbose verbose = Verbose.valueOf(getStringParam(params, VERBOSE_PARAM4, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(errorDescription, ex, verbose));
		}
	}

	private void killJobsByExecutionGroup(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		try {
			ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
			String executionGroup = (String) params.get(EXECUTION_GROUP_PARAM);

			JobFilter jobFilter = new JobFilter();
			// Only the execution group is set on this filter.
			jobFilter.setExecutionGroup(executionGroup);

			Response bean = serverFacade.killJobs(sessionId, jobFilter);
			Integer abortedCount = (Integer) bean.getBean();

			SimpleHttpServlet.createResponse(response, String.valueOf(abortedCount));

		} catch (BadParameterException e) {
			SimpleHttpServlet.createErrorResponse(400, request, response, messageSource.getMessage("operation.error." + e.getType().name(), new Object[] { e.getParamName(), e.getValue() },
					request.getLocale()));

		} catch (Exception ex) {
			log.error("servlet", ex);
			String errorDescription = messageSource.getMessage("operation.kill_jobs.by_executionGroup.error", new Object[] { request.getParameter(SANDBOX_CODE_PARAM),
					request.getParameter(JOB_FILE_PARAM) }, request.getLocale());
			Verbose verbose = Verbose.valueOf(getStringParam(params, VERBOSE_PARAM4, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(errorDescription, ex, verbose));
		}
	}

	@Override
	public String getName() {
		return GRAPH_KILL_NAME;
	}

	@Override
	public String getDescriptionKey() {
		return "operation.graph_kill.desc";
	}

}
