package com.tordarel.server.facade.api;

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
	String getMessage(String key, Object[] params, Locale locale);

	/**
	 * Like {@link #getMessage(String, Object[], Locale)}, but with the text returned when the key is
	 * not known.
	 */
	String getMessage(String key, Object[] params, String defaultMessage, Locale locale);
}
