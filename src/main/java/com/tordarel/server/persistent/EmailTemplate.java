/*
 * Persistent and XML-bound e-mail template holding a sender, recipient fields, a subject, and text
 * and HTML bodies, with a flag that marks pattern templates. Every field is a string or a
 * primitive, so the plain clone in createCopy gives a fully independent copy. equals and hashCode
 * go by the id alone, while isIdentic compares every field except the id.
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
 * Template of an e-mail (sender, recipients, subject, text and HTML body). Pattern templates are the named templates offered for new e-mail tasks; the others belong to one task.
 */
@Entity
@Table(name = "email_template")
@XmlRootElement(name = "emailTemplate")
@XmlType(name = "emailTemplate")
@XmlAccessorType(XmlAccessType.NONE)
public class EmailTemplate implements CopySupport<EmailTemplate>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "name", length = 255)
	private String name;

	/**
	 * Stored as INT; false unless set.
	 */
	@Column(name = "pattern", columnDefinition = "INT")
	private boolean pattern;

	@Column(name = "sender", length = 1024)
	private String sender;

	/**
	 * The recipient fields are plain strings of up to 4000 characters. This class does no parsing
	 * or checking of addresses.
	 */
	@Column(name = "recipient_to", length = 4000)
	private String to;

	@Column(name = "recipient_cc", length = 4000)
	private String cc;

	@Column(name = "recipient_bcc", length = 4000)
	private String bcc;

	@Column(name = "subject", length = 1024)
	private String subject;

	/**
	 * Both bodies are large text columns, mapped with Hibernate's text type rather than as
	 * length-limited columns.
	 */
	@Column(name = "text_content")
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String textContent;

	@Column(name = "html_content")
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String htmlContent;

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

	/**
	 * A missing id in XML becomes 0.
	 */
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
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	@XmlElement
	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@XmlElement
	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	@XmlElement
	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	@XmlElement
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@XmlElement
	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	@XmlElement
	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	@Override
	public EmailTemplate createCopy() {
		try {
			// A field-by-field clone is enough here: the id and the flag are copied and the
			// strings are immutable, so later changes to either object do not show in the other.
			return (EmailTemplate) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof EmailTemplate)) {
			return false;
		}
		EmailTemplate other = (EmailTemplate) obj;
		// Compares content only, so a template with a different id but the same fields is identic.
		return IdentitySupport.areIdentic(name, other.name)
				&& pattern == other.pattern
				&& IdentitySupport.areIdentic(sender, other.sender)
				&& IdentitySupport.areIdentic(to, other.to)
				&& IdentitySupport.areIdentic(cc, other.cc)
				&& IdentitySupport.areIdentic(bcc, other.bcc)
				&& IdentitySupport.areIdentic(subject, other.subject)
				&& IdentitySupport.areIdentic(textContent, other.textContent)
				&& IdentitySupport.areIdentic(htmlContent, other.htmlContent);
	}

	@Override
	public int hashCode() {
		// Based on the id only, matching equals. The id should not change while the template sits
		// in a hash set.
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
		return id == ((EmailTemplate) obj).id;
	}

	@Override
	public String toString() {
		// Shows only the id, e.g. "EmailTemplate#7", so the text carries no address or body
		// content.
		return "EmailTemplate#" + id;
	}
}
