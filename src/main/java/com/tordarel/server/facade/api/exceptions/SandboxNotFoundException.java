/*
 * A not-found exception that keeps the requested sandbox code alongside the message and an
 * optional cause.
 */
package com.tordarel.server.facade.api.exceptions;

public class SandboxNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = 3584012903640131131L;

	String requestedSandboxCode = null;

	/**
	 * Delegates with a null cause.
	 */
	public SandboxNotFoundException(String requestedSandboxCode, String message) {
		this(requestedSandboxCode, message, null);
	}

	public SandboxNotFoundException(String requestedSandboxCode, String message, Throwable cause) {
		super(message, cause);
		this.requestedSandboxCode = requestedSandboxCode;
	}

	public String getRequestedSandboxCode() {
		return requestedSandboxCode;
	}
	
	/**
	 * Adds the code only when it is non-null; for example, "dev" adds "; requested sandbox code:
	 * dev" after the standard Throwable text.
	 */
	@Override
	public String toString() {
		return super.toString() + (requestedSandboxCode != null ? "; requested sandbox code: " + requestedSandboxCode : "");
	}
}
