/*
 * Builds the texts of sandbox permission and secret manager errors as plain static helpers.
 */
package com.tordarel.server.security;

import com.tordarel.server.persistent.SandboxPermission;

/**
 * Texts of the security exceptions, in one place so they read alike.
 */
public final class SecurityExceptionMessages {

	private SecurityExceptionMessages() {
	}

	/**
	 * @param message extra detail, may be null
	 */
	public static String sandboxPermissionMessage(SandboxPermission.PermissionType operationType, String sandboxCode,
			long userId, String message) {
		// Example: type read, sandbox code data and user 5 give User #5 has no read permission for
		// sandbox 'data'; a null type leaves two spaces before permission.
		StringBuilder sb = new StringBuilder("User #").append(userId).append(" has no ")
				.append(operationType == null ? "" : operationType.name()).append(" permission for sandbox '")
				.append(sandboxCode).append("'");
		// A null or blank detail adds nothing, so no trailing colon appears; a non-blank detail is
		// appended untrimmed.
		if (message != null && !message.trim().isEmpty()) {
			sb.append(": ").append(message);
		}
		return sb.toString();
	}

	public static String secretSecurityMessage(String userName, String secretManager) {
		return "User '" + userName + "' has no access to secret manager '" + secretManager + "'";
	}

	public static String secretManagerNotFoundMessage(String secretManager) {
		return "Secret manager '" + secretManager + "' not found";
	}
}
