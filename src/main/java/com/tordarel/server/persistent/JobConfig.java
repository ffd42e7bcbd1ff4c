/*
 * Stores one configuration property of a job file, or of a whole sandbox, as a key/value row tied
 * to a required sandbox. For XML the sandbox appears only as its code: getSandboxCode returns a
 * code set explicitly (for example while reading XML), else the code of the linked sandbox.
 * isValidKey and isValidValue let callers check a row before saving it. Equality uses the id,
 * while isIdentic compares job file, key, value and the additional flag.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A configuration property of a job file (or of all job files of a sandbox when the job file is empty), e.g. a parameter value or an execution limit. Additional properties are not among the predefined keys.
 */
@Entity
@Table(name = "job_config")
@XmlRootElement(name = "jobConfig")
@XmlType(name = "jobConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class JobConfig implements CopySupport<JobConfig>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Required on both the JPA and the column level, so a row cannot be saved without a sandbox;
	 * it is excluded from XML in favour of sandboxCode.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "sandbox_id", nullable = false)
	private Sandbox sandbox;

	/**
	 * Not persisted; it only holds a code set from outside, typically from XML, which takes
	 * priority over the sandbox's code in getSandboxCode.
	 */
	@Transient
	private String sandboxCode;

	/**
	 * The field is named jobFile but maps to the column graph_id.
	 */
	@Column(name = "graph_id", length = 255)
	private String jobFile;

	@Column(name = "property_key", length = 255, nullable = false)
	private String propertyKey;

	@Column(name = "property_value", length = 4000)
	private String value;

	@Column(name = "additional", columnDefinition = "INT")
	private boolean additional;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		this.id = longId == null ? 0 : longId;
	}

	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	@XmlElement
	public String getJobFile() {
		return jobFile;
	}

	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	@XmlElement
	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@XmlElement
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlElement
	public boolean isAdditional() {
		return additional;
	}

	public void setAdditional(boolean additional) {
		this.additional = additional;
	}

	/**
	 * Compiled once and shared. "my.param-1" and "_x" match, while "1abc" (starts with a digit),
	 * "a b" (space) and the empty string do not.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

	@XmlElement
	public String getSandboxCode() {
		if (sandboxCode != null) {
			return sandboxCode;
		}
		// With neither an explicit code nor a sandbox the result is null.
		return sandbox != null ? sandbox.getCode() : null;
	}

	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	/**
	 * @return true when the key is a valid property name (a letter or underscore, then letters,
	 *         digits, underscores, dots or dashes)
	 */
	public boolean isValidKey() {
		return propertyKey != null && KEY_PATTERN.matcher(propertyKey).matches();
	}

	/**
	 * @return true when the value fits in its column
	 */
	public boolean isValidValue() {
		// The limit equals the property_value column length: 4000 characters pass, 4001 fail, and
		// null is valid.
		return value == null || value.length() <= 4000;
	}

	@Override
	public JobConfig createCopy() {
		try {
			// Shallow copy: the sandbox reference and the id are shared with the original.
			return (JobConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof JobConfig)) {
			return false;
		}
		JobConfig other = (JobConfig) obj;
		// Sandbox and id are left out, so the same property in two sandboxes counts as identical.
		return IdentitySupport.areIdentic(jobFile, other.jobFile)
				&& IdentitySupport.areIdentic(propertyKey, other.propertyKey)
				&& IdentitySupport.areIdentic(value, other.value)
				&& additional == other.additional;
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
		return id == ((JobConfig) obj).id;
	}

	@Override
	public String toString() {
		return "JobConfig#" + id;
	}
}
