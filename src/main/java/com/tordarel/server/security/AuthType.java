package com.tordarel.server.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Authentication domains of server users: the server's own user database, LDAP and SAML single
 * sign-on. The value of a user's domain and of the property
 * security.authentication.allowed_domains (comma separated) is the lower case name.
 */
public enum AuthType {

	CLOVER("clover"),
	LDAP("ldap"),
	SAML("saml");

	private final String name;

	AuthType(String name) {
		this.name = name;
	}

	/**
	 * @return the domain name as stored and configured, e.g. "ldap"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return true if the given domain name (trimmed, case insensitive) names this type
	 */
	public boolean nameEquals(String domain) {
		// Spaces around the name and letter case are ignored, so " LDAP " matches LDAP. Null never
		// matches.
		return domain != null && name.equalsIgnoreCase(domain.trim());
	}

	/**
	 * @return the type of the domain name, or null for an unknown one
	 */
	public static AuthType fromName(String domain) {
		if (domain == null) {
			return null;
		}
		for (AuthType type : values()) {
			if (type.nameEquals(domain)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Parses a comma separated list of domain names; blank and unknown names are skipped, each type
	 * appears once, in the listed order.
	 *
	 * @return a new modifiable list, empty for null
	 */
	public static List<AuthType> parseList(String domains) {
		List<AuthType> result = new ArrayList<>();
		if (domains == null) {
			return result;
		}
		// nameEquals trims each part, so "ldap, SAML" gives LDAP, SAML and "ldap,,LDAP,x" gives
		// only LDAP.
		for (String part : domains.split(",")) {
			AuthType type = fromName(part.toLowerCase(Locale.ROOT));
			// Only the first occurrence of a type is kept, so its position in the list is where it
			// first appeared.
			if (type != null && !result.contains(type)) {
				result.add(type);
			}
		}
		return result;
	}
}
