/*
 * A CloverSecurityException subtype with a message-only constructor, which handlers can catch
 * separately.
 */
package com.tordarel.server.facade.api.exceptions;

public class ConnectorNoPermissionException extends CloverSecurityException {

	private static final long serialVersionUID = 6428157509780382913L;

	public ConnectorNoPermissionException(String message) {
        super(message);
	}
}
