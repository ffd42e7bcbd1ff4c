/*
 * Stand-in for the shared commons library's SecretKey: identifies a secret by the name of its
 * secret manager and the secret's name.
 */
package com.tordarel.commons.secret;

import java.io.Serializable;
import java.util.Objects;

public final class SecretKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String secretManagerName;
	private final String secretName;

	public SecretKey(String secretManagerName, String secretName) {
		this.secretManagerName = secretManagerName;
		this.secretName = secretName;
	}

	/** @return name of the secret manager holding the secret */
	public String getSecretManager() {
		return secretManagerName;
	}

	/** @return name of the secret */
	public String getSecretName() {
		return secretName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SecretKey)) {
			return false;
		}
		SecretKey o = (SecretKey) obj;
		return Objects.equals(secretManagerName, o.secretManagerName) && Objects.equals(secretName, o.secretName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(secretManagerName, secretName);
	}

	@Override
	public String toString() {
		return SecretUtils.createSecretKey(secretManagerName, secretName);
	}
}
