package com.tordarel.server.facade.api.exceptions;

/**
 * Missing record in a data set; the caller writes the whole message.
 */
public class DataSetRecordNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = -1L;

	/**
	 * This excetion is thrown when data set has no record of given code.
	 * 
	 * @param message
	 */
	public DataSetRecordNotFoundException(String message) {
		super(message);
	}
}
