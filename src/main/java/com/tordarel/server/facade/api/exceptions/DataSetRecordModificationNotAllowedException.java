/*
 * A CloverServerException subtype with a message-only constructor; handlers can tell it apart only
 * by its type.
 */
package com.tordarel.server.facade.api.exceptions;

public class DataSetRecordModificationNotAllowedException extends CloverServerException {
	private static final long serialVersionUID = 1L;

	public DataSetRecordModificationNotAllowedException(String message) {
		super(message);
	}
}
