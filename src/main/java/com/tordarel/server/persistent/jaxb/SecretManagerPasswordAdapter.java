package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.persistent.SecretManagerProperty;
import com.tordarel.server.security.SecureParamEncryptorManager;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter for the properties of a secret manager: values of properties that are not plain
 * text (credentials) are written to XML encrypted by the server's secure parameter encryptor and
 * decrypted on import. The entity is not changed; a copy is marshalled.
 */
public class SecretManagerPasswordAdapter extends XmlAdapter<SecretManagerProperty, SecretManagerProperty> {

	private final SecureParamEncryptorManager encryptor;

	/**
	 * Without an encryptor only plain-text properties and properties without a value can be
	 * handled.
	 */
	public SecretManagerPasswordAdapter() {
		this(null);
	}

	public SecretManagerPasswordAdapter(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}

	@Override
	public SecretManagerProperty unmarshal(SecretManagerProperty xml) throws Exception {
		// Plain-text properties and null values are passed through unchanged.
		if (xml == null || xml.isPlainText() || xml.getValue() == null) {
			return xml;
		}
		if (encryptor == null) {
			// The import fails rather than keeping the cipher text as the property value.
			throw new IllegalStateException("No encryptor is configured, secret manager property " + xml.getKeyName() + " cannot be decrypted");
		}
		// The object read from the XML is changed in place. The entity is not involved here.
		xml.setValue(encryptor.decrypt(xml.getValue()));
		return xml;
	}

	@Override
	public SecretManagerProperty marshal(SecretManagerProperty property) throws Exception {
		if (property == null || property.isPlainText() || property.getValue() == null) {
			return property;
		}
		if (encryptor == null) {
			throw new IllegalStateException("No encryptor is configured, secret manager property " + property.getKeyName() + " cannot be encrypted");
		}
		// The cipher text goes into a copy, so the property held by the server keeps its plain
		// value.
		SecretManagerProperty copy = property.createCopy();
		copy.setValue(encryptor.encrypt(property.getValue()));
		return copy;
	}
}
