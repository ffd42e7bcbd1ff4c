/*
 * Stand-in for the maker's licence library: LicenseType, the kinds of licence.
 */
package com.tordarel.license.api;

public enum LicenseType {
	COMMERCIAL, EVALUATION, NON_PRODUCTION, PARTNER;

	/** @return the type named by the text (case-insensitive, '-' or ' ' for '_'), or null */
	public static LicenseType parse(String text) {
		if (text == null) {
			return null;
		}
		String name = text.trim().toUpperCase().replace('-', '_').replace(' ', '_');
		for (LicenseType t : values()) {
			if (t.name().equals(name)) {
				return t;
			}
		}
		return null;
	}
}
