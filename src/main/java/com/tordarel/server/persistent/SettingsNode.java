/*
 * Persists one key/value setting tied to a node id. The generated primitive id decides equals and
 * hashCode, and isIdentic compares node, key and value.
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
 * A setting of a cluster node (key and value).
 */
@Entity
@Table(name = "settings_node")
public class SettingsNode implements CopySupport<SettingsNode>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Nullable; this class puts no rule on a null node id.
	 */
	@Column(name = "node_id", length = 64)
	private String nodeId;

	/**
	 * Required, stored in the settings_key column, up to 255 characters.
	 */
	@Column(name = "settings_key", length = 255, nullable = false)
	private String key;

	/**
	 * Up to 4000 characters; no length check here.
	 */
	@Column(name = "settings_value", length = 4000)
	private String value;

	public SettingsNode() {
	}

	/**
	 * Leaves the id at 0 until the entity is stored.
	 */
	public SettingsNode(String nodeId, String key, String value) {
		this.nodeId = nodeId;
		this.key = key;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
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
	public SettingsNode createCopy() {
		try {
			// A shallow clone suffices: all fields are immutable values.
			return (SettingsNode) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SettingsNode)) {
			return false;
		}
		SettingsNode other = (SettingsNode) obj;
		// Ignores the id, so an unsaved setting with the same node, key and value matches a stored
		// one.
		return IdentitySupport.areIdentic(nodeId, other.nodeId)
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
		return id == ((SettingsNode) obj).id;
	}

	@Override
	public String toString() {
		return "SettingsNode#" + id;
	}
}
