/*
 * Persists a temp-space directory with its node id and disabled flag, and exports it as XML
 * through the annotated getters. The id is a Long that stays null until the row is stored, and
 * equals and hashCode follow it, while isIdentic compares node, path and flag.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Temp space: a directory of a node (or of every node when the node id is null) where executions keep temporary files.
 */
@Entity
@Table(name = "server_temp_space")
@XmlRootElement(name = "serverTempSpace")
@XmlType(name = "serverTempSpace")
@XmlAccessorType(XmlAccessType.NONE)
public class ServerTempSpace implements CopySupport<ServerTempSpace>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * A wrapper type, so null marks an entry that has not been inserted yet.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "node_id", length = 64)
	private String nodeId;

	/**
	 * Required, up to 1024 characters.
	 */
	@Column(name = "path", length = 1024, nullable = false)
	private String path;

	/**
	 * Stored as INT; the primitive field is false until set, so a value is always written.
	 */
	@Column(name = "disabled", columnDefinition = "INT")
	private boolean disabled;

	/**
	 * @return the id, or null for a temp space that is not stored yet
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		// Unlike Schedule, null stays null here and means not stored.
		this.id = longId;
	}

	@XmlElement
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@XmlElement
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlElement
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public ServerTempSpace createCopy() {
		try {
			// A shallow clone suffices: all fields are immutable values.
			return (ServerTempSpace) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof ServerTempSpace)) {
			return false;
		}
		ServerTempSpace other = (ServerTempSpace) obj;
		// Ignores the id, so an unsaved entry with the same node, path and flag matches a stored
		// one.
		return IdentitySupport.areIdentic(nodeId, other.nodeId)
				&& IdentitySupport.areIdentic(path, other.path)
				&& disabled == other.disabled;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null id.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Two unsaved temp spaces both have null ids and therefore compare equal.
		return Objects.equals(id, ((ServerTempSpace) obj).id);
	}

	@Override
	public String toString() {
		return "ServerTempSpace#" + id;
	}
}
