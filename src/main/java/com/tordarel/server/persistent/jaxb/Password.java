package com.tordarel.server.persistent.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Holder of a password in the exported server configuration XML. The element text is the password;
 * the attribute "encrypted" tells whether the text is the protected form (hash or cipher text
 * written by the server) or a plain password (typed in by hand), which is protected on import.
 */
@XmlType(name = "password", namespace = "http://tordarel.com/server/data")
@XmlAccessorType(XmlAccessType.NONE)
public class Password implements Serializable {

	private static final long serialVersionUID = 1L;

	private String password;

	// bound by the field: JAXB would take isEncrypted() or getEncrypted() as the getter by method order
	@XmlAttribute(name = "encrypted")
	private Boolean encrypted;

	public Password() {
	}

	/**
	 * The flag is boxed here, so a password built by the server always carries the encrypted
	 * attribute.
	 */
	public Password(String password, boolean encrypted) {
		this.password = password;
		this.encrypted = encrypted;
	}

	@XmlValue
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Null when the attribute is absent from the XML. Use isEncrypted() for a yes or no answer.
	 */
	public Boolean getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return true when the text is the protected form of the password
	 */
	public boolean isEncrypted() {
		// A missing attribute counts as false, so hand-written XML without it is read as a plain
		// password.
		return Boolean.TRUE.equals(encrypted);
	}

	@Override
	public String toString() {
		// never show the password itself
		return "Password[" + (password == null ? "none" : (isEncrypted() ? "encrypted" : "plain")) + "]";
	}
}
