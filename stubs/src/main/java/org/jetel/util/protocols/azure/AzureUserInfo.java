/*
 * Stand-in for the ETL engine's AzureUserInfo: the credentials in the user info of an
 * "az-blob://" URL. "accountName:accountKey@..." is a storage shared key,
 * "tenantId:clientId:clientSecret@..." a client secret. The parts stay URL-encoded as in the
 * URL (callers decode the secrets).
 */
package org.jetel.util.protocols.azure;

import java.net.URI;

public class AzureUserInfo {

	private String accountName;
	private String accountKey;
	private String tenantId;
	private String clientId;
	private String clientSecret;

	public AzureUserInfo(URI uri) {
		String host = uri.getHost();
		if (host != null) {
			int dot = host.indexOf('.');
			accountName = dot > 0 ? host.substring(0, dot) : host;
		}
		String userInfo = uri.getRawUserInfo();
		if (userInfo == null || userInfo.isEmpty()) {
			return;
		}
		String[] parts = userInfo.split(":", -1);
		if (parts.length == 2) {
			if (!parts[0].isEmpty()) {
				accountName = parts[0];
			}
			accountKey = parts[1];
		} else if (parts.length >= 3) {
			tenantId = parts[0];
			clientId = parts[1];
			clientSecret = userInfo.substring(parts[0].length() + parts[1].length() + 2);
		}
	}

	public boolean isStorageSharedKey() {
		return accountKey != null;
	}

	public boolean isClientSecret() {
		return clientSecret != null;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccountKey() {
		return accountKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
}
