package com.tordarel.server.security;

import com.tordarel.secure.config.SecureEncryptor;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.SecureParamPasswd;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Encrypts and decrypts secure values (secure job parameters, passwords of listeners and
 * tasks) with the master password, bean "secureParamEncryptor". Encrypted values carry the
 * prefix "enc#" followed by Base64 of: length of the encoded cipher parameters (2 bytes), the
 * parameters (salt, iterations, IV), the cipher text. The cipher is a password based one chosen by
 * security.job_parameters.encryptor.algorithm (default PBEWithHmacSHA256AndAES_128) and, if
 * given, the JCE provider class security.job_parameters.encryptor.providerClassName.
 * <p>
 * The master password is kept in the system database (record "master" of secure_param_passwd),
 * itself encrypted with the configuration encryptor, so all cluster nodes share it.
 */
public class SecureParamEncryptorManager {

	/**
	 * Changing the algorithm or provider leaves earlier values unreadable, because decrypt parses
	 * the stored parameters and builds the key with the settings current at that moment.
	 */
	public static final String ALGORITHM_PROPERTY = "security.job_parameters.encryptor.algorithm";
	public static final String PROVIDER_PROPERTY = "security.job_parameters.encryptor.providerClassName";
	public static final String DEFAULT_ALGORITHM = "PBEWithHmacSHA256AndAES_128";
	public static final String ENCRYPTED_PREFIX = "enc#";
	public static final String MASTER_PASSWORD_ID = "master";

	private static final int SALT_LENGTH = 8;
	private static final int ITERATIONS = 1000;
	private static final String TEST_TEXT = "secure parameter test";

	private final SecureRandom random = new SecureRandom();

	private PersistenceService persistenceService;
	private String algorithm = DEFAULT_ALGORITHM;
	private Provider provider;

	/**
	 * Checks that the secure parameter encryptor of the configuration can be created.
	 *
	 * @throws CloverServerException when the algorithm or the provider is not available
	 */
	public static void checkIfConfigurationIsValid(Map<String, String> properties) {
		String algorithm = algorithmOf(properties);
		// Both the key factory and the cipher are created, so a missing algorithm is reported at
		// configuration time rather than at the first encryption.
		try {
			Provider provider = createProvider(properties.get(PROVIDER_PROPERTY));
			if (provider == null) {
				SecretKeyFactory.getInstance(algorithm);
				Cipher.getInstance(algorithm);
			} else {
				SecretKeyFactory.getInstance(algorithm, provider);
				Cipher.getInstance(algorithm, provider);
			}
		} catch (GeneralSecurityException e) {
			throw new CloverServerException("Invalid secure parameters configuration (" + ALGORITHM_PROPERTY + "="
					+ algorithm + "): " + e.getMessage(), e);
		}
	}

	private static String algorithmOf(Map<String, String> properties) {
		String algorithm = properties.get(ALGORITHM_PROPERTY);
		// A blank or missing value falls back to the default algorithm. Surrounding blanks are
		// dropped.
		return UnicodeBlanks.isBlank(algorithm) ? DEFAULT_ALGORITHM : algorithm.trim();
	}

	/**
	 * A blank class name means the platform's default providers are used.
	 */
	private static Provider createProvider(String className) throws GeneralSecurityException {
		if (UnicodeBlanks.isBlank(className)) {
			return null;
		}
		try {
			// The class needs a no-argument constructor it can call. A class that is not a
			// Provider fails with ClassCastException, which is reported the same way as a missing
			// class.
			return (Provider) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new GeneralSecurityException("Cannot create security provider " + className, e);
		}
	}

	/**
	 * Takes the encryptor settings from the server configuration.
	 */
	public void setConfigurationProperties(Map<String, String> properties) {
		// The check runs before any field is assigned, so an invalid configuration leaves the
		// previous algorithm and provider in place.
		checkIfConfigurationIsValid(properties);
		this.algorithm = algorithmOf(properties);
		try {
			this.provider = createProvider(properties.get(PROVIDER_PROPERTY));
		} catch (GeneralSecurityException e) {
			throw new CloverServerException(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- master password

	/** @return bean true when a master password is set */
	public Response<Boolean> isMasterPasswordSet() {
		Response<Boolean> response = new Response<>();
		response.setBean(loadMasterPassword() != null);
		return response;
	}

	/**
	 * Sets the master password. Values encrypted with a previous master password can no longer be
	 * decrypted.
	 */
	public void setMasterPassword(String masterPassword) {
		// Rejects an empty password, so an empty password can never be stored as the master.
		if (masterPassword == null || masterPassword.isEmpty()) {
			throw new CloverServerException("The master password must not be empty");
		}
		String stored;
		try {
			stored = new SecureEncryptor(null, null).encrypt(masterPassword);
		} catch (GeneralSecurityException e) {
			throw new CloverServerException("Cannot store the master password: " + e.getMessage(), e);
		}
		// There is only one master record. It is created the first time and updated after that.
		SecureParamPasswd passwd = persistenceService.findSecureParamPasswdById(MASTER_PASSWORD_ID);
		if (passwd == null) {
			passwd = new SecureParamPasswd();
			passwd.setPasswdId(MASTER_PASSWORD_ID);
			passwd.setPasswd(stored);
			persistenceService.createSecureParamPasswd(passwd);
		} else {
			passwd.setPasswd(stored);
			persistenceService.updateSecureParamPasswd(passwd);
		}
	}

	/** Removes the master password. */
	public void clearMasterPassword() {
		SecureParamPasswd passwd = persistenceService.findSecureParamPasswdById(MASTER_PASSWORD_ID);
		if (passwd != null) {
			persistenceService.deleteSecureParamPasswd(passwd);
		}
	}

	/**
	 * Returns null when no master password record or value exists. A stored value that cannot be
	 * decrypted is an error, not "not set".
	 */
	private char[] loadMasterPassword() {
		SecureParamPasswd passwd = persistenceService.findSecureParamPasswdById(MASTER_PASSWORD_ID);
		if (passwd == null || passwd.getPasswd() == null) {
			return null;
		}
		try {
			return new SecureEncryptor(null, null).decrypt(passwd.getPasswd()).toCharArray();
		} catch (GeneralSecurityException e) {
			throw new CloverServerException("The stored master password cannot be read: " + e.getMessage(), e);
		}
	}

	private char[] requireMasterPassword() {
		char[] password = loadMasterPassword();
		if (password == null) {
			throw new CloverServerException("Master password is not set; secure values cannot be encrypted or decrypted");
		}
		return password;
	}

	// ---------------------------------------------------------------- encryption

	/**
	 * @return the value encrypted with the master password, with the "enc#" prefix
	 * @throws CloverServerException when no master password is set or encryption fails
	 */
	public String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] salt = new byte[SALT_LENGTH];
			random.nextBytes(salt);
			Cipher cipher = cipher();
			// The salt is fresh for each call, and the cipher draws any IV from the same
			// generator, so encrypting one text twice gives two different values. The master
			// password is read from the database on every call, so a change made on another node
			// applies at the next call.
			cipher.init(Cipher.ENCRYPT_MODE, key(requireMasterPassword()), new PBEParameterSpec(salt, ITERATIONS), random);
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] params = cipher.getParameters().getEncoded();
			// Layout: 2 bytes of parameter length, then the parameters, then the cipher text. For
			// example, 50 bytes of parameters and 32 of cipher text give 84 bytes, which is 112
			// Base64 characters after "enc#".
			ByteBuffer out = ByteBuffer.allocate(2 + params.length + encrypted.length);
			// The length is written as a short and read back unsigned, so parameters may be up to
			// 65535 bytes.
			out.putShort((short) params.length).put(params).put(encrypted);
			return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(out.array());
		} catch (GeneralSecurityException | java.io.IOException e) {
			throw new CloverServerException("Encryption of a secure value failed: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the plain text of an encrypted value (with or without the "enc#" prefix)
	 * @throws CloverServerException when no master password is set or the value cannot be decrypted
	 */
	public String decrypt(String encryptedText) {
		if (encryptedText == null) {
			return null;
		}
		// Values without the prefix are accepted too, and the rest is read the same way.
		String text = encryptedText.startsWith(ENCRYPTED_PREFIX) ? encryptedText.substring(ENCRYPTED_PREFIX.length()) : encryptedText;
		try {
			// Base64 decoding rejects surrounding whitespace, so the text is trimmed first.
			ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(text.trim()));
			// The & 0xFFFF mask reads the two bytes as unsigned. A length beyond the data ends in
			// a buffer underflow, which is caught below.
			int paramsLength = in.getShort() & 0xFFFF;
			byte[] params = new byte[paramsLength];
			in.get(params);
			byte[] encrypted = new byte[in.remaining()];
			in.get(encrypted);
			AlgorithmParameters parameters = provider == null ? AlgorithmParameters.getInstance(algorithm)
					: AlgorithmParameters.getInstance(algorithm, provider);
			parameters.init(params);
			Cipher cipher = cipher();
			cipher.init(Cipher.DECRYPT_MODE, key(requireMasterPassword()), parameters);
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | java.io.IOException | RuntimeException e) {
			// This passes on "master password is not set" unchanged, instead of rewording it as a
			// decryption failure.
			if (e instanceof CloverServerException) {
				throw (CloverServerException) e;
			}
			throw new CloverServerException("Decryption of a secure value failed (wrong master password?): " + e.getMessage(), e);
		}
	}

	/** @return true for a value in the encrypted form */
	public boolean isEncrypted(String text) {
		return SecureParametersUtils.isEncryptedText(text);
	}

	/**
	 * Tries an encryption round trip with the master password.
	 *
	 * @return bean true when secure values work; false with a message saying why not
	 */
	public Response<Boolean> isSecureParamFunctionalityAvailable() {
		Response<Boolean> response = new Response<>();
		try {
			if (loadMasterPassword() == null) {
				// A missing password is a warning. Errors from the round trip are reported as
				// errors, below.
				response.setBean(Boolean.FALSE);
				response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Master password for secure parameters is not set"));
			} else {
				// An encrypt-then-decrypt round trip, so a master password that is set but cannot
				// be used also reports false.
				response.setBean(TEST_TEXT.equals(decrypt(encrypt(TEST_TEXT))));
			}
		} catch (CloverServerException e) {
			response.setBean(Boolean.FALSE);
			response.addMessage(Message.createTextMsg(Response.MessageType.error, e.getMessage(), e));
		}
		return response;
	}

	private Cipher cipher() throws GeneralSecurityException {
		return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
	}

	private SecretKey key(char[] password) throws GeneralSecurityException {
		SecretKeyFactory factory = provider == null ? SecretKeyFactory.getInstance(algorithm) : SecretKeyFactory.getInstance(algorithm, provider);
		return factory.generateSecret(new PBEKeySpec(password));
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
}
