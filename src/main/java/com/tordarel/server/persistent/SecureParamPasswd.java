/*
 * Persists one password value per unique passwdId. Equals and hashCode follow the generated id,
 * isIdentic compares only the two stored strings, and toString shows nothing but the id.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The master password of secure job parameters, stored encrypted under its id.
 */
@Entity
@Table(name = "secure_param_passwd")
public class SecureParamPasswd implements CopySupport<SecureParamPasswd>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Unique and required, so a lookup by this id finds at most one row.
	 */
	@Column(name = "passwd_id", length = 255, nullable = false, unique = true)
	private String passwdId;

	/**
	 * Up to 1024 characters; nothing here truncates a longer value.
	 */
	@Column(name = "passwd", length = 1024)
	private String passwd;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPasswdId() {
		return passwdId;
	}

	public void setPasswdId(String passwdId) {
		this.passwdId = passwdId;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	@Override
	public SecureParamPasswd createCopy() {
		try {
			// A shallow clone is enough: every field is a primitive or an immutable String.
			return (SecureParamPasswd) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SecureParamPasswd)) {
			return false;
		}
		SecureParamPasswd other = (SecureParamPasswd) obj;
		// Ignores the id, so a stored row and an unsaved one with the same passwdId and value
		// count as identical.
		return IdentitySupport.areIdentic(passwdId, other.passwdId)
				&& IdentitySupport.areIdentic(passwd, other.passwd);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((SecureParamPasswd) obj).id;
	}

	@Override
	public String toString() {
		// Only the id, so the password value stays out of this text.
		return "SecureParamPasswd#" + id;
	}
}
