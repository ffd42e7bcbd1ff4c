/*
 * Persists the settings of a JMS event listener as the "jms" subtype of the listener hierarchy and
 * binds them to XML through the annotated getters. The fields are plain columns: connection
 * settings (context factory, URL, JNDI names, credentials), subscription settings (durable
 * subscriber, selector), Groovy code, processing mode and node ids. Each field has a getter and
 * setter that only read and write it. The password getter is the one property marked XmlTransient,
 * so it stays out of XML. isIdenticListener compares every one of these fields with another JMS
 * listener's fields.
 */
package com.tordarel.server.persistent;



import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Type;

/**
 * Listener receiving JMS messages; each accepted message runs the task.
 */
@Entity
@DiscriminatorValue("jms")
@XmlType(name = "jmsEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class JmsEventListener extends AbstractEventListener implements AbstractEventListener.NodeDependentEventListener, Serializable {

	private static final long serialVersionUID = 1L;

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

	@Column(name = "password", length = 512)
	private String password;

	/**
	 * The boolean is held in an integer column, so the database sees 0 or 1 rather than a native
	 * boolean type.
	 */
	@Column(name = "durable_subscriber", columnDefinition = "INT")
	private boolean durableSubscriber;

	@Column(name = "durable_subscriber_name", length = 255)
	private String durableSubscriberName;

	@Column(name = "message_selector", length = 1024)
	private String messageSelector;

	/**
	 * Lob together with Hibernate's TextType maps the script to a long character column rather
	 * than a binary large object, so it is read and written as text.
	 */
	@Column(name = "groovy_code", length = 256000)
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String groovyCode;

	/**
	 * Stored by constant name; a listener created without an explicit mode starts in ACCEPT, so
	 * every message runs the task until REFUSE is chosen.
	 */
	@Column(name = "jms_processing_mode", length = 32)
	@Enumerated(EnumType.STRING)
	private JmsProcessingMode jmsProcessingMode = JmsProcessingMode.ACCEPT;

	/**
	 * Kept as one string exactly as set; this class neither splits nor checks it.
	 */
	@Column(name = "node_ids", length = 1024)
	private String nodeIds;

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

	/**
	 * With accessor type NONE only annotated getters are bound, and this one is excluded, so the
	 * password is neither written to nor read from XML.
	 */
	@XmlTransient
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement
	public boolean isDurableSubscriber() {
		return durableSubscriber;
	}

	public void setDurableSubscriber(boolean durableSubscriber) {
		this.durableSubscriber = durableSubscriber;
	}

	@XmlElement
	public String getDurableSubscriberName() {
		return durableSubscriberName;
	}

	public void setDurableSubscriberName(String durableSubscriberName) {
		this.durableSubscriberName = durableSubscriberName;
	}

	@XmlElement
	public String getMessageSelector() {
		return messageSelector;
	}

	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}

	@XmlElement
	public String getGroovyCode() {
		return groovyCode;
	}

	public void setGroovyCode(String groovyCode) {
		this.groovyCode = groovyCode;
	}

	@XmlElement
	public JmsProcessingMode getJmsProcessingMode() {
		return jmsProcessingMode;
	}

	public void setJmsProcessingMode(JmsProcessingMode jmsProcessingMode) {
		this.jmsProcessingMode = jmsProcessingMode;
	}

	@XmlElement
	public String getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(String nodeIds) {
		this.nodeIds = nodeIds;
	}

	/**
	 * Whether every message gets a task run (ACCEPT) or messages are refused while a task runs.
	 */
	@XmlType(name = "jmsProcessingMode", namespace = "http://tordarel.com/server/data")
	public static enum JmsProcessingMode {
		ACCEPT, REFUSE
	}

	@Override
	public String getEventSourceDescription() {
		// Null parts are left out: with destinationJndi "queue/in" and url null the result is "JMS
		// queue/in", and with both null it is just "JMS ".
		return "JMS " + (destinationJndi == null ? "" : destinationJndi) + (url == null ? "" : " at " + url);
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.jms;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		// The instanceof test also returns false for null, so the cast below cannot fail.
		if (!(listener instanceof JmsEventListener)) {
			return false;
		}
		JmsEventListener other = (JmsEventListener) listener;
		// Every configured field takes part, password and processing mode included, so two
		// listeners that differ only in mode are not identical; the id is not compared here.
		return IdentitySupport.areIdentic(initialCtxFactoryClass, other.initialCtxFactoryClass)
				&& IdentitySupport.areIdentic(url, other.url)
				&& IdentitySupport.areIdentic(connectionFactoryJndi, other.connectionFactoryJndi)
				&& IdentitySupport.areIdentic(destinationJndi, other.destinationJndi)
				&& IdentitySupport.areIdentic(username, other.username)
				&& IdentitySupport.areIdentic(password, other.password)
				&& durableSubscriber == other.durableSubscriber
				&& IdentitySupport.areIdentic(durableSubscriberName, other.durableSubscriberName)
				&& IdentitySupport.areIdentic(messageSelector, other.messageSelector)
				&& IdentitySupport.areIdentic(groovyCode, other.groovyCode)
				&& IdentitySupport.areIdentic(jmsProcessingMode, other.jmsProcessingMode)
				&& IdentitySupport.areIdentic(nodeIds, other.nodeIds);
	}
}
