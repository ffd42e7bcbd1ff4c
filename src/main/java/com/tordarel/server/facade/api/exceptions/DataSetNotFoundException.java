package com.tordarel.server.facade.api.exceptions;

import org.jetel.util.string.StringUtils;

/**
 * Implements NotFoundServerException; the message is built from the data set code.
 */
public class DataSetNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = -1L;

	/**
	 * This excetion is thrown when data set does not exist.
	 * 
	 * @param dataSetCode
	 */
	public DataSetNotFoundException(String dataSetCode) {
		super("Data set with code " + StringUtils.apostrophe(dataSetCode) + " does not exist");
	}
}
