// Stand-in for the ETL engine's factory of secret managers by provider and authentication ("AZURE_CLIENT_SECRET",
// "AWS_ACCESS_KEY", "AZURE_IMPLICIT", ...). The managers check their settings; the cloud clients
// that fetch the secrets are not part of the stand-in, so asking one for a secret fails with a
// message naming the manager.
package org.jetel.graph.runtime.secrets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.runtime.secrets.SecretManagerUtils.PropertyKey;

public final class SecretManagerFactory {

	private static final SecretManagerFactory INSTANCE = new SecretManagerFactory();

	private static final Map<String, List<PropertyKey>> REQUIRED = new HashMap<>();

	static {
		REQUIRED.put("AZURE_IMPLICIT", Arrays.asList(PropertyKey.VAULT_URL));
		REQUIRED.put("AZURE_CLIENT_SECRET", Arrays.asList(PropertyKey.VAULT_URL, PropertyKey.TENANT_ID, PropertyKey.CLIENT_ID, PropertyKey.CLIENT_SECRET));
		REQUIRED.put("AWS_IMPLICIT", Arrays.asList(PropertyKey.REGION));
		REQUIRED.put("AWS_ACCESS_KEY", Arrays.asList(PropertyKey.REGION, PropertyKey.ACCESS_KEY_ID, PropertyKey.SECRET_ACCESS_KEY));
	}

	private SecretManagerFactory() {
	}

	public static SecretManagerFactory getInstance() {
		return INSTANCE;
	}

	public SecretManager createSecretManager(String providerKey, Map<PropertyKey, String> properties) {
		List<PropertyKey> required = REQUIRED.get(providerKey);
		if (required == null) {
			throw new IllegalArgumentException("Unknown secret manager provider: " + providerKey);
		}
		Map<PropertyKey, String> settings = properties == null || properties.isEmpty() ? new EnumMap<>(PropertyKey.class)
				: new EnumMap<>(properties);
		return new ConfiguredSecretManager(providerKey, required, Collections.unmodifiableMap(settings));
	}

	private static final class ConfiguredSecretManager implements SecretManager {
		private final String providerKey;
		private final List<PropertyKey> required;
		private final Map<PropertyKey, String> settings;

		ConfiguredSecretManager(String providerKey, List<PropertyKey> required, Map<PropertyKey, String> settings) {
			this.providerKey = providerKey;
			this.required = required;
			this.settings = settings;
		}

		@Override
		public void validate() {
			for (PropertyKey key : required) {
				String value = settings.get(key);
				if (value == null || value.trim().isEmpty()) {
					throw new IllegalArgumentException("Secret manager " + providerKey + " needs " + key);
				}
			}
			String url = settings.get(PropertyKey.VAULT_URL);
			if (url != null && !url.trim().toLowerCase().startsWith("https://")) {
				throw new IllegalArgumentException("Secret manager " + providerKey + ": " + PropertyKey.VAULT_URL + " must be an https URL");
			}
		}

		/**
		 * In this stub it always fails after validate(); the engine's managers read the secret
		 * from the provider's vault instead.
		 */
		@Override
		public Secret getSecret(String name) {
			validate();
			throw new JetelRuntimeException("Secret '" + name + "' cannot be read: no client for secret manager " + providerKey
					+ " is available in this engine");
		}
	}
}
