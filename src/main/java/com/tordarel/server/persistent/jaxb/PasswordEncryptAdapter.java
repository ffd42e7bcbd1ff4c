package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.security.SecureParamEncryptorManager;

/**
 * JAXB adapter for passwords the entity holds in plain form: they are written to XML encrypted by
 * the server's secure parameter encryptor and decrypted again on import. A password written in
 * plain text into imported XML is taken as it is.
 */
public class PasswordEncryptAdapter extends AbstractPasswordAdapter {

	private final SecureParamEncryptorManager encryptor;

	/**
	 * Used by JAXB when no configured instance is set on the (un)marshaller; it can only pass plain
	 * passwords through.
	 */
	public PasswordEncryptAdapter() {
		// With no encryptor, marshalling any password throws. Unmarshalling throws only for text
		// marked encrypted, so plain passwords still pass.
		this(null);
	}

	public PasswordEncryptAdapter(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}

	@Override
	protected String encryptPassword(String password) throws Exception {
		if (encryptor == null) {
			throw new IllegalStateException("No encryptor is configured, the password cannot be encrypted");
		}
		return encryptor.encrypt(password);
	}

	protected String decryptPassword(String password) throws Exception {
		if (encryptor == null) {
			throw new IllegalStateException("No encryptor is configured, the password cannot be decrypted");
		}
		return encryptor.decrypt(password);
	}

	@Override
	public Password unmarshal(Password xml) throws Exception {
		if (xml == null || xml.getPassword() == null) {
			// A holder without text is passed through as is.
			return xml;
		}
		if (xml.isEncrypted()) {
			// The result is always marked plain, because the entity holds the password in plain
			// form.
			return new Password(decryptPassword(xml.getPassword()), false);
		}
		return new Password(xml.getPassword(), false);
	}

	@Override
	public Password marshal(Password value) throws Exception {
		if (value == null || value.getPassword() == null) {
			// A missing password marshals to null rather than to an element marked encrypted.
			return null;
		}
		// Every written password is encrypted. Without an encryptor the export fails rather than
		// writing the plain text.
		return new Password(encryptPassword(value.getPassword()), true);
	}
}
