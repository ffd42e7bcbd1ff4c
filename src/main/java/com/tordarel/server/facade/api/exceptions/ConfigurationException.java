package com.tordarel.server.facade.api.exceptions;

/**
 * The server configuration is invalid (e.g. a property has no value).
 */
public class ConfigurationException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as cause, so its stack trace is reported too.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
