/*
 * A security exception for sandbox access. Its detailed form stores the permission type, sandbox
 * code and user ID, and builds its message through SecurityExceptionMessages. The two message-only
 * constructors leave those fields at their defaults: null type and code, and user ID 0.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.security.SecurityExceptionMessages;

public class SandboxSecurityException extends CloverSecurityException {

	private static final long serialVersionUID = 6924631603005308219L;

	private SandboxPermission.PermissionType operationType;
	private long userId;
    private String sandboxCode;
	
    /**
     * The message argument is combined with the other three values by SecurityExceptionMessages
     * rather than used as is.
     */
    public SandboxSecurityException(SandboxPermission.PermissionType operationType, String sandboxCode, long userId, String message) {
        super(SecurityExceptionMessages.sandboxPermissionMessage(operationType, sandboxCode, userId, message));
        this.sandboxCode = sandboxCode;
        this.userId = userId;
        this.operationType = operationType;
    }

	public SandboxSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public SandboxSecurityException(String message) {
		super(message);
	}

	/**
     * @return the operationType
     */
    public SandboxPermission.PermissionType getOperationType() {
        return operationType;
    }

    /* (non-Javadoc)
     * @see com.tordarel.server.facade.api.exceptions.CloverSecurityException#getUserId()
     */
    @Override
    public long getUserId() {
        // Overrides the parent accessor to return this class's own field, set by the detailed
        // constructor or by setUserId.
        return userId;
    }

    /* (non-Javadoc)
     * @see com.tordarel.server.facade.api.exceptions.CloverSecurityException#setUserId(long)
     */
    @Override
    public void setUserId(long userId) {
        // Writes only this class's own field, which getUserId then returns.
        this.userId = userId;
    }

    /**
     * @return the sandboxCode
     */
    public String getSandboxCode() {
        return sandboxCode;
    }
}
