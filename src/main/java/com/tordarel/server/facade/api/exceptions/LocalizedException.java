package com.tordarel.server.facade.api.exceptions;

/**
 * Carries a message key and arguments for localized text next to the plain message; both stay null
 * unless a constructor or setter gives them.
 */
public class LocalizedException extends Exception {

	private String messageKey;
	private Object[] messageArgs;
	
	private static final long serialVersionUID = -8267244293074618674L;

	public LocalizedException() {
		super();
	}

	/**
	 * @param message
	 * @param messageKey
	 * @param messageArgs
	 * @param cause
	 */
	public LocalizedException(String message, String messageKey, Object[] messageArgs, Throwable cause) {
		super(message, cause);
		this.messageKey = messageKey;
		// The array is stored as given, so later changes to it by the caller show here.
		this.messageArgs = messageArgs;
	}

	/**
	 * @param message
	 * @param cause
	 */
	public LocalizedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public LocalizedException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param messageKey
	 * @param messageArgs
	 */
	public LocalizedException(String message, String messageKey, Object[] messageArgs) {
		super(message);
		this.messageKey = messageKey;
		this.messageArgs = messageArgs;
	}

	/**
	 * @param message
	 * @param messageKey
	 */
	public LocalizedException(String message, String messageKey) {
		super(message);
		this.messageKey = messageKey;
	}

	/**
	 * @param cause
	 */
	public LocalizedException(Throwable cause) {
		super(cause);
	}

	/**
	 * @return the messageKey
	 */
	public String getMessageKey() {
		return messageKey;
	}

	/**
	 * @param messageKey the messageKey to set
	 */
	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	/**
	 * @return the messageArgs
	 */
	public Object[] getMessageArgs() {
		return messageArgs;
	}

	/**
	 * @param messageArgs the messageArgs to set
	 */
	public void setMessageArgs(Object[] messageArgs) {
		this.messageArgs = messageArgs;
	}

	
}
