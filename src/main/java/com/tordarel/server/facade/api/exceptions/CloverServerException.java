package com.tordarel.server.facade.api.exceptions;

/**
 * A generic exception that indicates that a problem occurred during worker's
 * proxy method call. The real cause is kept in the exception.
 *
 */
public class CloverServerException extends RuntimeException {
	/**
	 * Fixed so that serialized instances stay compatible between JVMs running this same class.
	 */
	private static final long serialVersionUID = -1203240381948955951L;

	/**
	 * Constructs a new CloverServerException with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
	 * 
	 * @param message the detail message (which is saved for later retrieval by the getMessage() method)
	 * @param cause the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public CloverServerException(String message, Throwable cause) {
		// The cause's message is not copied into this message, so callers logging only
		// getMessage() lose it; log the cause too.
		super(message, cause);
	}

	/**
	 * Constructs a new CloverServerException with the specified detail message.
	 * 
	 * @param message the detail message. The detail message is saved for later retrieval by the getMessage() method.
	 */
	public CloverServerException(String message) {
		super(message);
	}

	/**
	 * Constructs a new CloverServerException with the specified cause and a detail message of (cause==null ? null : cause.toString()) (which
	 * typically contains the class and detail message of cause). This constructor is useful for
	 * exceptions that are little more than wrappers for other throwables.
	 * 
	 * @param cause the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public CloverServerException(Throwable cause) {
		// Message becomes cause.toString(), or null when cause is null.
		super(cause);
	}
}
