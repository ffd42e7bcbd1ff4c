/*
 * Persistent, XML-bound listener whose condition is Groovy source code, checked at an interval on
 * the listed nodes; it is stored under the discriminator "groovy". Its three settings are plain
 * fields. getEventSourceDescription reports the interval. isIdenticListener compares all three
 * fields.
 */
package com.tordarel.server.persistent;



import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Type;

/**
 * Listener evaluating a Groovy condition periodically; the task runs when it holds.
 */
@Entity
@DiscriminatorValue("groovy")
@XmlType(name = "groovyEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class GroovyEventListener extends AbstractEventListener implements AbstractEventListener.NodeDependentEventListener, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Mapped as a large object with Hibernate's TextType, so long scripts go to a text column
	 * rather than a short varchar.
	 */
	@Column(name = "groovy_code", length = 256000)
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String groovyCode;

	@Column(name = "check_interval")
	private Integer checkInterval;

	@Column(name = "node_ids", length = 1024)
	private String nodeIds;

	@XmlElement
	public String getGroovyCode() {
		return groovyCode;
	}

	public void setGroovyCode(String groovyCode) {
		this.groovyCode = groovyCode;
	}

	@XmlElement
	public Integer getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(Integer checkInterval) {
		this.checkInterval = checkInterval;
	}

	@XmlElement
	public String getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(String nodeIds) {
		this.nodeIds = nodeIds;
	}

	@Override
	public String getEventSourceDescription() {
		// With checkInterval 30 this yields "groovy condition checked every 30 s".
		return "groovy condition checked every " + checkInterval + " s";
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.groovy;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		// Listeners of other subclasses, or null, are never identic.
		if (!(listener instanceof GroovyEventListener)) {
			return false;
		}
		GroovyEventListener other = (GroovyEventListener) listener;
		// The code is compared as an exact string, so a whitespace-only edit still counts as a
		// change.
		return IdentitySupport.areIdentic(groovyCode, other.groovyCode)
				&& IdentitySupport.areIdentic(checkInterval, other.checkInterval)
				&& IdentitySupport.areIdentic(nodeIds, other.nodeIds);
	}
}
