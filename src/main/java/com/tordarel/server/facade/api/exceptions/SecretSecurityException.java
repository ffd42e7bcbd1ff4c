/*
 * A security exception for a user and a secret manager. SecurityExceptionMessages builds the
 * message from the user name and the manager name, and the user ID and manager name are stored as
 * fields. The user name is used only for the message and is not kept.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.security.SecurityExceptionMessages;

public class SecretSecurityException extends CloverSecurityException {

	private static final long serialVersionUID = 1L;
	
	private long userId;
    private String secretManager;
	
	public SecretSecurityException(long userId, String userName, String secretManager) {
        super(SecurityExceptionMessages.secretSecurityMessage(userName, secretManager));
        this.userId = userId;
        this.secretManager = secretManager;
    }


    /* (non-Javadoc)
     * @see com.tordarel.server.facade.api.exceptions.CloverSecurityException#getUserId()
     */
    @Override
    public long getUserId() {
        // Returns this class's own userId field, set by the constructor or by setUserId.
        return userId;
    }

    /* (non-Javadoc)
     * @see com.tordarel.server.facade.api.exceptions.CloverSecurityException#setUserId(long)
     */
    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

	/**
	 * @return the secretManager
	 */
	public String getSecretManager() {
		return secretManager;
	}
}
