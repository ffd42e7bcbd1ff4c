/*
 * Exception that only carries a message, passed unchanged to the CloverServerException base class.
 */
package com.tordarel.server.dataservice.errors;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

public class ServerConfigurationException extends CloverServerException {

	private static final long SERIAL_VERSION_UID = 1160553141800482416l;

	public ServerConfigurationException(String msg) {
		super(msg);
	}

}
