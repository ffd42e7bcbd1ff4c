/*
 * Records a user's answer to a pending database update in servlet context attributes, which other
 * code can read. A GET request with a "confirmed" parameter clears the waiting flag and sets the
 * canceled flag to the opposite of the answer. Without the parameter nothing changes, and the
 * response body is empty.
 */
package com.tordarel.server;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DBUpdateConfirmServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// servletContext attributes set by this servlet when the DB update is confirmed or canceled
	public static final String DB_UPDATE_CONFIRM_WAITING = "DB_UPDATE_CONFIRM_WAITING";
	public static final String DB_UPDATE_CONFIRM_CANCELED = "DB_UPDATE_CONFIRM_CANCELED";
	
	private static final String CONFIRMED_PARAM = "confirmed";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String confirmedParamStr = request.getParameter(CONFIRMED_PARAM);
		if (confirmedParamStr != null) {
			// Only "true", in any letter case, confirms. For example, "yes" or "1" parses as false
			// and so marks the update canceled.
			boolean confirmed = Boolean.parseBoolean(confirmedParamStr);

			ServletContext servletContext = getServletContext();
			servletContext.setAttribute(DB_UPDATE_CONFIRM_WAITING, Boolean.FALSE);
			servletContext.setAttribute(DB_UPDATE_CONFIRM_CANCELED, !confirmed);
		}
	}

}
