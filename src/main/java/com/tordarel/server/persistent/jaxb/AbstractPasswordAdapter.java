package com.tordarel.server.persistent.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter for passwords whose entity holds them in a protected form (e.g. a hash). The
 * protected form is written to XML as it is, marked as encrypted; a plain password found in
 * imported XML is turned into the protected form by {@link #encryptPassword(String)}.
 */
public abstract class AbstractPasswordAdapter extends XmlAdapter<Password, Password> {

	/**
	 * Turns a plain password into its protected form.
	 */
	protected abstract String encryptPassword(String password) throws Exception;

	@Override
	public Password unmarshal(Password xml) throws Exception {
		// An absent element, or one without a password, is returned as it came, and nothing is
		// encrypted.
		if (xml == null || xml.getPassword() == null) {
			return xml;
		}
		// A value already in protected form is not encrypted a second time.
		if (xml.isEncrypted()) {
			return new Password(xml.getPassword(), true);
		}
		return new Password(encryptPassword(xml.getPassword()), true);
	}

	@Override
	public Password marshal(Password value) throws Exception {
		// Returning null means no password element is written.
		if (value == null || value.getPassword() == null) {
			return null;
		}
		return new Password(value.getPassword(), true);
	}
}
