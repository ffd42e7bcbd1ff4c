package com.tordarel.server.facade.api.exceptions;

/**
 * The sandbox (or library) needed for the operation is suspended or disabled.
 */
public class SuspendedSandboxException extends SuspendedResourceException {

	private static final long serialVersionUID = -9044839946452546473L;

	private final String sandboxCode;

	/**
	 * The sandbox code comes first, unlike most exceptions here; it is not put into the message.
	 */
	public SuspendedSandboxException(String sandboxCode, String message) {
		super(message);
		this.sandboxCode = sandboxCode;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}
}
