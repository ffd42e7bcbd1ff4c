package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A parameter of a job (graph, jobflow): name and value with the flags the job file declares for
 * it. Kept with the run record's input parameters (serialized, not an entity of its own).
 */
@XmlType(name = "jobParameter")
@XmlAccessorType(XmlAccessType.NONE)
public class JobParameter implements Serializable {

	private static final long serialVersionUID = -5296413702216440286L;

	private String name;
	private String value;
	/** the value is a secure (encrypted) parameter */
	private boolean secure;
	/** the parameter is public: it may be set from outside when the job is started */
	private boolean publicParam;
	/** the parameter must be given a value when the job is started */
	private boolean required;
	private String description;
	private String label;

	/**
	 * For JAXB.
	 */
	public JobParameter() {
	}

	/**
	 * Values are taken as given; nothing checks for a null name or for a required parameter
	 * without a value.
	 */
	public JobParameter(String name, String value, boolean secure, boolean publicParam, boolean required, String description, String label) {
		this.name = name;
		this.value = value;
		this.secure = secure;
		this.publicParam = publicParam;
		this.required = required;
		this.description = description;
		this.label = label;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the value; a secure value is returned as stored (encrypted)
	 */
	@XmlElement
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlAttribute
	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	@XmlAttribute(name = "public")
	public boolean isPublicParam() {
		return publicParam;
	}

	public void setPublicParam(boolean publicParam) {
		this.publicParam = publicParam;
	}

	@XmlAttribute
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@XmlElement
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Hashes fewer fields than equals compares, leaving out description and label. Objects equal
	 * under equals still get the same hash, so the contract holds.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, value, secure, publicParam, required);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An instanceof test rather than a class check, so a subclass instance can equal a
		// JobParameter.
		if (!(obj instanceof JobParameter)) {
			return false;
		}
		JobParameter o = (JobParameter) obj;
		return Objects.equals(name, o.name) && Objects.equals(value, o.value) && secure == o.secure && publicParam == o.publicParam
				&& required == o.required && Objects.equals(description, o.description) && Objects.equals(label, o.label);
	}

	/**
	 * Secure values are not shown.
	 */
	@Override
	public String toString() {
		// A secure value is masked with the same fixed string whatever its length; a null name or
		// value prints as "null".
		return name + "=" + (secure ? "*****" : value);
	}
}
