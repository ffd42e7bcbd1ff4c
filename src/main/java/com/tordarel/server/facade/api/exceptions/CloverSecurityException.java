package com.tordarel.server.facade.api.exceptions;

/**
 * The user is not allowed to do what was asked. Carries the id of the user when known.
 */
public class CloverSecurityException extends CloverServerException {

	private static final long serialVersionUID = -3573913180419532547L;

	/**
	 * Zero unless setUserId is called; no constructor sets it.
	 */
	private long userId;

	public CloverSecurityException() {
		super("Permission denied");
	}

	public CloverSecurityException(String message) {
		super(message);
	}

	public CloverSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
