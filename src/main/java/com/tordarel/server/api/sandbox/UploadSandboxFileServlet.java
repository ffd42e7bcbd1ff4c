/*
 * Accepts a POST whose body is written into the sandbox file named by the file parameter, in the
 * storage named by the storage parameter, appending when append is "true". A non-empty cluster
 * token is verified first, then the request body stream goes straight to the facade. When the
 * facade reports an error, the reply is 500 with each message's exception text and stack trace as
 * plain text; success gives 200 with an empty body. A SandboxItemException is also written out as
 * a 500 plain-text reply, and any other exception is logged and wrapped in a ServletException.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UploadSandboxFileServlet extends AbstractClusterServlet {

	private static final long serialVersionUID9 = 5306816855266432364L;

	private static Logger log = Logger.getLogger(UploadSandboxFileServlet.class);
	
	public static final String UPLOAD_SANDBOX_FILE_ACTION = "uploadSandboxFile";

    public static final String STORAGE_PARAM = "storage";
    public static final String FILE_PARAM = "file";
    public static final String APPEND_PARAM = "append";
    
	/**
	 * Adds no behavior; GET requests get the superclass's handling.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.doGet(req, resp);
	}
	
	/**
	 * Plain delegation, so the usual per-method dispatch to doPost and doGet still applies.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.service(req, resp);
	}

	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        ServerFacade serverFacade = getServerFacade();
        SecurityService securityService = getSecurityService();
		
		String clusterToken = getClusterToken(req);
		String sessionToken = getSessionToken(req);
		String storageParam = req.getParameter(STORAGE_PARAM);
		String fileParam = req.getParameter(FILE_PARAM);
		// Any value other than "true" in some letter case, including an absent parameter, means
		// overwrite rather than append.
		boolean appendParam = Boolean.parseBoolean(req.getParameter(APPEND_PARAM));
		
        try {
        	
            // Only requests that carry a non-empty cluster token go through node verification.
            if (clusterToken != null && clusterToken.length() > 0) {
            	securityService.verifyNodeToken(clusterToken);
            }
			
			ServletInputStream is = req.getInputStream();
			// Set before the upload so that both the error text and the empty success reply go out
			// as plain text.
			resp.setContentType("text/plain");
			
			// Unlike the PUT upload path in SandboxFileServlet, this call passes no last-modified
			// time.
			Response<SandboxItem> response = serverFacade.uploadFileContent(sessionToken, serverFacade.getStorage(sessionToken, storageParam),
					fileParam, is, appendParam);
			
			if (response.getType() == Response.ResponseType.error) {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				resp.setContentType("text/plain");
				Writer w = resp.getWriter();
				// Each message adds its exception text plus a newline, then its stack trace if
				// present; messages with neither add nothing.
				for (Message msg : response.getMessages()) {
					if (msg.getExceptionMessage() != null) {
						w.write(msg.getExceptionMessage());
						w.write('\n');
					}
					
					if (msg.getExceptionStackTrace() != null) {
						w.write(msg.getExceptionStackTrace());
					}
				}
				// Closing the writer commits the response with everything written above.
				w.close();
			} else {// ok
				resp.setStatus(HttpServletResponse.SC_OK);
			}
		} catch (SandboxItemException e) {
			log.error(e.getMessage(), e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("text/plain");
			Writer w = resp.getWriter();
			// The message and the stack trace are written back to back through the same writer, so
			// the client sees the message line followed by the trace.
			w.write(e.getMessage());
			PrintWriter pw = new PrintWriter(w);
			e.printStackTrace(pw);
			w.close();
		} catch (Exception ex) {
			// Logged before wrapping so that the cause is recorded even if the container handles
			// the ServletException silently.
			log.error(ex.getMessage(), ex);
			throw new ServletException(ex);
		}
	}

}
