package com.tordarel.server.secretmanager;

import com.tordarel.server.facade.api.exceptions.SecretManagerNotFoundException;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;

import org.jetel.util.property.PropertyRefResolver;

/**
 * Custom Property Resolver for Secret Managers with access requirement.
 */
public class SecretManagerPropertyResolver extends PropertyRefResolver {

	private final User user;
	private final SecurityService accessChecker;

	public SecretManagerPropertyResolver(SecurityService accessChecker, User user) {
		this.accessChecker = accessChecker;
		this.user = user;
	}

	/**
	 * Checks the user's access before resolving each secret; a refusal yields null instead of an
	 * exception.
	 */
	@Override
	public String getSecretValue(String id, String sourceText) {
		try {
			accessChecker.checkSecretManagerPermission(user, id);
		} catch (SecretManagerNotFoundException ex) {
			// Do not resolve secrets of managers the user is not allowed to access.
			return null;
		}

		return super.getSecretValue(id, sourceText);
	}

}
