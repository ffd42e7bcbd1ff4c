/*
 * Raised by executeJob when a NumberOfWranglerUsersExceededException is found for a failed
 * execution; it wraps that exception as the cause.
 */
package com.tordarel.server.api.wrangler.exception;

import com.tordarel.server.api.common.rest.exception.RestException;

public class WranglerUserLimitException extends RestException {

	private static final long serialVersionUID = -3608969905852384620L;

	public WranglerUserLimitException(final Throwable cause) {
		super(null, cause);
	}

}
