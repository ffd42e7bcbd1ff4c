package com.tordarel.server.api.sandbox;

import com.tordarel.commons.utils.FileInfoUtils;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.util.ExceptionUtils;

/**
 * Servlet supporting upload and download of sandbox files.
 *
 */
public class SandboxFileServlet extends AbstractClusterServlet {

	private static final Logger LOG = Logger.getLogger(SandboxFileServlet.class);
	private static final long serialVersionUID7 = 1L;

	/**
	 * Carries the URL-encoded error text next to the status set by sendError, so clients can read
	 * the cause without parsing an error page.
	 */
	public static final String ERROR_HEADER = "X-Error";

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Declared outside the try block so the finally block can close it on every exit,
		// including the early returns.
		ServletInputStream inputStream = null;
		try {
			String sessionToken = getSessionToken(req);
			if (sessionToken == null) {
				sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing session token.");
				return;
			}
			ServerFacade serverFacade = getServerFacade();
			String path = req.getPathInfo();
			Storage storage = serverFacade.getStorage(sessionToken, getSandboxName(path));
			inputStream = req.getInputStream();

			// parseBoolean yields true only for "true" in any letter case, so an absent or
			// misspelled parameter means overwrite.
			boolean append = Boolean.parseBoolean(req.getParameter("append"));

			String lastModifiedEncoded = req.getParameter("lastModified");
			// An absent or empty value becomes null; a non-numeric value throws
			// NumberFormatException, which the generic catch turns into a 400 response.
			Long lastModified = StringUtils.isEmpty(lastModifiedEncoded) ? null : Long.valueOf(lastModifiedEncoded);

			Response<SandboxItem> response = serverFacade.uploadFileContent(sessionToken, storage, getFilePath(path), inputStream, append, lastModified);

			// Only the first message of type error is used to build the reply, and any later
			// messages are ignored.
			if (response.getType() == Response.ResponseType.error) {
				Message errMessage = null;
				for (Message msg : response.getMessages()) {
					if (msg.getType() == Response.MessageType.error) {
						errMessage = msg;
						break;
					}
				}
				if (errMessage != null) {
					Throwable ex = errMessage.getException();
					LOG.error(ex);
					int status = HttpServletResponse.SC_BAD_REQUEST;
					String errorBody = null;

					// The FileNotFoundException check comes first and maps to 403, so it wins even
					// if the key is also MSG_CONFLICT; that key alone gives 409, and anything else
					// stays 400.
					if (ExceptionUtils.instanceOf(ex, FileNotFoundException.class)) {
						status = HttpServletResponse.SC_FORBIDDEN;
					} else if ("MSG_CONFLICT".equals(errMessage.getMessageKey())) {
						status = HttpServletResponse.SC_CONFLICT;
					}

					// The body prefers the exception message, then the message text, then the bare
					// message key, so the client always gets some non-null text.
					if (errMessage.getExceptionMessage() != null) {
						errorBody = errMessage.getExceptionMessage();
					} else if (errMessage.getMessageText() != null) {
						errorBody = errMessage.getMessageText();
					} else {
						errorBody = errMessage.getMessageKey();
					}
					sendErrorResponse(resp, status, errorBody);

					return;
				} else { // should not happen
					String errorMsg = "Error during processing request.";
					LOG.error(errorMsg);
					sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, errorMsg);
					return;
				}
			} else { // ok
				// Size and last-modified come from the item the facade returns after writing, so
				// with append=true the size is that of the whole file.
				resp.setStatus(HttpServletResponse.SC_OK);
				long fileSize = response.getBean().getSize();
				long fileLastModified = response.getBean().getLastModified();
				resp.setHeader("fileSizeHeader", String.valueOf(fileSize));
				resp.setHeader("fileLastModified", String.valueOf(fileLastModified));
			}
		} catch (CloverSecurityException ex) {
			LOG.warn("Invalid credentials.", ex);
			sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
			return;
		} catch (Exception ex) {
			LOG.error("Error processing PUT request.", ex);
			// sendError cannot be used on a committed response, so a failure after output started
			// is rethrown for the container to handle.
			if (!resp.isCommitted()) {
				sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
				return;
			} else {
				throw new ServletException(ex);
			}
		} finally {
			// closeQuietly accepts null and swallows close errors, so this is harmless when the
			// failure happened before the stream was obtained.
			IOUtils.closeQuietly(inputStream);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String sessionToken = getSessionToken(req);
			if (sessionToken == null) {
				sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing session token.");
				return;
			}
			ServerFacade serverFacade = getServerFacade();

			String path = req.getPathInfo();
			// This check must come before getSandboxName, which calls startsWith on the path.
			if (path == null) {
				sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing path.");
				return;
			}
			String sandbox = getSandboxName(path);

			Storage storage = serverFacade.getStorage(sessionToken, sandbox);
			if (storage == null) {
				sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, "Unknown sandbox: " + sandbox);
				return;
			}

			String fileNamePath = getFilePath(path);
			SandboxItem fileItem = serverFacade.getFile(sessionToken, storage, fileNamePath);
			if (fileItem == null || !fileItem.exists()) {
				sendErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, "Not found: " + fileNamePath);
				return;
			}

			InputStreamHandler contentHandler = null;
			try {
				// The content handler is looked up by sandbox name, not by the resolved Storage
				// object used for the existence check above.
				contentHandler = serverFacade.getFileContentHandler(sessionToken, sandbox, fileNamePath);
				resp.setStatus(HttpServletResponse.SC_OK);
				// All three size headers carry the same handler size, so the Content-Length
				// matches the number of bytes copied below.
				resp.setHeader("Content-Length", Long.toString(contentHandler.getSize()));
				resp.setHeader("X-Decoded-Length", Long.toString(contentHandler.getSize()));
				resp.setHeader("fileSizeHeader", String.valueOf(contentHandler.getSize()));
				resp.setHeader("fileLastModified", String.valueOf(contentHandler.getLastModified()));

				String mime = getServletContext().getMimeType(fileItem.getName());
				if (mime == null) {
					mime = "application/octet-stream"; // force download for any arbitrary file type
				}
				// "identity" marks the body as not encoded, so compressed files are delivered as
				// their raw stored bytes.
				if (FileInfoUtils.isCompressed(fileItem.getName())) {
					resp.setHeader("Content-Encoding", "identity");
				}
				resp.setContentType(mime);

				// copy input stream to output stream
				OutputStream outputStream = resp.getOutputStream();

			    IOUtils.copy(contentHandler.getInputStream(), outputStream);
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				if (!isConnectionReset(e)) {
					throw e;
				}
			} finally {
				// Closes the content stream even when the copy fails; with no handler, null is
				// passed and closeQuietly does nothing.
				IOUtils.closeQuietly(contentHandler == null ? null : contentHandler.getInputStream());
			}
		} catch (CloverSecurityException ex) {
			LOG.warn("Invalid credentials.", ex);
			sendErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
		} catch (Exception ex) {
			LOG.error("Error processing GET request", ex);
			if (!resp.isCommitted()) {
				// Unexpected GET failures are reported as 500, while the same case in PUT uses
				// 400.
				sendErrorResponse(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			} else {
				throw new ServletException(ex);
			}
		}
	}

	/**
	 * Walks the cause chain and matches on message text. For example, an IOException with a null
	 * message whose cause says "Broken pipe" returns true, and a chain with neither phrase returns
	 * false.
	 */
	public static boolean isConnectionReset(IOException e) {
		Throwable exception = e;
		while (exception != null) {
			if (exception.getMessage() != null
					&& (exception.getMessage().contains("Connection reset by peer") || exception.getMessage().contains("Broken pipe"))) {
				return true;
			}
			exception = exception.getCause();
		}
		return false;
	}

	/**
	 * A null message becomes an empty header. URLEncoder turns spaces into '+', so "Missing path."
	 * is sent as "Missing+path.". The header is set before sendError because sendError commits the
	 * response.
	 */
	private void sendErrorResponse(HttpServletResponse response, int errorCode, String errorMessage) throws IOException {
		try {
			response.setHeader(ERROR_HEADER, URLEncoder.encode(errorMessage != null ? errorMessage : "", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		response.sendError(errorCode);
	}

	/**
	 * Returns the decoded first segment after an optional leading slash. For example
	 * "/sb1/dir/a%20b.txt" gives "sb1", and "/sb1" with no second slash gives null.
	 */
	private String getSandboxName(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		int idx = path.indexOf('/');
		return (idx >= 0) ? URIUtils.urlDecode(path.substring(0, idx)) : null;
	}

	/**
	 * Returns the decoded remainder after the first segment. For example "/sb1/dir/a%20b.txt"
	 * gives "dir/a b.txt", and "/sb1" gives null.
	 */
	private String getFilePath(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		int idx = path.indexOf('/');
		return (idx >= 0) ? URIUtils.urlDecode(path.substring(idx + 1)) : null;
	}
}
