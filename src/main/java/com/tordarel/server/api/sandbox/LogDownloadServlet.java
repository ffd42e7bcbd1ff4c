/*
 * Sends the execution log of a run as plain text or, when zip is true, as a zip archive holding
 * one log entry. After an optional node token check, the log is fetched through the server facade
 * from the requested offset. Only the log type "graph", which is also the default, has a source.
 * When no stream is obtained, the response status is 404. Exceptions in the main block reach the
 * container as a ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

public class LogDownloadServlet extends AbstractClusterServlet {
	
	private static final long serialVersionUID = 1654987321L;

	private static Logger log = Logger.getLogger(LogDownloadServlet.class);
	
	public static final String DOWNLOAD_ACTION = "downloadLog";
	public static String PARAM_CLUSTER_TOKEN = "clusterToken";
	public static String SESSION_TOKEN_PARAM = "sessionToken";
	public static String LOG_TYPE_PARAM = "logtype";
	public static String RUN_ID_PARAM = "runId";
	public static String OFFSET_PARAM = "offset";
	public static String ZIP_PARAM = "zip";
	
	@Override
	protected void doGet(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    	ServerFacade facade = getServerFacade();
    	SecurityService securityService = getSecurityService();

    	boolean zip = Boolean.parseBoolean(request.getParameter(ZIP_PARAM));

    	String clusterToken = getClusterToken(request);
    	String sessionToken = getSessionToken(request);
        String runIdText = request.getParameter(RUN_ID_PARAM);
        String logType = request.getParameter(LOG_TYPE_PARAM);
        if (logType == null) {
        	logType = "graph";
        }
        // Parsed before the try block, so a missing or non-numeric runId fails with an unwrapped
        // NumberFormatException.
        long runId = Long.parseLong(runIdText);
        String offsetText = request.getParameter(OFFSET_PARAM);
        long offset;
        try {
        	// A missing or unparsable offset falls back to 0; Long.parseLong(null) also throws
        	// NumberFormatException, so absence is covered by the same catch.
        	offset = Long.parseLong(offsetText);
        } catch (NumberFormatException e) {
        	offset = 0;
        }
    	
    	InputStream inputStream = null;
    	try {
    		if (clusterToken != null && clusterToken.length() > 0) {
    			securityService.verifyNodeToken(clusterToken);
    		}

    		// Any other log type leaves inputStream null and ends in the 404 status.
    		if (logType.equals("graph")) {
        		inputStream = facade.getExecutionLogs(sessionToken, runId, offset);
        	}

    		if (inputStream != null) {
    			
    			if (zip) {
    				response.setContentType("application/zip");
    				// The header uses the raw parameter text while the entry name uses the parsed
    				// number, e.g. runId "007" gives run_log_007.zip holding run_log_7.log.
    				response.addHeader("Content-Disposition", "attachment; filename=run_log_" + runIdText + ".zip");
    				ServletOutputStream outputStream = response.getOutputStream();
    				ZipOutputStream zof = new ZipOutputStream(outputStream);
    				InputStreamHandler ish = InputStreamHandler.create(inputStream, 0L, 0L);
    				ZipUtils.addZipEntry(zof, ish, "run_log_" + runId + ".log");
    				// Closing the zip stream finishes the archive and also closes the servlet
    				// output stream.
    				zof.close();
    			} else {
    				response.setContentType("text/plain");
    				response.addHeader("Content-Disposition", "attachment; filename=run_log_" + runIdText + ".log");
    				// FileCopyUtils.copy closes both the log stream and the response output stream
    				// when finished.
    				FileCopyUtils.copy(inputStream, response.getOutputStream());
    			}
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
    	} catch (Exception e) {
    		throw new ServletException(e);
    	}
	}

}
