// Stand-in for the ETL engine's exception summarising the problems of a failed configuration check.
package org.jetel.exception;

public class ConfigurationException extends JetelException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
