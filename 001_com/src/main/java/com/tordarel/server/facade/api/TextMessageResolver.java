package com.tordarel.server.facade.api;

import java.io.Serializable;
import java.util.Locale;

/**
 * Turns a message key with its arguments into text in a language, e.g. from a message bundle.
 */
public interface TextMessageResolver {

	/**
	 * @param key the message key
	 * @param params the arguments of the message, may be null
	 * @param locale the language
	 * @return the text of the message
	 */
	String getMessage(String key, Serializable[] params, Locale locale);
}
