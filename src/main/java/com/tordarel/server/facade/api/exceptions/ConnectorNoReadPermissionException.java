/*
 * A CloverSecurityException subtype that only forwards its message, so it can be caught by type.
 */
package com.tordarel.server.facade.api.exceptions;

public class ConnectorNoReadPermissionException extends CloverSecurityException {

	private static final long serialVersionUID = -4181263658825855451L;

	public ConnectorNoReadPermissionException(String message) {
        super(message);
	}
}
