package com.tordarel.server.utils.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Sends error responses where the caller has no way to pass an I/O failure on, e.g. at the end of
 * a dispatch that has already failed: the response is written as
 * {@link HttpErrorResponder#sendError(HttpServletResponse, HttpServletRequest, int, String, Throwable)}
 * writes it, and a failure to write it (typically a client that has gone away) is logged.
 */
public final class HttpErrorHandler {

	private static final Logger LOG = Logger.getLogger(HttpErrorHandler.class);

	private HttpErrorHandler() {
	}

	/**
	 * Sends an error response with the status and the message; the cause is logged, not sent.
	 * Nothing is sent when the response is committed already.
	 */
	public static void sendError(HttpServletResponse response, HttpServletRequest request, int status, String message, Throwable cause) {
		try {
			HttpErrorResponder.sendError(response, request, status, message, cause);
		} catch (IOException | IllegalStateException e) {
			LOG.warn("Cannot send HTTP error " + status + (request != null ? " for " + request.getRequestURI() : "") + ": " + message, e);
		}
	}
}
