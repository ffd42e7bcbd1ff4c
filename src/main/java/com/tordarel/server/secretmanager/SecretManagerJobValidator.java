package com.tordarel.server.secretmanager;

import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SecretManager.AuthenticationType;
import com.tordarel.server.persistent.SecretManager.Provider;
import com.tordarel.server.persistent.SecretManagerProperty;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.runtime.secrets.SecretManagerUtils.PropertyKey;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Checks a secret manager before it is created or changed: a name of letters, digits, '_' and
 * '-', a provider, an authentication type the provider supports, and the settings that provider
 * and authentication type need (Azure: vault URL, plus tenant, client id and secret for client
 * secret authentication; AWS: region, plus key id and secret key for access key authentication).
 */
public class SecretManagerJobValidator {

	/**
	 * @return the secret manager as bean, with an error message per problem
	 */
	public Response<SecretManager> validate(SecretManager secretManager) {
		// The response always carries the given bean, even a null one, so callers judge the result
		// by its error messages and not by the bean.
		Response<SecretManager> response = new Response<>(secretManager);
		if (secretManager == null) {
			error(response, "The secret manager is missing");
			return response;
		}
		String name = secretManager.getName();
		if (UnicodeBlanks.isBlank(name)) {
			error(response, "The secret manager name must not be empty");
		} else if (!name.matches("[A-Za-z0-9_-]+")) {
			error(response, "The secret manager name '" + name + "' may contain only letters, digits, '_' and '-'");
		}
		Provider provider = secretManager.getProvider();
		AuthenticationType authentication = secretManager.getAuthenticationType();
		if (provider == null) {
			error(response, "The secret manager provider must be set");
			// Without a provider, neither the allowed authentication types nor the required
			// settings can be known, so checking stops here.
			return response;
		}
		List<AuthenticationType> supported = AuthenticationType.getAuthenticationTypesByProvider(provider);
		// A null list from the lookup counts as an unsupported pair. Returning here means
		// requiredKeys is only asked about a supported pair.
		if (authentication == null || supported == null || !supported.contains(authentication)) {
			error(response, "Authentication " + authentication + " is not supported by provider " + provider);
			return response;
		}
		// Every missing or blank setting adds its own message, so all of them are reported
		// together.
		for (PropertyKey key : requiredKeys(provider, authentication)) {
			SecretManagerProperty property = secretManager.getPropertyByKey(key);
			if (property == null || UnicodeBlanks.isBlank(property.getValue())) {
				error(response, "Setting " + key + " of the secret manager must be set");
			}
		}
		return response;
	}

	/**
	 * Returns a new list on each call. A provider with no case here gets an empty list, so only
	 * its name, provider and authentication are checked.
	 */
	private static List<PropertyKey> requiredKeys(Provider provider, AuthenticationType authentication) {
		List<PropertyKey> keys = new ArrayList<>();
		switch (provider) {
		case AZURE:
			keys.add(PropertyKey.VAULT_URL);
			if (authentication == AuthenticationType.CLIENT_SECRET) {
				keys.add(PropertyKey.TENANT_ID);
				keys.add(PropertyKey.CLIENT_ID);
				keys.add(PropertyKey.CLIENT_SECRET);
			}
			break;
		case AWS:
			keys.add(PropertyKey.REGION);
			if (authentication == AuthenticationType.ACCESS_KEY) {
				keys.add(PropertyKey.ACCESS_KEY_ID);
				keys.add(PropertyKey.SECRET_ACCESS_KEY);
			}
			break;
		default:
			break;
		}
		return keys;
	}

	private static void error(Response<?> response, String text) {
		response.addMessage(Message.createTextMsg(Response.MessageType.error, text));
	}
}
