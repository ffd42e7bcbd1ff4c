package com.tordarel.server.facade.api.exceptions;

import org.jetel.util.string.StringUtils;

public class DataSetDisabledException extends CloverServerException {
	private static final long serialVersionUID = -1L;

	/**
     * This exception is thrown when data set is disabled.
     * 
     * @param dataSetCode
     */
	public DataSetDisabledException(String dataSetCode) {
		// The code is wrapped by StringUtils.apostrophe inside the message.
		super("Data set with code " + StringUtils.apostrophe(dataSetCode) + " is disabled");
	}
}
