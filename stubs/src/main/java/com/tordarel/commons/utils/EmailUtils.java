/*
 * Stand-in for the shared commons library's EmailUtils: e-mail address checks; hands on to
 * commons-validator.
 */
package com.tordarel.commons.utils;

import java.util.regex.Pattern;

import org.apache.commons.validator.routines.EmailValidator;

public final class EmailUtils {

	private static final Pattern PLACEHOLDER = Pattern.compile(".*\\$\\{[^}]+\\}.*");
	private static final Pattern SEPARATORS = Pattern.compile("[,;]");

	private EmailUtils() {
	}

	/**
	 * @param allowPlaceholders true to accept an address with a "${...}" placeholder, resolved later
	 */
	public static boolean validateEmail(String email, boolean allowPlaceholders) {
		if (email == null) {
			return false;
		}
		String e = email.trim();
		if (allowPlaceholders && PLACEHOLDER.matcher(e).matches()) {
			return true;
		}
		return EmailValidator.getInstance(true).isValid(e);
	}

	/**
	 * @param emails addresses separated by ',' or ';'; at least one required
	 */
	public static boolean validateMultipleEmails(String emails, boolean allowPlaceholders) {
		if (emails == null || emails.trim().isEmpty()) {
			return false;
		}
		for (String email : SEPARATORS.split(emails)) {
			if (!email.trim().isEmpty() && !validateEmail(email, allowPlaceholders)) {
				return false;
			}
		}
		return true;
	}
}
