// Stand-in for the ETL engine's exception: a job file or parameter file whose XML cannot be read.
package org.jetel.exception;

public class XMLConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLConfigurationException(String message) {
		super(message);
	}

	public XMLConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMLConfigurationException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
