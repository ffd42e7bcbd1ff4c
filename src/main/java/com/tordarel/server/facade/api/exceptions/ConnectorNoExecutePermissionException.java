/*
 * A CloverSecurityException subtype that just passes its message on, so this case can be caught by
 * its own type.
 */
package com.tordarel.server.facade.api.exceptions;

public class ConnectorNoExecutePermissionException extends CloverSecurityException {

	private static final long serialVersionUID = -4181263658825855451L;

	public ConnectorNoExecutePermissionException(String message) {
        super(message);
	}
}
