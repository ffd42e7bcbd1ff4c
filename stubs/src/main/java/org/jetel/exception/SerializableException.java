// Stand-in for the ETL engine's exception that carries any throwable across a JVM boundary: message, stack and the class name
// of the wrapped exception, with causes wrapped the same way.
package org.jetel.exception;

public class SerializableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String wrappedExceptionClassName;

	protected SerializableException(Throwable wrapped) {
		super(wrapped.getMessage(), wrapped.getCause() == null ? null : wrap(wrapped.getCause()));
		this.wrappedExceptionClassName = wrapped.getClass().getName();
		setStackTrace(wrapped.getStackTrace());
	}

	public static SerializableException wrap(Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		if (throwable instanceof SerializableException) {
			return (SerializableException) throwable;
		}
		return new SerializableException(throwable);
	}

	public String getWrappedExceptionClassName() {
		return wrappedExceptionClassName;
	}

	@Override
	public String toString() {
		String message = getLocalizedMessage();
		return message == null ? wrappedExceptionClassName : wrappedExceptionClassName + ": " + message;
	}
}
