/*
 * A not-found exception for a secret manager name. SecurityExceptionMessages builds the message
 * from that name, and the name is also kept for getSecretManager.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.security.SecurityExceptionMessages;

public class SecretManagerNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = 1L;

	private String secretManager;
	
	public SecretManagerNotFoundException(String secretManager) {
		super(SecurityExceptionMessages.secretManagerNotFoundMessage(secretManager));
		this.secretManager = secretManager;
	}

	/**
	 * @return the secretManager
	 */
	public String getSecretManager() {
		return secretManager;
	}
}
