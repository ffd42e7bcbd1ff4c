// Stand-in for the ETL engine's unchecked base exception.
package org.jetel.exception;

public class JetelRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JetelRuntimeException() {
		super();
	}

	public JetelRuntimeException(String message) {
		super(message);
	}

	public JetelRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public JetelRuntimeException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
