/*
 * Serves a slice of debug data recorded on one edge of a graph run as plain text. Request
 * parameters name the sandbox, the graph, the writer and reader run IDs, the edge, the first
 * record and the record count, plus an optional filter expression and field list. These are packed
 * into EdgeDebugOptions and passed to the server facade. The facade returns a Response whose bean
 * is the data stream; the stream is copied to the servlet output, or a 404 status is set when
 * there is none.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.util.FileCopyUtils;

public class EdgeDebugDataServlet extends AbstractClusterServlet {

	private static final long serialVersionUID = -7786690953836209774L;

	private static Logger log = Logger.getLogger(EdgeDebugDataServlet.class);

	public static final String DOWNLOAD_ACTION = "downloadEdgeDebugData";
	public static final String SESSION_TOKEN_PARAM = "sessionToken";
	public static final String SANDBOX_CODE_PARAM = "sandboxCode";
	public static final String GRAPH_PATH_PARAM = "graphPath";
	public static final String WRITER_RUN_ID_PARAM = "writerRunID";
	public static final String READER_RUN_ID_PARAM = "readerRunID";
	public static final String EDGE_ID_PARAM = "edgeID";
	public static final String START_RECORDS_PARAM = "startRecords";
	public static final String RECORD_COUNT_PARAM = "recordCount";
	public static final String FILTER_EXPRESSION_PARAM = "filterExpression";
	public static final String FIELD_SELECTION_PARAM = "fieldSelection";
	
	@SuppressWarnings("unchecked")
    @Override
	protected void doGet(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    	ServerFacade facade = getServerFacade();
    	SecurityService securityService = getSecurityService();

    	String clusterToken = getClusterToken(request);
    	String sessionToken = getSessionToken(request);
		String sandboxCode = request.getParameter(SANDBOX_CODE_PARAM);
		String graphPath = request.getParameter(GRAPH_PATH_PARAM);
		// A missing or non-numeric run ID, start or count parameter fails with
		// NumberFormatException before the try block, so it is not wrapped in a ServletException.
		long writerRunId = Long.parseLong(request.getParameter(WRITER_RUN_ID_PARAM));
		long readerRunId = Long.parseLong(request.getParameter(READER_RUN_ID_PARAM));
		String edgeId = request.getParameter(EDGE_ID_PARAM);
		int startRecords = Integer.parseInt(request.getParameter(START_RECORDS_PARAM));
		int recordCount = Integer.parseInt(request.getParameter(RECORD_COUNT_PARAM));
		String filterExpression = request.getParameter(FILTER_EXPRESSION_PARAM);
		// An empty filter is treated the same as none, so the options receive null rather than an
		// empty expression.
		if (filterExpression != null && filterExpression.length() == 0) {
			filterExpression = null;
		}
		String fieldSelection = request.getParameter(FIELD_SELECTION_PARAM);
		String[] fields = null;
		// Field names are split on commas without trimming: "a,b" gives ["a", "b"], while "a, b"
		// gives ["a", " b"]. A blank or missing selection leaves fields null.
		if (!UnicodeBlanks.isBlank(fieldSelection)) {
			fields = fieldSelection.split(",");
		}

    	InputStream inputStream = null;


    	try {
    		// Verified only when a non-empty token is sent; otherwise the request proceeds with
    		// just the session token.
    		if (clusterToken != null && clusterToken.length() > 0) {
    			securityService.verifyNodeToken(clusterToken);
    		}
        	Sandbox sandbox = facade.getSandbox(sessionToken, sandboxCode);
        	EdgeDebugOptions options = new EdgeDebugOptions(sandbox, graphPath, writerRunId, readerRunId, edgeId,
        			startRecords, recordCount, filterExpression, fields);
        	Response<?> resp = facade.getEdgeDebugData(sessionToken, options);
        	// On an error response, only the exception of the first message is rethrown, wrapped
        	// in a ServletException.
        	if (resp.getType() == Response.ResponseType.error) {
        		Message msg = resp.getMessages().get(0);
        		throw new ServletException(msg.getException());
        	}
        	// The bean is cast to InputStream; a null bean leads to the 404 branch below.
        	inputStream = (InputStream) resp.getBean();

    		if (inputStream != null) {
    			response.setContentType("text/plain");
				// FileCopyUtils.copy closes both the input stream and the servlet output stream
				// when it finishes.
				FileCopyUtils.copy(inputStream, response.getOutputStream());
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
    	} catch (Exception e) {
    		throw new ServletException(e);
    	}
	}

}
