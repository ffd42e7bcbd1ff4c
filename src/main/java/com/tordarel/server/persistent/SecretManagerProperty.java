/*
 * Holds one key/value setting of a secret manager as a JPA row, with the key stored as its enum
 * name and a back-reference to the owning manager. In XML the key travels as a name string, and
 * plainText says whether the value appears as is; when plainText was never set, it comes from the
 * key's encrypted flag. Equality covers id, key, value and manager, while isIdentic compares only
 * key and value.
 */
package com.tordarel.server.persistent;

import com.google.common.base.Objects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.jetel.graph.runtime.secrets.SecretManagerUtils;

@Entity
@Table(name = "secret_manager_property")
@XmlRootElement(name = "secretManagerProperty")
@XmlType(name = "secretManagerProperty", propOrder = {
		"keyName",
		"value",
		"plainText"})
@XmlAccessorType(XmlAccessType.NONE)
public final class SecretManagerProperty implements CopySupport<SecretManagerProperty>, IdentitySupport.IdentityTestSupport, Serializable {
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "property_key", length = 256, nullable = false)
	@Enumerated(EnumType.STRING)
	private SecretManagerUtils.PropertyKey key;
	
	@Column(name = "property_value", length = 1024, nullable = false)
	private String value;
	
	@ManyToOne(optional=false)
	@JoinColumn(name = "secret_manager_id", nullable=false, updatable=false)
	private SecretManager secretManager;
	
	// A Java transient field, so JPA does not map it and deserialization does not restore it. A
	// loaded property therefore falls back to the default derived from its key.
	@SuppressFBWarnings(
			value = "SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient Boolean plainText;

	/* Constructors */

	public SecretManagerProperty() {
	}
	
	// Goes through the setters and always stores the given flag, so a property built this way
	// reports that flag instead of the key default.
	public SecretManagerProperty(SecretManagerUtils.PropertyKey key, String value, SecretManager secretManager, boolean plainText) {
		this.setKey(key);
		this.setValue(value);
		this.setSecretManager(secretManager);
		this.setPlainText(plainText);
	}

	/* Getters / Setters */
	
	@XmlTransient
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlTransient
	public SecretManagerUtils.PropertyKey getKey() {
		return key;
	}

	public void setKey(SecretManagerUtils.PropertyKey key) {
		this.key = key;
	}

	@XmlElement(name = "key")
	public String getKeyName() {
		// Throws NullPointerException when no key is set.
		return key.name();
	}

	public void setKeyName(String keyName) {
		// valueOf needs the exact constant name; it throws IllegalArgumentException for an unknown
		// name and NullPointerException for null.
		this.key = SecretManagerUtils.PropertyKey.valueOf(keyName);
	}

	@XmlElement
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlTransient
	public SecretManager getSecretManager() {
		return secretManager;
	}

	public void setSecretManager(SecretManager secretManager) {
		this.secretManager = secretManager;
	}

	@XmlAttribute
	public boolean isPlainText() {
		// Example: an explicit false gives false. With no flag, a key whose isEncrypted() is true
		// gives false, and a key that is not encrypted gives true.
		return plainText != null ? 
				plainText.booleanValue() :
				!getKey().isEncrypted();
	}
	
	public void setPlainText(boolean plainText) {
		this.plainText = plainText;
	}

	@Override
	public int hashCode() {
		// Changing the key or value while the property sits in the manager's HashSet changes its
		// hash, so remove it before the change and add it back afterwards.
		return Objects.hashCode(id, key, value, secretManager);
	}

	// Equality uses the same fields as hashCode.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SecretManagerProperty other = (SecretManagerProperty) obj;
		return id == other.id && key == other.key && Objects.equal(value, other.value) && Objects.equal(secretManager, other.secretManager);
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SecretManagerProperty)) {
			return false;
		}
		SecretManagerProperty that = (SecretManagerProperty) obj;
		// Compares the key by identity and the value only; id and manager are ignored, so the same
		// setting on two managers counts as identic.
		if (this.getKey() != that.getKey()) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.getValue(), that.getValue())) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return "SecretManagerProperty#" + this.id + "|" + "key: " + key + ", value: " + value;
	}
	
	/* Override CopySupport methods. */
	
	@Override
	public SecretManagerProperty createCopy() {
		try {
			// A shallow clone: key, value, the plainText flag and the manager reference are shared
			// with the original.
			return (SecretManagerProperty)super.clone();
		} catch(CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
