/*
 * Sends a sandbox file as an attachment, or a directory packed as a zip archive when the zip
 * parameter is true. After an optional node token check, the storage for the sandbox code is
 * resolved through the server facade. For a plain file, the item metadata supplies the
 * modification date; a zip uses the current time. The download name is the last path segment of
 * the requested path, URL-encoded into a Content-Disposition header. A SandboxItemException
 * becomes a 404 status, and other exceptions in the main block become a ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.FileCopyUtils;

/**
 * Allows download of files or directories (as a .zip file) from a sandbox.
 * 
 * The servlet sets the following header fields:
 * 
 * - "fileSizeHeader" - original size of the downloaded file
 * - "fileLastModified" - file's last modification time
 */
public class FileDownloadServlet extends AbstractClusterServlet {
	
	private static final long serialVersionUID = 3652972494174327027L;

	public static final String DOWNLOAD_ACTION = "downloadFile";

	public static final String CLUSTER_TOKEN_PARAM =  "clusterToken";
	public static final String ZIP_PARAM = "zip";
	public static final String SANDBOX_PARAM = "sandbox";
	public static final String FILE_PARAM = "file";

	/**
	 * A response header field that contains the original size of the downloaded file.
	 */
	public static final String FILE_SIZE_HEADER = "fileSizeHeader";

	/**
	 * A response header field that contains the file's last modification time.
	 */
	public static final String FILE_LAST_MODIFIED_HEADER = "fileLastModified";

	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServerFacade facade = getServerFacade();
		SecurityService securityService = getSecurityService();

		String clusterToken = getClusterToken(request);
    	String sessionToken = getSessionToken(request);
    	
		String sandbox = request.getParameter(SANDBOX_PARAM);
		String file = request.getParameter(FILE_PARAM);
		// Boolean.parseBoolean yields false for a missing parameter or any value other than "true"
		// in any case, so plain file download is the default.
		boolean zip = Boolean.parseBoolean(request.getParameter(ZIP_PARAM));
		
		try {
			String filename;
			java.util.Date lastModified;
			
			if (clusterToken != null && clusterToken.length() > 0) {
    			securityService.verifyNodeToken(clusterToken);
    		}
			
        	Storage storage = facade.getStorage(sessionToken, sandbox);
			if (zip) {
				filename = file + ".zip";
				// An archive built on request takes the current time as its modification time.
				lastModified = new Date();
			} else {
				// The item lookup runs before any header is set, so an exception from it leaves
				// the response untouched before the 404 or the ServletException.
				SandboxItem si = facade.getSandboxItem(sessionToken, storage, file);
				filename = file;
				lastModified = new Date(si.getLastModified());
			}
			
			// cut out path
			if (filename.lastIndexOf('/') >= 0) {
				filename = filename.substring(filename.lastIndexOf('/') + 1);
			}
			
			if (zip) {
				response.setContentType("application/zip");
				// The extended filename* parameter carries the name as UTF-8 percent-encoded text.
				response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + Utils.urlEncode(filename));

				// The archive is written straight to the response stream, so no size header is
				// sent for it.
				facade.getFileContentZip(sessionToken, storage, file, response.getOutputStream());
			} else {
				//Content-Disposition with the file's modification date
				response.addHeader("Content-Disposition", String.format(Locale.US,
						"attachment; filename*=UTF-8''%s; modification-date=\"%2$ta, %2$td %2$tB %2$tY %2$tT %2$tz\"",
						Utils.urlEncode(filename), lastModified));
				
				// The servlet container guesses the MIME type from the file name's extension.
				String mimeType = getServletContext().getMimeType(filename);
				if (mimeType == null) {
					mimeType = "application/octet-stream"; //unknown mime type	
				}
				response.setContentType(mimeType);
		
				InputStreamHandler inpStreamHandler = facade.getFileContentHandler(sessionToken, sandbox, file);
				// original file size
				response.setHeader(FILE_SIZE_HEADER, String.valueOf(inpStreamHandler.getSize()));
        		response.setHeader(FILE_LAST_MODIFIED_HEADER, String.valueOf(inpStreamHandler.getLastModified()));
				
				ServletOutputStream os = response.getOutputStream();
				// FileCopyUtils.copy closes the handler's input stream and the response output
				// stream when done.
				FileCopyUtils.copy(inpStreamHandler.getInputStream(), os);
			}
		} catch (SandboxItemException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

}
