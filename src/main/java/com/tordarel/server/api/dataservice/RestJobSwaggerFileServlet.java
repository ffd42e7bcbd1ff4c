/*
 * Serves the swagger YAML for data services as a file download. doGet passes the facade, session
 * token and request to SwaggerFileHandler, which asks the facade for the file and writes it. A
 * security failure maps to 403, a configuration failure to 404, and anything else to a logged 500.
 */
package com.tordarel.server.api.dataservice;

import com.tordarel.server.Msg;
import com.tordarel.server.api.sandbox.AbstractClusterServlet;
import com.tordarel.server.dataservice.DataServiceSwaggerFile;
import com.tordarel.server.dataservice.errors.ServerConfigurationException;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.utils.http.HttpErrorResponder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Returns swagger file for specified data service;
 * @see DataServiceSwaggerFile
 *
 */
@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class RestJobSwaggerFileServlet extends AbstractClusterServlet {

	private static final long serialVersionUID = 197981361919916164L;

	private static final Logger LOGGER = Logger.getLogger(RestJobSwaggerFileServlet.class);

	private static final String SERVER_ERROR_KEY = "MSG_DATA_SERVICE_SERVER_ERROR";
	private static final String JOB_NOT_FOUND_KEY = "MSG_DATA_SERVICE_JOB_NOT_FOUND";
	private static final String NO_EXECUTION_PERM_KEY = "MSG_DATA_SERVICE_NO_EXECUTION_PERM";

	public static final String SERVLET_PATH = "/data-service-swagger";
	public static final String PARAMETER_JOB_ID = "jobId";
	public static final String PARAMETER_GROUP_BY = "groupBy";

	private transient SwaggerFileHandler swaggerFileHandler = new SwaggerFileHandler();

	public static class SwaggerFileHandler {

		public void writeSwaggerFile(final ServerFacade serverFacade, final String sessionToken, final HttpServletRequest request, final HttpServletResponse response)
				throws IOException, ServletException {
			try {
				// Any exception here is thrown before headers are set, so the catch blocks start
				// from an untouched response.
				final DataServiceSwaggerFile swaggerFile = serverFacade.getDataServiceSwaggerFile(sessionToken, request);

				response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
				// Sent as an octet-stream attachment named after the file; a getFileName() of
				// orders saves as orders.yaml.
				response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + swaggerFile.getFileName() + ".yaml\"");
				response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
				response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
				response.setHeader(HttpHeaders.PRAGMA, "no-cache");
				response.setHeader(HttpHeaders.EXPIRES, "0");

				// The writer is flushed and closed after the content, which ends the response.
				final PrintWriter writer = response.getWriter();
				writer.write(swaggerFile.getContent());
				writer.flush();
				writer.close();

			} catch (CloverSecurityException e) {
				// A security exception from the facade becomes 403. Only the generic catch below
				// logs the error.
				HttpErrorResponder.respond(response, request, HttpServletResponse.SC_FORBIDDEN, Msg.getMsg(NO_EXECUTION_PERM_KEY), e);
				return;
			} catch (ServerConfigurationException e) {
				// A server configuration exception is reported as job not found with 404.
				HttpErrorResponder.respond(response, request, HttpServletResponse.SC_NOT_FOUND, Msg.getMsg(JOB_NOT_FOUND_KEY), e);
				return;
			} catch (Exception e) {
				LOGGER.error("Generating swagger file failed", e);
				HttpErrorResponder.respond(response, request, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Msg.getMsg(SERVER_ERROR_KEY), e);
				return;
			}
		}
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		swaggerFileHandler.writeSwaggerFile(getServerFacade(), getSessionToken(request), request, response);
	}
}
