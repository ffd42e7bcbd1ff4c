/*
 * Persists one key/value setting tied to a user id. The generated primitive id decides equals and
 * hashCode, and isIdentic compares user, key and value.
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
 * A setting of a user (key and value), e.g. a GUI preference.
 */
@Entity
@Table(name = "settings_user")
public class SettingsUser implements CopySupport<SettingsUser>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Declared NOT NULL in the mapping; the wrapper field itself still accepts null.
	 */
	@Column(name = "user_id", nullable = false)
	private Long userId;

	@Column(name = "settings_key", length = 255, nullable = false)
	private String key;

	/**
	 * Up to 4000 characters; no length check here.
	 */
	@Column(name = "settings_value", length = 4000)
	private String value;

	public SettingsUser() {
	}

	/**
	 * Leaves the id at 0 until the entity is stored.
	 */
	public SettingsUser(Long userId, String key, String value) {
		this.userId = userId;
		this.key = key;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public SettingsUser createCopy() {
		try {
			// A shallow clone suffices: all fields are immutable values.
			return (SettingsUser) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SettingsUser)) {
			return false;
		}
		SettingsUser other = (SettingsUser) obj;
		// Ignores the id, so an unsaved setting with the same user, key and value matches a stored
		// one.
		return IdentitySupport.areIdentic(userId, other.userId)
				&& IdentitySupport.areIdentic(key, other.key)
				&& IdentitySupport.areIdentic(value, other.value);
	}

	@Override
	public int hashCode() {
		// Only the id counts; unsaved settings all share id 0.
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
		// Two unsaved settings both have id 0 and compare equal.
		return id == ((SettingsUser) obj).id;
	}

	@Override
	public String toString() {
		return "SettingsUser#" + id;
	}
}
