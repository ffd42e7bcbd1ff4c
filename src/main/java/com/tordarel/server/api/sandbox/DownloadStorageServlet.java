/*
 * Answers a GET by streaming one sandbox folder, or the whole storage, as a ZIP attachment.
 * Storage and folder names come from request attributes first and fall back to request parameters
 * of the same names. If a cluster token is present it is verified before any output. The archive
 * is named after the last folder segment, or after the storage when no folder is given. The facade
 * writes the archive into the response stream; a SandboxItemException gives 404, and any other
 * failure is wrapped in a ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetel.util.string.StringUtils;

/**
 * Servlet supporting download of sandbox item as a ZIP archive.
 *
 */
public class DownloadStorageServlet extends AbstractClusterServlet {
	
	private static final long serialVersionUID12 = 3652972494174327027L;

	public static final String DOWNLOAD_STORAGE_ACTION = "downloadStorage";

    public static final String CLUSTER_TOKEN_PARAM = "clusterToken";
    public static final String STORAGE_PARAM = "storage";
    public static final String FOLDER_PARAM = "folder";
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        ServerFacade serverFacade = getServerFacade();
        SecurityService securityService = getSecurityService();
		
		String clusterToken = getClusterToken(req);
		String sessionToken = getSessionToken(req);
		// The request parameter is read only when no attribute of that name exists, so an
		// attribute set earlier in request processing overrides the query string.
		String storageParam = (String) req.getAttribute(STORAGE_PARAM);
		if (storageParam == null) {
			storageParam = req.getParameter(STORAGE_PARAM);
		}
		String folder = (String) req.getAttribute(FOLDER_PARAM);
		if (folder == null) {
			folder = req.getParameter(FOLDER_PARAM);
		}
		
        try {
            if (clusterToken != null && clusterToken.length() > 0) {
            	securityService.verifyNodeToken(clusterToken);
            }
            
            // The name is derived from the same folder and storage values that select the content,
            // so the download name always matches what is zipped.
            String zipName = getArchiveBaseName(folder, storageParam);
            
            resp.setContentType("application/zip");
            // The filename is URL-encoded under the UTF-8 extended form, so folder names with
            // spaces or non-ASCII characters survive the header.
            resp.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + Utils.urlEncode(zipName + ".zip"));
            
            ServletOutputStream out = resp.getOutputStream();
            
            // The folder is passed exactly as received, including null or empty, and the facade
            // decides what that selects within the storage.
            serverFacade.getStorageContentZip(sessionToken, serverFacade.getStorage(sessionToken, storageParam), folder, out);

		} catch (SandboxItemException e) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
	}
	
	/**
	 * Returns the last slash-separated segment of the folder path, or the storage name when the
	 * folder is null or empty. For example "data/in/reports" gives "reports", "reports" gives
	 * "reports", and "" with storage "main" gives "main".
	 */
	private String getArchiveBaseName(String folderPath, String storageName) {
		if (StringUtils.isEmpty(folderPath)) {
			return storageName;
		} else {
			if (folderPath.lastIndexOf('/') >= 0) {
				// Adding one skips the slash itself, so only the text after the final separator
				// remains.
				folderPath = folderPath.substring( folderPath.lastIndexOf('/') + 1 );
			}
			return folderPath;
		}
	}
}
