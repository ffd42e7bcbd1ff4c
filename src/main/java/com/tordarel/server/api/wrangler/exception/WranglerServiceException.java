/*
 * Exception whose only constructor passes null as the first argument and the cause to
 * RestException.
 */
package com.tordarel.server.api.wrangler.exception;

import com.tordarel.server.api.common.rest.exception.RestException;

public class WranglerServiceException extends RestException {

	private static final long serialVersionUID = 7243381953694819990L;

	public WranglerServiceException(final Throwable cause) {
		super(null, cause);
	}

}
