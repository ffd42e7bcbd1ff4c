/*
 * Answers polling GET requests with a JSON object describing initialization state, taken from
 * servlet context attributes. States are checked in a fixed priority: canceled database update
 * confirmation, initialized, failed, then waiting for confirmation. Each of these yields a single
 * key with the value "true". Only when none applies does the response carry the
 * `InitializationLogger` logs from the requested index together with the last initialization step
 * as a map.
 */
package com.tordarel.server;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.init.InitializationLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.json.JsonUtils;

/**
 * The servlet that provides server initialization progress in JSON format.
 */
public class InitializationProgressServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(InitializationProgressServlet.class);

	/**
	 * Optional query parameter passed to `getLogs`; it is 0 when absent.
	 */
	private static final String LOGS_INDEX_PARAM = "logsIndex";

	//list of all possible output JSON fields
	private static final String ERROR_KEY = "error";
	private static final String INITIALIZED_KEY = "initialized";
	private static final String STEP_KEY = "step";
	private static final String LOGS_KEY = "logs";
	private static final String CONFIRM_KEY = "confirm";
	
	//the Boolean.toString() value to be put in JSON fields
	private static final String TRUE_VALUE = Boolean.TRUE.toString();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		try {
			Map<String, Object> jsonMap = new HashMap<>();
			
			// Checked first, so a cancellation is reported even if the initialized flag is also
			// set.
			if (getBooleanAttribute("DB_UPDATE_CONFIRM_CANCELED")) {
				jsonMap.put("canceled", TRUE_VALUE);
			} else if (Boolean.TRUE.equals(getServletContext().getAttribute(InitializationDoneServlet.APP_ATTRIBUTE_KEY_CLOVER_INITIALIZED))) {
				jsonMap.put(INITIALIZED_KEY, TRUE_VALUE);
			} else if (getServletContext().getAttribute(InitializationDoneServlet.APP_ATTRIBUTE_KEY_INITIALIZATION_FAILED_EXCEPTION) != null) {
				jsonMap.put(ERROR_KEY, TRUE_VALUE);
			} else if (getBooleanAttribute("DB_UPDATE_CONFIRM_WAITING")) {
				jsonMap.put(CONFIRM_KEY, TRUE_VALUE);
			} else {
				// For example, `?logsIndex=12` calls `getLogs(12)`; with no parameter it calls
				// `getLogs(0)`.
				int logsIndex = readIntParameter(request, LOGS_INDEX_PARAM);
				jsonMap.put(LOGS_KEY, InitializationLogger.getInstance().getLogs(logsIndex));
				jsonMap.put(STEP_KEY, InitializationLogger.getInstance().getLastInitStep().asMap());
			}
			String json = JsonUtils.generateJson(jsonMap);

			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			writer.append(json);
		} catch (Exception e) {
			String msg = "Failed to create initialization progress response";
			log.error(msg, e);
			throw new CloverServerException(msg, e);
		}
	}
	private int readIntParameter(HttpServletRequest request, String parameterName) {
		if (request.getParameter(parameterName) == null) {
			return 0;
		} else {
			// An empty or non-numeric value throws `NumberFormatException` here, which the `doGet`
			// handler catches.
			return Integer.parseInt(request.getParameter(parameterName));
		}
	}
	
	private boolean getBooleanAttribute(String attributeName) {
		Object attr = getServletContext().getAttribute(attributeName);
		// Only real `Boolean` instances count; the string "true" yields false.
		if (attr instanceof Boolean) {
			return ((Boolean) attr).booleanValue();
		} else {
			return false;
		}
	}
}
