package com.tordarel.server.authority;

import com.tordarel.commons.secret.SecretKey;
import com.tordarel.commons.secret.SecretUtils;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.persistent.SecretManagerProperty;
import com.tordarel.server.security.SecureParamEncryptorManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.runtime.secrets.Secret;
import org.jetel.graph.runtime.secrets.SecretManager;
import org.jetel.graph.runtime.secrets.SecretManagerFactory;
import org.jetel.graph.runtime.secrets.SecretManagerUtils;

/**
 * Provides secrets resolved by secret managers.
 * The secret managers and the loaded secrets are cached.
 */
public class SecretRegistry {

	private static final Logger log = LogManager.getLogger(SecretRegistry.class);

	private Cache cache;
	private SecureParamEncryptorManager encryptor;

	private final Map<String, SecretKey> keysByName = new HashMap<>();
	private final Map<SecretKey, Secret> secretsByKey = new ConcurrentHashMap<>();
	private final Map<String, SecretManager> managersByName = new ConcurrentHashMap<>();

    private SecretManager getOrCreateSecretManager(String managerName) {
        // Returns null, and stores nothing, when no definition with that name exists, because
        // computeIfAbsent does not store null results.
        return managersByName.computeIfAbsent(managerName, this::createManagerByName);
    }

    public List<Secret> listSecrets(String secretManagerName) {
	    // Reads the concurrent map without a lock, so it can run concurrently with getSecret
	    // writes.
	    return secretsByKey.entrySet().stream()
               .filter(entry -> Objects.equals(entry.getKey().getSecretManager(), secretManagerName))
               .map(Map.Entry::getValue)
               .sorted(Comparator.comparing(Secret::getName, StringUtils.DEFAULT_COMPARATOR))
               .collect(Collectors.toUnmodifiableList());
    }

	/**
	 * Gets secret or {@code null} if no such secret exists.
	 *
	 * @param secretManagerName  Name of secret manager resolving the secret.
	 * @param secretName  Name of the secret.
	 */
    public Secret getSecret(String secretManagerName, String secretName) {
		String keyString = SecretUtils.createSecretKey(secretManagerName, secretName);

		SecretKey secretKey = null;
		Secret secret = null;

		// creates a secret key and stores it under a string key,
		// instance of the key is shared between the threads
		synchronized (keysByName) {
			// One key instance per manager and secret name, so all threads lock the same monitor
			// for the same secret.
			secretKey = keysByName.get(keyString);
			if (secretKey == null) {
				secretKey = new SecretKey(secretManagerName, secretName);
				keysByName.put(keyString, secretKey);
			}
		}

		// locks key's monitor to secure exclusivity
		// when the key exists and the thread accesses the secret or
		// when the key is being created and the thread has to wait
		// (so for the first creation, the lock is held during the secret loading)
		synchronized (secretKey) {
			secret = secretsByKey.get(secretKey);

			// if null, the secret was not loaded yet or the secret is invalid
			if (secret == null || ! secret.isValid()) {
				secret = loadSecret(secretManagerName, secretName);
				if (secret == null) {
					// no such secret
					return null;
				}
				// The shared map is concurrent, so writes under different per-key monitors are safe.
				secretsByKey.put(secretKey, secret);
			}

			return secret;
		}
	}

    /**
     * Builds the specified secret manager and validates it.
     */
    public void validateSecretManager(final com.tordarel.server.persistent.SecretManager secretManager) throws Exception {
        buildSecretManager(secretManager).validate();
    }

    /**
	 * Invalidates all cached secret managers and secrets.
	 */
	public void clearCache() {
		// All three caches are cleared under the keys lock, but getSecret threads already holding
		// a key can still write to secretsByKey afterwards.
		synchronized (keysByName) {
			keysByName.clear();
			secretsByKey.clear();
			managersByName.clear();
		}
	}

	private Secret loadSecret(String secretManagerName, String secretName) {
		SecretManager secretManager = getOrCreateSecretManager(secretManagerName);
		if (secretManager == null) {
			// no such secret manager
			return null;
		}

		Secret secret = null;
		try {
			// Manager errors are logged and treated as a missing secret.
			secret = secretManager.getSecret(secretName);
		} catch (Exception e) {
			log.error("Can not get secret", e);
		}

		if (secret != null && secret.isValid()) {
			return secret;
		} else {
			// no such secret
			log.error("No such secret '{}' from secret manager '{}'", secretName, secretManagerName);
			return null;
		}
	}

	private SecretManager createManagerByName(String secretManagerName) {
		// find a secret manager definition
		com.tordarel.server.persistent.SecretManager secretManager = cache.getSecretManager(secretManagerName);
		if (secretManager == null) {
			return null;
		}

		return buildSecretManager(secretManager);
	}

	private SecretManager buildSecretManager(com.tordarel.server.persistent.SecretManager secretManager) {
		// building properties from persistent elements
		Map<SecretManagerUtils.PropertyKey, String> properties = new HashMap<>();
		// map property key and decrypted property value
		for (SecretManagerProperty property : secretManager.getProperties()) {
			SecretManagerUtils.PropertyKey key = property.getKey();
			String value = property.getValue();
			// Only properties flagged as encrypted are decrypted before they reach the factory.
			if (key.isEncrypted()) {
				value = encryptor.decrypt(value);
			}
			properties.put(key, value);
		}

		SecretManagerFactory factory = SecretManagerFactory.getInstance();
		return factory.createSecretManager(providerKey(secretManager), properties);
	}

	private String providerKey(com.tordarel.server.persistent.SecretManager secretManager) {
		// The factory key joins provider and authentication type with an underscore.
		return String.join("_", secretManager.getProvider().toString(), secretManager.getAuthenticationType().toString());
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}

}
