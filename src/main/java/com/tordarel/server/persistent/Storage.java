package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Base class for all persistent storages
 * 
 */
@Entity
@Table(name = "sandbox")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "storage_type", discriminatorType = DiscriminatorType.STRING, length = 32)
@XmlTransient
public abstract class Storage implements HasLongId, IdentitySupport.IdentityTestSupport, SandboxRelated, Serializable, Cloneable {
	/**
	 * Changing this breaks deserialization of previously serialized storages.
	 */
	private static final long serialVersionUID = -5274324767061190724L;

	public static final String PROPERTY_KEY_SANDBOXES_HOME = "sandboxes.home";
	public static final String PROPERTY_KEY_LIBRARIES_HOME = "libraries.home";
	public static final String PROPERTY_KEY_SANDBOXES_HOME_LOCAL = "sandboxes.home.local";
	public static final String PROPERTY_KEY_SANDBOXES_HOME_PARTITIONED = "sandboxes.home.partitioned";
	public static final String PROPERTY_KEY_WORKSPACES_HOME = "workspaces.home";

	public enum StorageType {
		sandbox, sandbox_location;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "code", unique = true, length = 255)
	private String code;

	@Column(name = "root_path", length = 1024)
	private String rootPath;

	public Storage() {
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	/**
	 * A null id leaves the current id unchanged instead of failing on unboxing.
	 */
	public void setLongId(Long id) {
		if (id != null) {
			this.id = id;
		}
	}

	/**
	 * Gets code used for identification of storage
	 * @return code of the storage
	 */
	@XmlElement
	public String getCode() {
		return code;
	}

	/**
	 * Sets code used for identification of storage. Longer values are cut to their last 255 chars.
	 * @param code Code used for identification of sandbox
	 */
	public void setCode(String code) {
		// Values of 255 chars or more keep only their last 255 chars, matching the column length
		// of 255. A 300-char code drops its first 45 chars, and a null code is stored as null.
		if (code != null && code.length() >= 255) {
			code = code.substring(code.length() - 255);
		}
		this.code = code;
	}
	
	@Override
	public String getSandboxCode() {
		return getCode();
	}

	@Override
	public void setSandboxCode(String sandboxCode) {
		setCode(sandboxCode);
	}

	/**
	 * Path template of sandbox relative to configured sandbox.home
	 * 
	 * @return root path template
	 */
	@XmlElement
	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Path template of sandbox relative to configured sandbox.home
	 * 
	 * @param rootPath root path template, trimmed before it is stored
	 */
	public void setRootPath(String rootPath) {
		// Trimming keeps surrounding whitespace out of stored templates, so it cannot make
		// isIdentic comparisons differ.
		if (rootPath != null) {
			rootPath = rootPath.trim();
		}
		this.rootPath = rootPath;
	}


	/**
	 * @return user readable name of the storage
	 */
	@XmlElement
	public abstract String getName();

	@XmlTransient
	public abstract StorageType getStorageType();

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds both 32-bit halves of the id into the hash, consistent with equals, which compares
		// id only.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two storages of different subclasses are never equal even when
		// their ids are the same.
		if (getClass() != obj.getClass())
			return false;
		Storage other = (Storage) obj;
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * @return sandbox node id
	 */
	@XmlTransient
	public abstract String getNodeId();

	/**
	 * @return sandbox relation
	 */
	@XmlTransient
	public abstract Sandbox getSandbox();

	@XmlTransient
	public abstract long getSandboxId();

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the id and any subclass references are shared with the original.
		return super.clone();
	}

	/**
	 * Compares content rather than database identity: the id is ignored, and only the storage
	 * type, code and root path must match.
	 */
	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof Storage)) {
			return false;
		}
		Storage object = (Storage) obj;
		if (getStorageType() != object.getStorageType()) {
			return false;
		}
		if (!IdentitySupport.areIdentic(code, object.code)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(rootPath, object.rootPath)) {
			return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("id", id).append("code", code).append("rootPath", rootPath).toString();
	}

	public static String createDefaultRootPath(Storage storage) {
		// Throws NullPointerException when the storage has no sandbox.
		return Storage.createDefaultRootPath(storage.getSandbox().getDistributionType(), storage.getCode());
	}

	/**
	 * Create root path based on distribution type and sandbox code.
	 * 
	 * @param distributionType distribution type of the sandbox
	 * @param sandboxCode code of the sandbox
	 * @return root path template
	 */
	public static String createDefaultRootPath(Sandbox.DistributionType distributionType, String sandboxCode) {
		// A null or blank code becomes an empty suffix, so the result is still a well-formed
		// template ending in "}/".
		if (sandboxCode == null || sandboxCode.trim().length() == 0) {
			sandboxCode = "";
		}
		StringBuilder rootPath = new StringBuilder();
		rootPath.append("${");

		// An unmatched or null distribution type appends no key, giving "${}/code". Shared with
		// code "abc" gives "${sandboxes.home}/abc".
		if (Sandbox.DistributionType.shared.equals(distributionType)) {
			rootPath.append(PROPERTY_KEY_SANDBOXES_HOME);
		} else if (Sandbox.DistributionType.local.equals(distributionType)) {
			rootPath.append(PROPERTY_KEY_SANDBOXES_HOME_LOCAL);
		} else if (Sandbox.DistributionType.partitioned.equals(distributionType)) {
			rootPath.append(PROPERTY_KEY_SANDBOXES_HOME_PARTITIONED);
		} else if (Sandbox.DistributionType.library.equals(distributionType)) {
			rootPath.append(PROPERTY_KEY_LIBRARIES_HOME);
		} else if (Sandbox.DistributionType.workspace.equals(distributionType)) {
			rootPath.append(PROPERTY_KEY_WORKSPACES_HOME);
		}

		rootPath.append("}/");
		rootPath.append(sandboxCode);

		return rootPath.toString();
	}
}
