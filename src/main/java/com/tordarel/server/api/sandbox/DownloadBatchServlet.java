/*
 * Streams several sandbox files to the client as one ZIP attachment in answer to a POST, with the
 * files named by the repeated filePath request parameter. If the request carries a non-empty
 * cluster token, the security service verifies it before any header is set. The facade then
 * resolves the storage from the session token and storage parameter and writes the archive
 * straight into the response output stream. A SandboxItemException becomes a 404 status, and any
 * other exception is rethrown wrapped in a ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet supporting download of selected sandbox files as a ZIP archive.
 *
 */
public class DownloadBatchServlet extends AbstractClusterServlet {
	
	private static final long serialVersionUID11 = 3652972494174327027L;

	public static final String DOWNLOAD_BATCH_ACTION = "downloadBatch";

    public static final String CLUSTER_TOKEN_PARAM = "clusterToken";
    public static final String STORAGE_PARAM = "storage";
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        ServerFacade serverFacade = getServerFacade();
        SecurityService securityService = getSecurityService();
		
		String clusterToken = getClusterToken(req);
		String sessionToken = getSessionToken(req);
		String storageParam = req.getParameter(STORAGE_PARAM);
		
		// getParameterValues returns every value of the repeated parameter in request order, and
		// Arrays.asList wraps that array as a fixed-size list.
		String[] paths = req.getParameterValues("filePath");
		List<String> filePaths = Arrays.asList(paths);
		
        try {
            // A null or empty cluster token skips node verification entirely, so only requests
            // that send a token are checked by the security service.
            if (clusterToken != null && clusterToken.length() > 0) {
            	securityService.verifyNodeToken(clusterToken);
            }
            
            // The archive name is fixed, so every batch download is offered to the browser as
            // "bunch.zip".
            String zipName = "bunch";
            
            resp.setContentType("application/zip");
            // The extended filename parameter carries a UTF-8 charset and an empty language tag,
            // which is why the name is URL-encoded rather than quoted.
            resp.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + Utils.urlEncode(zipName + ".zip"));
            
            ServletOutputStream out = resp.getOutputStream();
            
            // Headers are set before the output stream is taken and written, because they cannot
            // change once the archive bytes commit the response.
            serverFacade.getStorageContentZip(sessionToken, serverFacade.getStorage(sessionToken, storageParam), filePaths, out);

		} catch (SandboxItemException e) {
			// setStatus has no effect after the response is committed, so the 404 reaches the
			// client only if nothing was written yet.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
	}
}
