/*
 * Builds a security message from the user name, the permission and the data set code, quoting the
 * permission and the code through StringUtils.apostrophe.
 */
package com.tordarel.server.facade.api.exceptions;

import org.jetel.util.string.StringUtils;

public class DataSetSecurityException extends CloverSecurityException {

	private static final long serialVersionUID = 1L;

	public DataSetSecurityException(String dataSetCode, String userName, String permission) {
		// permission must be non-null because toLowerCase is called on it; a value such as "READ"
		// appears as "read".
		super("User " + userName + " has no permission " + StringUtils.apostrophe(permission.toLowerCase()) + " for data set " + StringUtils.apostrophe(dataSetCode));
	}
}
