/*
 * A license exception subtype with a message-only constructor, so it can be caught by its own
 * type.
 */
package com.tordarel.server.facade.api.exceptions;

public class NumberOfWranglerUsersExceededException extends CloverLicenseException {

	private static final long serialVersionUID = -1193864479116037099L;

	public NumberOfWranglerUsersExceededException(String message) {
		super(message);
	}
}
