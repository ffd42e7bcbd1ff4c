/*
 * Holds a reusable JMS message template (name, body text and a properties string) as a database
 * row that is also bound to XML. Equality and hashCode use only the generated id, while isIdentic
 * compares the content fields. createCopy gives a shallow copy through Object.clone, which keeps
 * the same id.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Type;

/**
 * Template of a JMS message (body and message properties). Pattern templates are the named templates offered for new JMS tasks; the others belong to one task.
 */
@Entity
@Table(name = "jms_message_template")
@XmlRootElement(name = "jmsMessageTemplate")
@XmlType(name = "jmsMessageTemplate")
@XmlAccessorType(XmlAccessType.NONE)
public class JmsMessageTemplate implements CopySupport<JmsMessageTemplate>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "name", length = 255)
	private String name;

	/**
	 * The boolean is held in an integer column; per the class comment it marks a named template
	 * offered for new tasks rather than one owned by a task.
	 */
	@Column(name = "pattern", columnDefinition = "INT")
	private boolean pattern;

	@Column(name = "text_content")
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String textContent;

	/**
	 * Stored as one string of at most 4000 characters; this class does not parse it.
	 */
	@Column(name = "properties", length = 4000)
	private String properties;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Boxed form of the id for XML; setLongId maps a null from XML to 0, the value of an id not
	 * yet generated.
	 */
	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		this.id = longId == null ? 0 : longId;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public boolean isPattern() {
		return pattern;
	}

	public void setPattern(boolean pattern) {
		this.pattern = pattern;
	}

	@XmlElement
	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	@XmlElement
	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	@Override
	public JmsMessageTemplate createCopy() {
		try {
			return (JmsMessageTemplate) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof JmsMessageTemplate)) {
			return false;
		}
		JmsMessageTemplate other = (JmsMessageTemplate) obj;
		return IdentitySupport.areIdentic(name, other.name)
				&& pattern == other.pattern
				&& IdentitySupport.areIdentic(textContent, other.textContent)
				&& IdentitySupport.areIdentic(properties, other.properties);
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
		// The getClass comparison accepts only instances of exactly this class, not subclasses.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((JmsMessageTemplate) obj).id;
	}

	@Override
	public String toString() {
		return "JmsMessageTemplate#" + id;
	}
}
