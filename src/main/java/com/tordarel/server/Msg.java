package com.tordarel.server;

import com.tordarel.server.facade.api.exceptions.ErrorResponseException;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Class for getting message strings from the message source by their keys.
 */
public class Msg {

	public static final String MESSAGE_SOURCE_BEAN_NAME = "resourceBundleMessageSource";

	/**
	 * Until it is set, every lookup returns the raw key.
	 */
	private static MessageSource messageSource;

	protected static void setMessageSource(MessageSource messageSource) {
		Msg.messageSource = messageSource;
	}

	public static String getMsg(String key, Object... params) {
		if (messageSource == null) {
			return key;
		} else {
			try {
				return messageSource.getMessage(key, params, Locale.ENGLISH);
			} catch (Exception e) {
				// Unknown keys or formatting failures fall back to the key itself rather than
				// throwing.
				return key;
			}
		}
	}

	public static String getMsg(String key) {
		// Passes a single empty-string argument rather than no arguments.
		return getMsg(key, "");
	}

	/**
	 * Returns a single-line message prefixed with its type. If the message has no text,
	 * the text will be loaded from the message source by its key.
	 */
	public static String getMsg(Message message) {
		if (message.getMessageText() != null) {
			return "[" + message.getType() + "] " + message.getMessageText();
		} else {
			return "[" + message.getType() + "] " + getMsg(message.getMessageKey(), (Object[]) message.getParams());
		}
	}

	public static String getPlainMsg(Message message) {
		if (message.getMessageText() != null) {
			return message.getMessageText();
		} else {
			return getMsg(message.getMessageKey(), (Object[]) message.getParams());
		}
	}

	/**
	 * Returns the messages joined by new lines. If some message has no text,
	 * the text will be loaded from the message source by its key.
	 */
	public static String getMsg(List<Message> messages) {
		StringBuilder result = new StringBuilder();
		// Separators go only between messages, so there is no trailing newline; an empty list
		// gives "".
		for (Iterator<Message> it = messages.iterator(); it.hasNext(); ) {
			Message message = it.next();
			result.append(getMsg(message));
			if (it.hasNext()) {
				result.append("\n");
			}
		}
		return result.toString();
	}

	public static boolean containsKeyMsg(Response<?> response, String key) {
		for (Message msg : response.getMessages()) {
			// Messages without a key never match, even when the key being searched for is null.
			if (msg.getMessageKey() != null && msg.getMessageKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns first error message in the response or null
	 */
	public static String getFirstErrorMessage(Response<?> response) {
		return getFirstErrorMessage(response, true);
	}

	/**
	 * Returns first error message in the response, with its type prefix or as plain text, or null
	 */
	public static String getFirstErrorMessage(Response<?> response, boolean translate) {
		// Only the first error message counts; warnings and infos before it are skipped.
		for (Message message : response.getMessages()) {
			if (Response.MessageType.error == message.getType()) {
				if (translate) {
					return Msg.getMsg(message);
				} else {
					return Msg.getPlainMsg(message);
				}
			}
		}
		return null;
	}

	/**
	 * Returns first exception in the response or null
	 */
	public static Throwable getFirstException(Response<?> response) {
		for (Message message : response.getMessages()) {
			// Error messages without an exception are skipped, so this may return a later error's
			// exception.
			if (Response.MessageType.error == message.getType() && message.getException() != null) {
				return message.getException();
			}
		}
		return null;
	}

	/**
	 * If the response contains error, it throws first exception attached to the message. In case, there is not attached exception, it
	 * throws {@link ErrorResponseException}.
	 * @throws ErrorResponseException
	 */
	public static void throwFirstException(String exceptionMessage, Response<?> response) throws ErrorResponseException {
		// Returns normally when the response has no error message at all.
		for (Message message : response.getMessages()) {
			if (Response.MessageType.error == message.getType()) {
				if (message.getException() != null) {
					Throwable cause = message.getException();
					if (cause instanceof RuntimeException) {
						// Runtime exceptions are rethrown unchanged; checked ones are wrapped to
						// fit the declared signature.
						throw (RuntimeException) cause;
					} else {
						throw new ErrorResponseException(exceptionMessage, cause);
					}
				} else {
					throw new ErrorResponseException(exceptionMessage + ": " + getMsg(message));
				}
			}
		}
	}

	/**
	 * If the response contains error, it throws first exception attached to the message. In case, there is not attached exception, it
	 * throws {@link ErrorResponseException}.
	 * @throws ErrorResponseException
	 */
	public static void throwFirstException(Response<?> response) throws ErrorResponseException {
		throwFirstException("Error response wrapper exception", response);
	}

}
