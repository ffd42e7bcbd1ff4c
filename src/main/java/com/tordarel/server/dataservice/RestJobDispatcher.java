/*
 * Runs one data-service HTTP request and records it. The request first gets no-cache headers and
 * an invocation record, which is stored as a request attribute. The facade then executes the job
 * through a response wrapper that remembers the status code. Each known exception type becomes a
 * matching HTTP error, and every path writes one summary line to the data-service log. After
 * execution, the record is read back from the attribute and, only if it carries a data service job
 * id, gets its status, user, error and parameters, is saved, and the health monitor is notified.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.Msg;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.errors.ServerConfigurationException;
import com.tordarel.server.dataservice.errors.ServerLifecycleException;
import com.tordarel.server.dataservice.errors.UnsupportedMethodException;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.exceptions.SuspendedResourceException;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.RestJobParameterRecord;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.jetel.graph.Result;
import org.jetel.util.ExceptionUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring bean: the persistence service, health monitor and job manager are injected by setter, and
 * the application context is used to look up the server facade.
 */
public class RestJobDispatcher implements ApplicationContextAware {

	/**
	 * Key under which a ServletHttpContext is expected on the request; its parsed parameters are
	 * saved only when it reports them as parsed.
	 */
	public final static String httpContextAttribute = "com.tordarel.httpContext";
	/**
	 * Key of the invocation record created at the start of execute and read back from the request
	 * at its end.
	 */
	public final static String httpInvocationRecordAttribute = "com.tordarel.httpInvocationRecord";

	public final static String restJobDispatcherName = "restJobDispatcher";
	
	private static final Logger log = Logger.getLogger(RestJobDispatcher.class);
	/**
	 * Receives one line per request, shaped like "GET /servlet/path, user: name, status: 200,
	 * executed: sandbox#job, result: ..., in: 250 ms".
	 */
	private static final Logger dataServiceLog = Logger.getLogger("DataServiceLogger");
	private static final org.apache.logging.log4j.Logger healthLog = LogManager.getLogger(HealthMonitor.class);

	/**
	 * Message keys resolved through Msg.getMsg to form the error bodies: 503, 500, 404 and 403
	 * respectively.
	 */
	private static final String unavailableMessageKey = "MSG_DATA_SERVICE_UNAVAILABLE";
	private static final String jobFailedMessageKey = "MSG_DATA_SERVICE_JOB_FAILED";
	private static final String jobNotFoundMessageKey = "MSG_DATA_SERVICE_JOB_NOT_FOUND";
	private static final String noExecutionPermMessageKey = "MSG_DATA_SERVICE_NO_EXECUTION_PERM";

	private ApplicationContext applicationContext;
	private PersistenceService persistenceService;
	private HealthMonitor healthMonitor;

	private DataServiceJobManager jobManager;

	/**
	 * Remembers the last status code passed to setStatus or sendError, starting at 200 when none
	 * is set. The delegate call comes first, so a sendError that throws IOException leaves the
	 * previous code in place.
	 */
	private static class StatusCapturingResponse extends HttpServletResponseWrapper {
		
		private int statusCode;
		
		public StatusCapturingResponse(HttpServletResponse response) {
			super(response);
			statusCode = HttpServletResponse.SC_OK;
		}

		@Override
		public void setStatus(int i) {
			super.setStatus(i);
			statusCode = i;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void setStatus(int i, String s1) {
			super.setStatus(i, s1);
			statusCode = i;
		}

		@Override
		public void sendError(int i) throws IOException {
			super.sendError(i);
			statusCode = i;
		}

		@Override
		public void sendError(int i, String s1) throws IOException {
			super.sendError(i, s1);
			statusCode = i;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
	}
	
	/**
	 * Writes a warning in the same "METHOD servletPath path" form as execute. If an endpoint
	 * matches the method and local port, the endpoint-resolved path is used. A null username means
	 * no basic authentication headers were present.
	 */
	public void logLoginFailure(HttpServletRequest request, String username) {
		StringBuilder buf = new StringBuilder();

		String path = request.getPathInfo();
		DataServiceUri uri = new DataServiceUri(request.getServletPath(), path);
		RestJobConfiguration endpoint = jobManager.findEndpointForPort(uri, request.getMethod(), request.getLocalPort());
		if (endpoint != null) {
			path = jobManager.resolveUrlPath(request.getPathInfo(), endpoint);
		}
		
		buf.append(request.getMethod()).append(" ").append(request.getServletPath()).append(path);
		
		buf.append(" login failed, ");
		if (username == null) {
			buf.append("no basic authentication headers were found");
		} else {
			buf.append("username: ").append(username);
		}
		
		dataServiceLog.warn(buf);
	}
	
	/**
	 * The session token may be invalid; that only drops the user from the log and the record, and
	 * the job is still passed to the facade, which decides access.
	 */
	public void execute(HttpServletRequest request, HttpServletResponse response, String sessionToken) {
		User user = null;
		
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		
		// Created before execution so that the start time reflects request arrival; it keeps the
		// raw path info unless an endpoint match replaces it below.
		HttpInvocationRecord record = createInvocationRecord(request);
		request.setAttribute(httpInvocationRecordAttribute, record);

		StringBuilder buf = new StringBuilder();

		String path = request.getPathInfo();
		DataServiceUri uri = new DataServiceUri(request.getServletPath(), request.getPathInfo());
		// The endpoint is matched on URI, HTTP method and local port, so the same path on another
		// connector port may resolve differently or not at all.
		RestJobConfiguration endpoint = jobManager.findEndpointForPort(uri, request.getMethod(), request.getLocalPort());
		if (endpoint != null) {
			path = jobManager.resolveUrlPath(request.getPathInfo(), endpoint);
			record.setUri(path);
		}
		
		buf.append(request.getMethod()).append(" ").append(request.getServletPath()).append(path);
		try {
			// Any failure here, such as an unknown or null token, leaves user null and adds no
			// user part to the log line.
			user = getServerFacade().getUser(sessionToken);
			buf.append(", user: " + user.getUsername());
		} catch (Exception e) {
			// invalid sessionToken
			log.trace("Invalid token", e);
		}
		buf.append(", status: ");
		
		// This wrapper goes to both the facade and the error handler, so the logged and recorded
		// status is whatever was actually set last.
		StatusCapturingResponse statusCapturingResponse = new StatusCapturingResponse(response);
		
		Response resp = null;
		String errMessage = null;
		try {
			resp = getServerFacade().executeDataService(sessionToken, request, statusCapturingResponse);
			buf.append(statusCapturingResponse.getStatusCode());
			// Log level stays DEBUG when there is no run record or the run finished OK; any other
			// run status raises it to WARN.
			RunRecord runRecord = (RunRecord) resp.getBean();
			Level level = Level.DEBUG;
			if (runRecord != null) {
				if (runRecord.getStatus() != Result.FINISHED_OK) {
					level = Level.WARN;
				}
				buf.append(", executed: ").append(runRecord.getSandboxCode()).append("#").append(runRecord.getJobFile());
				buf.append(", result: ").append(runRecord.getStatus());
				buf.append(", in: ").append(getDuration(runRecord)).append(" ms");
			}
			dataServiceLog.log(level, buf);
		} catch (OperationSecurityException e) {
			errMessage = ExceptionUtils.getMessage(e);
			// Lacking execution permission yields 403 with a localized message, while the sandbox
			// case below yields 403 with the exception's own message.
			com.tordarel.server.utils.http.HttpErrorHandler.sendError(statusCapturingResponse, request,
					HttpServletResponse.SC_FORBIDDEN,
					Msg.getMsg(noExecutionPermMessageKey), e);
			buf.append(statusCapturingResponse.getStatusCode());
			dataServiceLog.error(buf);
		} catch (SandboxSecurityException e) {
			errMessage = ExceptionUtils.getMessage(e);
			com.tordarel.server.utils.http.HttpErrorHandler.sendError(statusCapturingResponse, request,
					HttpServletResponse.SC_FORBIDDEN,
					e.getMessage(), e);
			buf.append(statusCapturingResponse.getStatusCode());
			dataServiceLog.error(buf);
		} catch (UnsupportedMethodException ex) {
			errMessage = ExceptionUtils.getMessage(ex);
			// Set before sendError, since sendError commits the response and servlet containers
			// ignore headers set after commit.
			response.setHeader("Allow", ex.getMethodNames());
			com.tordarel.server.utils.http.HttpErrorHandler.sendError(statusCapturingResponse, request,
					HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"Method Not Allowed", ex);
			buf.append(statusCapturingResponse.getStatusCode());
			dataServiceLog.error(buf);
		} catch (ServerConfigurationException ex) {
			errMessage = ExceptionUtils.getMessage(ex);
			// A configuration problem is reported to the client as 404 (job not found); lifecycle
			// or suspension problems below become 503.
			com.tordarel.server.utils.http.HttpErrorHandler.sendError(statusCapturingResponse, request,
					HttpServletResponse.SC_NOT_FOUND,
					Msg.getMsg(jobNotFoundMessageKey), ex);
			buf.append(statusCapturingResponse.getStatusCode());
			dataServiceLog.error(buf);
		} catch (ServerLifecycleException | SuspendedResourceException ex) {
			errMessage = ExceptionUtils.getMessage(ex);
			com.tordarel.server.utils.http.HttpErrorHandler.sendError(statusCapturingResponse, request,
					HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					Msg.getMsg(unavailableMessageKey), ex);
			buf.append(statusCapturingResponse.getStatusCode());
			dataServiceLog.error(buf);
		} catch (Throwable ex) {
			// Catch-all: logs the full failure to the class logger and returns 500; only this
			// branch attaches the exception to the data-service log line.
			com.tordarel.commons.utils.ExceptionUtils.handleThreadDeath(ex);
			errMessage = ExceptionUtils.getMessage(ex);
			log.error(String.format("REST job with uri %s, method %s execution failed", request.getPathInfo(), request.getMethod()), ex);
			com.tordarel.server.utils.http.HttpErrorHandler.sendError(statusCapturingResponse, request,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					Msg.getMsg(jobFailedMessageKey), ex);
			buf.append(statusCapturingResponse.getStatusCode());
			dataServiceLog.error(buf, ex);
		}
		
		// Read back from the request attribute, so the object stored under that key by the end of
		// the call is the one persisted; without a data service job id nothing is saved or
		// notified.
		HttpInvocationRecord invocationRecord = (HttpInvocationRecord) request.getAttribute(httpInvocationRecordAttribute);
		if (invocationRecord != null && invocationRecord.getDataServiceJobId() != null) { // some data service job has been invoked

			invocationRecord.setStatusCode(statusCapturingResponse.getStatusCode());
			if (user != null) {
				invocationRecord.setUserId(user.getLongId());
			}
			
			// With a run record, the error text comes from the run record; otherwise it is the
			// caught exception message. If the facade returned a response without a bean and threw
			// nothing, that message is null.
			if (resp != null && resp.getBean() != null) {
				invocationRecord.setJobExecuted(true);
				invocationRecord.setErrMessage(((RunRecord)resp.getBean()).getErrMessage());
				// Only a run record with an id above 0 is linked; for example, id 0 still marks
				// the job as executed but attaches no run.
				if (((RunRecord)resp.getBean()).getId() > 0) { // check whether job was really executed
					invocationRecord.setRunRecord((RunRecord)resp.getBean());
				}
			} else {
				invocationRecord.setErrMessage(errMessage);
				invocationRecord.setJobExecuted(false);
			}
			
			ServletHttpContext context = (ServletHttpContext) request.getAttribute(httpContextAttribute);
			// Parameters are stored only when the HTTP context reports that it parsed them, which
			// keeps requests with unparsed parameters from saving an empty list.
			if (context != null && context.isParametersParsed()) {
				invocationRecord.setRestJobParameterRecord(createParameterRecords(context.getRequestParameters(), invocationRecord));
				invocationRecord.setParametersParsed(true);
			}
			
			try {
				// Saving failures are logged and swallowed, so the client response is unaffected;
				// the health monitor is notified only after a successful save.
				persistenceService.createHttpInvocationRecords(Collections.singletonList(invocationRecord));
				healthLog.debug("Notifying health monitor on a finished http invocation {}", invocationRecord.getId());
				healthMonitor.notifyLocalRecord();
			} catch (Exception e) {
				log.error("Could not save invocation records", e);
			}
		}

	}

	@SuppressWarnings("deprecation")
	private HttpInvocationRecord createInvocationRecord(HttpServletRequest request) {
		HttpInvocationRecord invocationRecord = new HttpInvocationRecord();
		invocationRecord.setMethod(request.getMethod());
		invocationRecord.setUri(request.getPathInfo());
		invocationRecord.setStartTime(DateUtils.getCurrentTime());
		invocationRecord.setClientIP(Utils.getClientAddress(request));
		return invocationRecord;
	}
	
	/**
	 * Builds one record per parameter, each pointing back to the invocation record. Values of
	 * parameters named sensitive for the job are replaced. For example, sensitive {password} with
	 * parameters {user=a, password=b} stores user=a and password=*****.
	 */
	private List<RestJobParameterRecord> createParameterRecords(Map<String, String> parameters, HttpInvocationRecord httpContextRecord) {
		List<RestJobParameterRecord> records = new ArrayList<>(parameters.size());
		Collection<String> sensitiveParameters = null;
		if (httpContextRecord.getDataServiceJobId() != null) {
			sensitiveParameters = jobManager.getSensitiveParameterNames(httpContextRecord.getDataServiceJobId());
		}
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			RestJobParameterRecord record = new RestJobParameterRecord();
			record.setName(param.getKey());
			if (sensitiveParameters != null && sensitiveParameters.contains(param.getKey())) {
				record.setContent("*****");
			} else {
				record.setContent(param.getValue());
			}
			record.setHttpContextRecord(httpContextRecord);
			records.add(record);
		}
		return records;
	}

	/**
	 * Returns -1 when either timestamp is missing; otherwise the stop time minus the start time,
	 * for example 1000 and 1250 give 250.
	 */
	private long getDuration(RunRecord runRecord) {
		if (runRecord.getStartTime() == null || runRecord.getStopTime() == null) {
			return -1;
		}
		return runRecord.getStopTime().getTime() - runRecord.getStartTime().getTime();
	}

	/**
	 * Looked up by bean name on every call rather than injected, so setApplicationContext must
	 * have run before execute.
	 */
	private ServerFacade getServerFacade() {
		return applicationContext.getBean("serverFacade", ServerFacade.class);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}
	
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setJobManager(DataServiceJobManager jobManager) {
		this.jobManager = jobManager;
	}
}
