/*
 * Persists a JMS task holding an owned message template plus connection settings
 * (initialCtxFactoryClass, url, the two JNDI names, username and password). Every value except the
 * password is exported as XML. isIdenticTask compares all seven, so two tasks differing only in
 * password count as different.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Task sending a JMS message made from its message template.
 */
@Entity
@DiscriminatorValue("jms_message")
@XmlType(name = "taskSendJmsMessage")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskSendJmsMessage extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * Owned one-to-one: the template is saved and deleted with the task, and orphan removal
	 * deletes a template replaced through the setter.
	 */
	@OneToOne(optional = true, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "jms_message_template_id", nullable = true)
	private JmsMessageTemplate jmsMessageTemplate;

	@Column(name = "initial_ctx_factory_class", length = 255)
	private String initialCtxFactoryClass;

	@Column(name = "url", length = 1024)
	private String url;

	@Column(name = "connection_factory_jndi", length = 255)
	private String connectionFactoryJndi;

	@Column(name = "destination_jndi", length = 255)
	private String destinationJndi;

	@Column(name = "username", length = 255)
	private String username;

	/**
	 * This column is larger than the other text settings; the setter stores the value as given.
	 */
	@Column(name = "password", length = 512)
	private String password;

	@XmlElement
	public JmsMessageTemplate getJmsMessageTemplate() {
		return jmsMessageTemplate;
	}

	public void setJmsMessageTemplate(JmsMessageTemplate jmsMessageTemplate) {
		this.jmsMessageTemplate = jmsMessageTemplate;
	}

	@XmlElement
	public String getInitialCtxFactoryClass() {
		return initialCtxFactoryClass;
	}

	public void setInitialCtxFactoryClass(String initialCtxFactoryClass) {
		this.initialCtxFactoryClass = initialCtxFactoryClass;
	}

	@XmlElement
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlElement
	public String getConnectionFactoryJndi() {
		return connectionFactoryJndi;
	}

	public void setConnectionFactoryJndi(String connectionFactoryJndi) {
		this.connectionFactoryJndi = connectionFactoryJndi;
	}

	@XmlElement
	public String getDestinationJndi() {
		return destinationJndi;
	}

	public void setDestinationJndi(String destinationJndi) {
		this.destinationJndi = destinationJndi;
	}

	@XmlElement
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@XmlTransient
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.jms_message;
	}

	@Override
	protected boolean isIdenticTask(Task task) {
		if (!(task instanceof TaskSendJmsMessage)) {
			return false;
		}
		TaskSendJmsMessage other = (TaskSendJmsMessage) task;
		// Uses the raw fields, so the password takes part in identity even though XML never
		// carries it.
		return IdentitySupport.areIdentic(jmsMessageTemplate, other.jmsMessageTemplate)
				&& IdentitySupport.areIdentic(initialCtxFactoryClass, other.initialCtxFactoryClass)
				&& IdentitySupport.areIdentic(url, other.url)
				&& IdentitySupport.areIdentic(connectionFactoryJndi, other.connectionFactoryJndi)
				&& IdentitySupport.areIdentic(destinationJndi, other.destinationJndi)
				&& IdentitySupport.areIdentic(username, other.username)
				&& IdentitySupport.areIdentic(password, other.password);
	}
}
