/*
 * A license exception subtype that carries only a message, so this limit case can be caught apart
 * from other license errors.
 */
package com.tordarel.server.facade.api.exceptions;

public class NumberOfDataManagerUsersExceededException extends CloverLicenseException {

	private static final long serialVersionUID = 6300853154649915333L;

	public NumberOfDataManagerUsersExceededException(String message) {
		super(message);
	}
}
