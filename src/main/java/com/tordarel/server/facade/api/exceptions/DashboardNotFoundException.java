package com.tordarel.server.facade.api.exceptions;

/**
 * Exception thrown when a Dashboard is not found.
 */
public class DashboardNotFoundException extends DashboardException implements NotFoundServerException {
	/**
	 * Also implements NotFoundServerException, so it can be treated as a missing resource.
	 */
	private static final long serialVersionUID = 7352703274866398245L;

	public DashboardNotFoundException(String message) {
		super(message);
	}
}
