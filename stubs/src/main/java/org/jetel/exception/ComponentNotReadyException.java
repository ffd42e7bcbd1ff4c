// Stand-in for the ETL engine's exception: thrown when a graph element cannot be initialised or run.
package org.jetel.exception;

public class ComponentNotReadyException extends JetelException {

	private static final long serialVersionUID = 1L;

	public ComponentNotReadyException(String message) {
		super(message);
	}

	public ComponentNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}

	public ComponentNotReadyException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
