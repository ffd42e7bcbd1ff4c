/*
 * A CloverServerException subtype with a message-only constructor; it differs from its parent only
 * by type.
 */
package com.tordarel.server.facade.api.exceptions;

public class DataManagerStorageNotConfiguredException extends CloverServerException {
	private static final long serialVersionUID = 1L;

	public DataManagerStorageNotConfiguredException(String message) {
		super(message);
	}
}
