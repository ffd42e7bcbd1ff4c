package com.tordarel.server.facade.api.exceptions;

/**
 * An operation on an operations dashboard (monitors) failed.
 */
public class DashboardException extends CloverServerException {

	/**
	 * A fixed id keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	public DashboardException(String message) {
		super(message);
	}

	public DashboardException(String message, Throwable cause) {
		super(message, cause);
	}
}
