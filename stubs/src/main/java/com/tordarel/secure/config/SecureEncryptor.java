/*
 * Stand-in for the maker's secure configuration library: SecureEncryptor, password-based
 * encryption (a JCE "PBE..." cipher) of configuration values. The algorithm and optionally the
 * JCE provider come from the arguments or from the properties
 * security.config_properties.encryptor.algorithm / .providerClassName. The pass phrase is the
 * library's own. The cipher text is Base64 of: length of the encoded cipher parameters (2 bytes),
 * the parameters (salt, iteration count, IV), the encrypted UTF-8 bytes.
 */
package com.tordarel.secure.config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SecureEncryptor {

	public static final String ALGORITHM_PROPERTY = "security.config_properties.encryptor.algorithm";
	public static final String PROVIDER_PROPERTY = "security.config_properties.encryptor.providerClassName";
	public static final String DEFAULT_ALGORITHM = "PBEWithHmacSHA256AndAES_128";

	private static final char[] PASS_PHRASE = "server-configuration-values".toCharArray();
	private static final int ITERATIONS = 1000;
	private static final int SALT_LENGTH = 8; // the PBES1 ciphers (PBEWithMD5AndDES ...) take exactly 8
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String algorithm;
	private final Provider provider;
	private final SecretKey key;

	/**
	 * @param provider JCE provider, null for the default ones
	 */
	public SecureEncryptor(String algorithm, Provider provider) throws GeneralSecurityException {
		this.algorithm = algorithm == null || algorithm.trim().isEmpty() ? DEFAULT_ALGORITHM : algorithm.trim();
		this.provider = provider;
		SecretKeyFactory factory = provider == null ? SecretKeyFactory.getInstance(this.algorithm)
				: SecretKeyFactory.getInstance(this.algorithm, provider);
		this.key = factory.generateSecret(new PBEKeySpec(PASS_PHRASE));
		cipher(); // fail early when there is no cipher of the algorithm
	}

	public SecureEncryptor(Properties properties) throws GeneralSecurityException {
		this(properties.getProperty(ALGORITHM_PROPERTY), createProvider(properties.getProperty(PROVIDER_PROPERTY)));
	}

	/**
	 * @param providerClassName class name of a JCE provider, blank for none
	 */
	static Provider createProvider(String providerClassName) throws GeneralSecurityException {
		if (providerClassName == null || providerClassName.trim().isEmpty()) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(providerClassName.trim(), true, Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader() : SecureEncryptor.class.getClassLoader());
			return (Provider) cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new GeneralSecurityException("Cannot create security provider " + providerClassName, e);
		}
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String encrypt(String plainText) throws GeneralSecurityException {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		Cipher cipher = cipher();
		cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, ITERATIONS), RANDOM);
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] params;
		try {
			params = cipher.getParameters().getEncoded();
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException("Cannot encode cipher parameters", e);
		}
		ByteBuffer out = ByteBuffer.allocate(2 + params.length + encrypted.length);
		out.putShort((short) params.length).put(params).put(encrypted);
		return Base64.getEncoder().encodeToString(out.array());
	}

	public String decrypt(String cipherText) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(cipherText.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Encrypted value is not Base64", e);
		}
		if (data.length < 2) {
			throw new GeneralSecurityException("Encrypted value is too short");
		}
		ByteBuffer in = ByteBuffer.wrap(data);
		int paramsLength = in.getShort() & 0xFFFF;
		if (paramsLength > in.remaining()) {
			throw new GeneralSecurityException("Encrypted value is damaged");
		}
		byte[] params = new byte[paramsLength];
		in.get(params);
		byte[] encrypted = new byte[in.remaining()];
		in.get(encrypted);
		AlgorithmParameters parameters = provider == null ? AlgorithmParameters.getInstance(algorithm)
				: AlgorithmParameters.getInstance(algorithm, provider);
		try {
			parameters.init(params);
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException("Encrypted value has damaged cipher parameters", e);
		}
		Cipher cipher = cipher();
		cipher.init(Cipher.DECRYPT_MODE, key, parameters);
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private Cipher cipher() throws GeneralSecurityException {
		return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
	}
}
