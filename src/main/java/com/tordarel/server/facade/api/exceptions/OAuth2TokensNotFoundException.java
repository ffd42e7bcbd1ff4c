/*
 * A not-found server exception, marked with NotFoundServerException, with three constructor forms:
 * message with cause, message only, or cause only.
 */
package com.tordarel.server.facade.api.exceptions;

public class OAuth2TokensNotFoundException extends CloverServerException implements NotFoundServerException {
	private static final long serialVersionUID = 1L;

	public OAuth2TokensNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public OAuth2TokensNotFoundException(String message) {
		super(message);
	}

	public OAuth2TokensNotFoundException(Throwable cause) {
		super(cause);
	}
}
