/*
 * Exception whose only constructor passes null as the first argument and the cause to
 * RestException.
 */
package com.tordarel.server.api.wrangler.exception;

import com.tordarel.server.api.common.rest.exception.RestException;

public class WranglerJobException extends RestException {

	private static final long serialVersionUID = -8782635959854099410L;;

	public WranglerJobException(final Throwable cause) {
		super(null, cause);
	}

}
