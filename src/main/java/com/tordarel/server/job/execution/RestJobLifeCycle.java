/*
 * Turns the outcome of a REST job into the HTTP response of the request that started it.
 * doReleaseEnvironment first captures the failure cause, then runs the inherited release, then
 * sends an error status chosen from the graph's REST response settings and logs test traffic.
 * Finally, it sends a generic 500 if the run did not finish OK and no status was set.
 * beforeRelease writes any response body prepared by the job, and afterRelease disposes of the
 * HTTP context; all three are hooks of the inherited release strategy. Each write to the response
 * first checks that the response is not yet committed.
 */
package com.tordarel.server.job.execution;

import com.tordarel.server.authority.RunHandle;
import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractLifeCycleStrategy;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.utils.http.HttpRequestParams;
import com.tordarel.server.utils.http.HttpResponseBuffer;
import com.tordarel.server.utils.stream.HttpResponseRecorder;

import java.io.Writer;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.rest.jaxb.ResponseStatus;
import org.jetel.graph.rest.jaxb.RestJobResponseStatus;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.util.LogUtils;

/**
 * Life cycle of REST jobs. The job status is returned in the HTTP response status code.
 * <p>
 * This implementation also logs the HTTP traffic of test requests.
 *
 */
public class RestJobLifeCycle extends RuntimeEnvReleaseStrategy {
	
	private static final Logger logger = Logger.getLogger(RestJobLifeCycle.class);
	
	/**
	 * Id of the component whose failure selects the graph's validation-error status instead of its
	 * job-error status.
	 */
	private static final String VALIDATOR_NODE_ID = "RequestParametersValidator";
	
	/**
	 * Pairs the failing graph component, when known, with its exception; either value may be null.
	 */
	private static class FailureInfo {
		private final Node errorComponent;
		private final Throwable failure;
		public FailureInfo(final Node errorComponent, final Throwable failure) {
			this.errorComponent = errorComponent;
			this.failure = failure;
		}
		public Node getErrorComponent() {
			return errorComponent;
		}
		public Throwable getFailure() {
			return failure;
		}
	}
	
	protected PersistenceService persistenceService;
	
	@Override
	public boolean isApplicableForRequest(IRuntimeEnvironment environment) {
		JobExecutionCommand executionCommand = environment.getJobExecutionCommand();
    	// A null command never applies, and otherwise only commands of job type RESTJOB apply.
    	return (executionCommand != null) && (executionCommand.getJobType() == JobType.RESTJOB);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Does write the final response into the output stream. If the response is already committed, a
	 * warning is logged and the response is not modified at all.
	 */
	@Override
	protected void beforeRelease(IRuntimeEnvironment environment) {
		final TransformationJob job = (TransformationJob) environment;
		final ServletHttpContext httpContext = job.getHttpContext();
		// Without an HTTP context there is no response to write to.
		if (httpContext == null) {
			return;
		}
		writeResponseBody(httpContext);
	}
	
	private FailureInfo collectFailure(final TransformationJob job) {
		Node errorComponent = null;
		Throwable lastError = null;

		// With a run handle, the error comes from graph tracking, including the failing
		// component's id. Without one, only the job's last recorded error is available and the
		// component stays null.
		final RunHandle runHandle = job.getRuntime();
		if (runHandle != null) {
			GraphError graphError = null;
			try {
				graphError = runHandle.getGraphTracking().getGraphError();
			} catch (Exception e) {
				// A tracking failure is only logged and leaves both the component and the error
				// null.
				logger.error("Cannot get graph tracking: " + e.getMessage());
			}
			if (graphError != null) {
				String errorId = graphError.getCauseGraphElementId();
				errorComponent = job.getGraph().getNodes().get(errorId);
				lastError = graphError.getCauseException();
			}
		} else {
			lastError = job.getLastError();
		}
		return new FailureInfo(errorComponent, lastError);
	}
	
	private void applyErrorStatus(final TransformationJob job, final FailureInfo failureInfo) {
		final Node errorComponent = failureInfo.getErrorComponent();
		final Throwable lastError = failureInfo.getFailure();
		
		final TransformationGraph graph = job.getGraph();
		final ServletHttpContext httpContext = job.getHttpContext();
		// An error status applies only when there is an HTTP context, a loaded graph that defines
		// REST response statuses, and some failure information.
		if (httpContext !=  null && graph != null && graph.getRestJobResponseStatus() != null && (errorComponent != null || lastError != null)) {
			final RestJobResponseStatus responseStatus = graph.getRestJobResponseStatus();
			final ResponseStatus status = selectResponseStatus(responseStatus, errorComponent);
			
			if (status != null) {
				// graph is aborted (or graph run fails)
				try {
					// sendError is skipped when a status was already chosen, when the response is
					// committed, or when the job prepared its own body, which is left for
					// writeResponseBody.
					if (!httpContext.isStatusSet() && !httpContext.getResponse().isCommitted() && httpContext.getResponseBody() == null) {
						// let's send response
						HttpErrorResponder.sendError(
								httpContext.getResponse(), httpContext.getRequest(),
								status.getStatusCode(),
								status.getReasonPhrase(),
								lastError);
					}
					// Recording the status on the context stops the fallback in
					// doReleaseEnvironment from sending a second error, even when the response
					// itself was not written here.
					if (!httpContext.isStatusSet()) {
						// also set the status on the local httpContext object
						httpContext.setResponseStatus(status.getStatusCode());
					}
				} catch (Exception e) {
					logger.error("Could not set error status.", e);
				}
			}
		}
	}
	
	private void writeResponseBody(final ServletHttpContext httpContext) {
		final HttpServletResponse response = httpContext.getResponse();
		Writer writer = null;
		// The prepared body is written only to an uncommitted response. The writer is closed even
		// after a write error, and errors are only logged.
		if (httpContext.getResponseBody() != null) {
			if (!response.isCommitted()) {
				try {
					writer = response.getWriter();
					writer.write(httpContext.getResponseBody());
				} catch (Exception e) {
					logger.warn("Error while writing HTTP response body", e);
				} finally {
					IOUtils.closeQuietly(writer);
				}
			} else {
				logger.warn("HTTP response body from CTL ignored - response has been committed already");
			}
		}
	}
	
	@Override
	protected void doReleaseEnvironment(IRuntimeEnvironment environment) {
		final TransformationJob job = (TransformationJob) environment;
		// Failure details are collected before super.doReleaseEnvironment runs, and the error
		// status is applied only after it.
		final FailureInfo failureInfo = collectFailure(job);
		
		super.doReleaseEnvironment(environment);

		applyErrorStatus(job, failureInfo);
		
		logHttpTraffic(job);
		
		// fallback error response if the job did not finish successfully
		final RunRecord runRecord = job.getRunRecord();
		if (runRecord != null) {
			try {
				final ServletHttpContext httpContext = job.getHttpContext();
				if (httpContext != null) {
					final HttpServletResponse response = httpContext.getResponse();
					// Any status other than FINISHED_OK, including a null status, gets a 500
					// unless a status was set or the response is committed; ABORTED only changes
					// the reason phrase. For example, a run recorded as ERROR with no REST
					// statuses configured ends here with 500 and "Job execution failed".
					if (!httpContext.isStatusSet() && !response.isCommitted() && runRecord.getStatus() != Result.FINISHED_OK) {
						String reasonPhrase = "Job execution failed";
						if (runRecord.getStatus() == Result.ABORTED) {
							reasonPhrase = "Job execution aborted";
						}
								
						HttpErrorResponder.sendError(
								response, httpContext.getRequest(), 
								500, // server error status code
								reasonPhrase,
								job.getLastError());
					}
				}
			} catch (Exception e) {
				logger.error("Could not update HTTP context error", e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Here HTTP context is disposed.
	 */
	@Override
	protected void afterRelease(IRuntimeEnvironment environment) {
		// The context is disposed after the inherited cleanup, so nothing may use it once release
		// is complete.
		super.afterRelease(environment);
		if (environment instanceof TransformationJob) {
			final ServletHttpContext httpContext = ((TransformationJob) environment).getHttpContext();
			if (httpContext != null) {
				httpContext.dispose();
			}
		}
	}
	
	private void logHttpTraffic(final IRuntimeEnvironment environment) {
		final JobExecutionCommand jobExecutionCommand = environment.getJobExecutionCommand();
		final RunRecord runRecord = environment.getRunRecord();
		if (jobExecutionCommand != null && jobExecutionCommand.getHttpContext() != null) {
			final ServletHttpContext httpContext = jobExecutionCommand.getHttpContext();
			// Only test requests, where the response is a buffer and the request holds parameters,
			// are logged, and a runtime mark limits this to once per environment.
			if (httpContext.getResponse() instanceof HttpResponseBuffer && httpContext.getRequest() instanceof HttpRequestParams) {
				// log the interaction with the status code
				final Object oldid = LogUtils.getRunId();
				try {
					// put the runid to MDC explicitly
					LogUtils.putRunId(runRecord.getId());
					// print the HTTP traffic only once per environment
					if (!environment.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.PRINT_HTTP_RESPONSE_MOCKUP)) {
						logTestRequest((HttpRequestParams)httpContext.getRequest());
						logFinalResponse((HttpResponseRecorder) httpContext.getResponse());
						environment.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.PRINT_HTTP_RESPONSE_MOCKUP);
					}
				} catch (Exception e) {
					logger.error("Could not print HTTP response", e);
				} finally {
					LogUtils.removeRunId(oldid);
				}
			}
		}
	}
	
	private void logTestRequest(final HttpRequestParams request) {
		StringBuilder sb = new StringBuilder();
		// The opening separator is a message of its own, so the request and response dumps appear
		// between separators across three log entries.
		logger.info("\n"
				+ "================================================================================");
		sb.append("Sending test HTTP Request\n"
				+ "--------------------------------------------------------------------------------\n");
		sb.append(request.getRequestDump());
		sb.append("\n"
				+ "================================================================================");
		logger.info(sb.toString());
	}
	
	private void logFinalResponse(final HttpResponseRecorder response) {
		StringBuilder sb = new StringBuilder();
		sb.append("Final HTTP Response\n"
				+ "--------------------------------------------------------------------------------\n");
		sb.append(response.getResponseDump());
		sb.append("\n"
				+ "================================================================================");
		logger.info(sb.toString());
	}
	
	private ResponseStatus selectResponseStatus(final RestJobResponseStatus restJobResponseStatus, Node errorComponent) {
		ResponseStatus responseStatus = null;
		// A validator failure uses the validation-error status when one is defined. Otherwise the
		// job-error status is used, then the default status, and the result may still be null. For
		// example, a failure in RequestParametersValidator with no validation status configured
		// falls back to the job-error status.
		if (errorComponent != null && VALIDATOR_NODE_ID.equals(errorComponent.getId()) && restJobResponseStatus.getValidationError() != null) {
			return restJobResponseStatus.getValidationError();
		} 
		if (responseStatus == null) {
			responseStatus = restJobResponseStatus.getJobError();
		}
		if (responseStatus == null) {
			responseStatus = restJobResponseStatus.getDefaultErrorStatus();
		}
		return responseStatus;
	}
	
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
}
