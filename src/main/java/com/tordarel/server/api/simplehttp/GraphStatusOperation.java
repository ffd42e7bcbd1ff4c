/*
 * Reports on a single execution identified by runID, in the form chosen by returnType, which
 * defaults to STATUS. The forms are: numeric status code, status name, a pipe-delimited
 * description, the error message, the error stack trace, the run record as XML, or a stream of the
 * execution log. All forms except LOGS query the facade with the optional waitForStatus and
 * waitTimeout values. Bad parameters give 400, an unknown run 404, a timeout 408, and any other
 * failure a logged 500. The static describeRun is also used by GraphKillOperation.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.TrackingNode;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;
import com.tordarel.server.worker.commons.persistent.TrackingPort;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.util.JAXBContextProvider;
import org.springframework.web.context.WebApplicationContext;

/**
 * Execution status HTTP operation.
 * 
 */
public class GraphStatusOperation extends AbstractOperation {
	
	/**
	 * Values accepted for returnType, parsed with valueOf, so a request must spell them exactly.
	 * GraphKillOperation uses the same enum.
	 */
	public static enum ReturnType {
		STATUS,
		STATUS_TEXT,
		DESCRIPTION,
		LOGS,
		ERROR_MESSAGE,
		ERROR_STACK_TRACE,
		DESCRIPTION_XML,
	}
	
	public static final String GRAPH_STATUS_NAME = "graph_status";
	public static final String RUN_ID_PARAM = "runID";
	public static final String RETURN_TYPE_PARAM = "returnType";
	public static final String WAIT_FOR_STATUS_PARAM = "waitForStatus";
	public static final String WAIT_TIMEOUT_PARAM = "waitTimeout";
	public static final String VERBOSE_PARAM3 = "verbose";
	/**
	 * Field delimiter used in every describeRun line.
	 */
	private static final String SEPARATOR = "|"; 

	private static Logger log = Logger.getLogger(GraphStatusOperation.class);

	public GraphStatusOperation(WebApplicationContext webContext) {
		// No paramDefinitions are assigned here; getParameters returns the parameters field
		// instead.
		super(webContext);
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		try {
			String statusValue = null;
			ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
			long runId = getRequiredLongParam(params, RUN_ID_PARAM);
			// STATUS applies when returnType is absent.
			String returnTypeValue = getStringParam(params, RETURN_TYPE_PARAM, ReturnType.STATUS.name());
			// The timeout defaults to 0 and is passed unchanged to every status query.
			long timeout = parseLongParam(params, WAIT_TIMEOUT_PARAM, 0);
			
			Result waitStatus = null;
			String waitStatusValue = getStringParam(params, WAIT_FOR_STATUS_PARAM, (String) null);
			// An absent or empty value means no status to wait for. Otherwise the value is parsed
			// as a Result name, and an unknown name ends up as a 500.
			if (waitStatusValue != null && waitStatusValue.length() > 0) {
				waitStatus = Result.valueOf(waitStatusValue);
			}
			
			// An unknown name throws IllegalArgumentException, which the outer generic handler
			// turns into a 500.
			ReturnType returnType = ReturnType.valueOf(returnTypeValue);
			
			try {
				if (returnType == ReturnType.STATUS) {
					Response r = serverFacade.getExecutionCurrentStatus(sessionId, runId, waitStatus, false, timeout);
					if (r.getBean() != null) {
						int status = ((RunRecord) r.getBean()).getStatus().code();
						statusValue = String.valueOf(status);
					}

					// When the bean is null, statusValue stays null and is still passed to
					// createResponse; the same holds for the other text branches.
					SimpleHttpServlet.createResponse(response, statusValue);
					
				} else if (returnType == ReturnType.STATUS_TEXT) {
					Response r = serverFacade.getExecutionCurrentStatus(sessionId, runId, waitStatus, false, timeout);
					if (r.getBean() != null) {
						String status = ((RunRecord) r.getBean()).getStatus().name();
						statusValue = status;
					}

					SimpleHttpServlet.createResponse(response, statusValue);
					
				} else if (returnType == ReturnType.DESCRIPTION) {
					Response r = serverFacade.getExecutionCurrentStatus(sessionId, runId, waitStatus, false, timeout);
					if (r.getBean() != null) {
						String desc = describeRun(((RunRecord) r.getBean()).getTrackingGraph(), ((RunRecord) r.getBean()));
						statusValue = desc;
					}

					SimpleHttpServlet.createResponse(response, statusValue);
					
				} else if (returnType == ReturnType.LOGS) {
					// Logs are read directly, so waitForStatus and waitTimeout do not apply to
					// this branch.
					InputStream logInputStream = serverFacade.getExecutionLogs(sessionId, runId, 0);
					if (logInputStream != null) {
						SimpleHttpServlet.createStreamResponse(response, logInputStream);
					} else {
						// A missing log stream is raised as an exception so that the generic
						// handler answers with a 500.
						throw new NullPointerException("Log file is not accessible");
					}
				} else if (returnType == ReturnType.ERROR_MESSAGE) {
					Response r = serverFacade.getExecutionCurrentStatus(sessionId, runId, waitStatus, false, timeout);
					if (r.getBean() != null) {
						String desc = ((RunRecord) r.getBean()).getErrMessage();
						statusValue = desc;
					}

					SimpleHttpServlet.createResponse(response, statusValue);
					
				} else if (returnType == ReturnType.ERROR_STACK_TRACE) {
					Response r = serverFacade.getExecutionCurrentStatus(sessionId, runId, waitStatus, false, timeout);
					if (r.getBean() != null) {
						String desc = ((RunRecord) r.getBean()).getErrException();
						statusValue = desc;
					}

					SimpleHttpServlet.createResponse(response, statusValue);
					
				} else if (returnType == ReturnType.DESCRIPTION_XML) {
					Response r = serverFacade.getExecutionCurrentStatus(sessionId, runId, waitStatus, false, timeout);
					if (r.getBean() != null) {
						// Nothing is written to the response when the bean is null.
						writeRunRecordXml(response, (RunRecord) r.getBean());
					}
				}

			} catch (RunRecordNotFoundException e) {
				// Raised by any branch for an unknown run id and answered with 404.
				String errorDescription = messageSource.getMessage("operation.error.runId_notFound", new Object[] { runId }, request.getLocale());
				SimpleHttpServlet.createErrorResponse(404, request, response, errorDescription);
			}

		} catch (BadParameterException e) {
			SimpleHttpServlet.createErrorResponse(400, request, response, messageSource.getMessage("operation.error." + e.getType().name(), new Object[] { e.getParamName(), e.getValue() },
					request.getLocale()));
			
		} catch (TimeoutException e) {
			// The exception message becomes the 408 body unchanged.
			SimpleHttpServlet.createErrorResponse(408, request, response, e.getMessage());
			
		} catch (Exception ex) {
			log.error("servlet", ex);
			String errorDescription = messageSource.getMessage("operation.graph_status.error", new Object[] { request.getParameter(RUN_ID_PARAM) }, request.getLocale());
			Verbose verbose = Verbose.valueOf(getStringParam(params, VERBOSE_PARAM3, DEFAULT_VERBOSE));
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(errorDescription, ex, verbose));
		}
	}
	
	/**
	 * Sets the content type before writing the body, then marshals the record as formatted UTF-8
	 * XML straight to the response output stream.
	 */
	private void writeRunRecordXml(HttpServletResponse response, RunRecord record) throws JAXBException, IOException {
		response.setContentType("text/xml");
		Marshaller marshaller = JAXBContextProvider.getInstance().getContext(RunRecord.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(record, response.getOutputStream());
	}
	
	/**
	 * Builds a newline-separated text: first one "execution" line, then for each phase a "phase"
	 * line, followed by a "node" line for each of its nodes and a "port" line for each port of
	 * that node. The shape is
	 * "execution|id|status|user|sandbox|jobFile|start|end|nodeId|graphVersion", then
	 * "phase|num|time", "node|…", "port|…".
	 */
	public static String describeRun(TrackingGraph graph, RunRecord run) {		
		final StringBuilder sb = new StringBuilder();

		// A null run fails at once with a message that includes the graph.
		RunRecord runRo = Objects.requireNonNull(run, "RunRecord is null! " + graph);
		Date submitDate = runRo.getSubmitTime();
		Date stopDate = runRo.getStopTime();
		// A formatter is created per call because SimpleDateFormat is not thread-safe; a missing
		// submit or stop time leaves its field empty.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startDate = (submitDate != null) ? formatter.format(submitDate) : "";
		String endDate = (stopDate != null) ? formatter.format(stopDate) : "";
		
		if (sb.length() > 0) {
			sb.append("\n");
		}
		
		// This dereferences the run's user and sandbox, so both must be present.
		String desc = "execution|" + runRo.getId() + SEPARATOR + runRo.getStatus() + SEPARATOR + runRo.getUser().getUsername() + SEPARATOR 
				+ runRo.getSandbox().getCode() + SEPARATOR + runRo.getJobFile() + SEPARATOR + startDate + SEPARATOR + endDate + SEPARATOR 
				+ runRo.getNodeId() + SEPARATOR + runRo.getGraphVersion();
		sb.append(desc);

		// Without tracking data only the execution line is returned.
		if (graph == null || graph.getTrackingPhases() == null) {
			return sb.toString();
		}
		
		for(TrackingPhase phase : graph.getTrackingPhases()) {
			// Each phase line holds the phase number and its execution time.
			desc = "\nphase|" + phase.getPhaseNum() + SEPARATOR + phase.getExecutionTime();
			sb.append(desc);

			// A phase without nodes keeps its phase line and contributes no node lines.
			if (phase.getTrackingNodes() == null) {
				continue;
			}

			for (TrackingNode node : phase.getTrackingNodes()) {
				// Node fields, in order: id, result, total CPU time, total user time, CPU usage,
				// peak CPU usage, user usage, peak user usage, name.
				desc = "\nnode|" + node.getNodeID() + SEPARATOR + node.getResult() + SEPARATOR + node.getTotalCPUTime() + SEPARATOR
						+ node.getTotalUserTime() + SEPARATOR + node.getUsageCPU() + SEPARATOR + node.getPeakUsageCPU() + SEPARATOR
						+ node.getUsageUser() + SEPARATOR + node.getPeakUsageUser() + SEPARATOR + node.getNodeName();
				sb.append(desc);

				if (node.getTrackingPorts() == null) {
					continue;
				}

				for (TrackingPort port : node.getTrackingPorts()) {
					// Port fields, in order: type, index, byte flow, record flow, byte peak,
					// record peak, total bytes, total records.
					desc = "\nport" + SEPARATOR + port.getPortTypeString() + SEPARATOR + port.getIndex() + SEPARATOR
							+ port.getByteFlow() + SEPARATOR + port.getRecordFlow() + SEPARATOR + port.getBytePeak() + SEPARATOR
							+ port.getRecordPeak() + SEPARATOR + port.getTotalBytes() + SEPARATOR + port.getTotalRecords();
					sb.append(desc);
				}
			}
		}

		return sb.toString();
	}
	
	@Override
	public String getName() {
		return GRAPH_STATUS_NAME;
	}

	/**
	 * Parameter descriptors returned by getParameters. Here the waitForStatus and waitTimeout
	 * defaults are given as the text "default".
	 */
	public OperationParameter[] parameters = {
			new OperationParameter(RUN_ID_PARAM, true, null, "operation.graph_status.param.runID.desc"), 
			new OperationParameter(RETURN_TYPE_PARAM, true, null, "operation.graph_status.param.returnType.desc"),
			new OperationParameter(WAIT_FOR_STATUS_PARAM, false, "default", "operation.graph_status.param.waitForStatus.desc"),
			new OperationParameter(WAIT_TIMEOUT_PARAM, false, "default", "operation.graph_status.param.waitTimeout.desc"),
			new OperationParameter(VERBOSE_PARAM3, false, DEFAULT_VERBOSE, "operation.graph_status.param.verbose.desc")
			};

	@Override
	public String getDescriptionKey() {
		return "operation.graph_status.desc";
	}

	@Override
	public OperationParameter[] getParameters() {
		return parameters;
	}

}
