/*
 * Streams the archived wrangler subgraph of a run as an .sgrf attachment, after an optional node
 * token check. The subgraph is fetched through the internal server facade. A null stream from the
 * facade gives a 404 status, and exceptions in the main block are wrapped in a ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.FileCopyUtils;

/**
 * Allows download of archived wrangler subgraph for given runId.
 */
public class WranglerSubgraphServlet extends AbstractClusterServlet {
	
	private static final long serialVersionUID = -736983620739623828L;

	public static final String DOWNLOAD_ACTION = "downloadWranglerSubgraph";

	public static final String RUN_ID_PARAM = "runId";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServerFacadeInternal facade = getServerFacade();
		SecurityService securityService = getSecurityService();

		String clusterToken = getClusterToken(request);
		String sessionToken = getSessionToken(request);
		String runIdText = request.getParameter(RUN_ID_PARAM);
		// A missing or non-numeric runId fails here, outside the try, with NumberFormatException.
		long runId = Long.parseLong(runIdText);

		try {
			if (clusterToken != null && clusterToken.length() > 0) {
				securityService.verifyNodeToken(clusterToken);
			}
			// Try-with-resources accepts a null resource and skips closing it, so the 404 branch
			// needs no extra guard.
			try (InputStream subgraphStream = facade.getArchivedWranglerSubgraph(sessionToken, runId)) {
				if (subgraphStream != null) {
					response.setContentType("text/plain");
					// The name uses the raw runId text, e.g. runId 15 gives log_15.sgrf.
					response.addHeader("Content-Disposition", "attachment; filename=log_" + runIdText + ".sgrf");

					FileCopyUtils.copy(subgraphStream, response.getOutputStream());
				} else {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

}
