package com.tordarel.server.facade.api.exceptions;

/**
 * The locations of a (partitioned) sandbox do not fit the operation, e.g. they do not match the component allocation.
 */
public class SandboxLocationException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	public SandboxLocationException(String message) {
		super(message);
	}

	public SandboxLocationException(String message, Throwable cause) {
		// Wraps the underlying failure as cause so the reason for the mismatch is kept.
		super(message, cause);
	}
}
