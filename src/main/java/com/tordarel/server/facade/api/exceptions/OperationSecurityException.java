package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.facade.api.misc.Operation;

/**
 * The user lacks the permission for an operation.
 */
public class OperationSecurityException extends CloverSecurityException {

	private static final long serialVersionUID = 4187212372938405542L;

	private Operation operation;

	public OperationSecurityException(Operation operation, long userId) {
		super("User #" + userId + " has no permission for operation " + operation);
		this.operation = operation;
		// The user id is set after construction, since the message constructor of the superclass
		// takes only the text.
		setUserId(userId);
	}

	/**
	 * The operation stays null here, so getOperation returns null.
	 */
	public OperationSecurityException(String message) {
		super(message);
	}

	public OperationSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return the operation that was denied, null when not known
	 */
	public Operation getOperation() {
		return operation;
	}
}
