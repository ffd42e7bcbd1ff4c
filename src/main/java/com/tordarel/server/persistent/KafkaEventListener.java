/*
 * Persists a Kafka consumer listener as the "kafka" subtype of the listener hierarchy and binds it
 * to XML. The sandbox link is optional and appears in XML only as a code. getSandboxCode prefers
 * an explicitly set code and falls back to the linked sandbox. Topic names are kept as one
 * comma-separated string, which getTopicNamesList splits for callers. isIdenticListener compares
 * all connection and topic settings and node ids, but not the sandbox.
 */
package com.tordarel.server.persistent;



import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;



/**
 * Listener consuming Kafka topics; new records run the task.
 */
@Entity
@DiscriminatorValue("kafka")
@XmlType(name = "kafkaEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class KafkaEventListener extends AbstractEventListener implements SandboxRelated, AbstractEventListener.NodeDependentEventListener, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Optional, so a listener may exist without a sandbox; getSandboxCode then returns null unless
	 * a code was set explicitly.
	 */
	@ManyToOne(optional = true)
	@JoinColumn(name = "sandbox_id", nullable = true)
	private Sandbox sandbox;

	@Column(name = "connection_file", length = 1024)
	private String connectionFile;

	@Column(name = "connection_id", length = 255)
	private String connectionId;

	/**
	 * One string of up to 4000 characters; getTopicNamesList turns it into separate names.
	 */
	@Column(name = "topic_names", length = 4000)
	private String topicNames;

	/**
	 * The boolean is held in an integer column.
	 */
	@Column(name = "topic_regexp", columnDefinition = "INT")
	private boolean topicRegexp;

	@Column(name = "group_name", length = 255)
	private String groupName;

	@Column(name = "parameters_file", length = 1024)
	private String parametersFile;

	@Column(name = "node_ids", length = 1024)
	private String nodeIds;

	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	@XmlElement
	public String getConnectionFile() {
		return connectionFile;
	}

	public void setConnectionFile(String connectionFile) {
		this.connectionFile = connectionFile;
	}

	@XmlElement
	public String getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	@XmlElement
	public String getTopicNames() {
		return topicNames;
	}

	public void setTopicNames(String topicNames) {
		this.topicNames = topicNames;
	}

	@XmlElement
	public boolean isTopicRegexp() {
		return topicRegexp;
	}

	public void setTopicRegexp(boolean topicRegexp) {
		this.topicRegexp = topicRegexp;
	}

	@XmlElement
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@XmlElement
	public String getParametersFile() {
		return parametersFile;
	}

	public void setParametersFile(String parametersFile) {
		this.parametersFile = parametersFile;
	}

	@XmlElement
	public String getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(String nodeIds) {
		this.nodeIds = nodeIds;
	}

	/**
	 * Not persisted; it holds a code set from XML and takes priority over the sandbox's code.
	 */
	@Transient
	private String sandboxCode;

	/**
	 * @return the sandbox code set explicitly (e.g. from XML), else the code of the sandbox
	 */
	@Override
	@XmlElement
	public String getSandboxCode() {
		if (sandboxCode != null) {
			return sandboxCode;
		}
		return sandbox != null ? sandbox.getCode() : null;
	}

	@Override
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	/**
	 * Kafka getter for the regexp flag in the style the callers use.
	 */
	public boolean getTopicRegexp() {
		// Returns the same field as isTopicRegexp, so the two getters always agree.
		return topicRegexp;
	}

	/**
	 * @return the topic names, split at commas and trimmed, empty names left out
	 */
	public List<String> getTopicNamesList() {
		// A new list is returned on each call, so callers may change it; with topicNames null the
		// list is empty.
		List<String> result = new ArrayList<>();
		if (topicNames != null) {
			// For " orders, ,audit ," the split gives " orders", " ", "audit" (split drops
			// trailing empty parts); the blank part is skipped and the result is ["orders",
			// "audit"].
			for (String topic : topicNames.split(",")) {
				if (!topic.trim().isEmpty()) {
					result.add(topic.trim());
				}
			}
		}
		return result;
	}

	@Override
	public String getEventSourceDescription() {
		// Example: topicNames "orders" and groupName "g1" give "Kafka orders group g1"; with both
		// null the result is "Kafka ".
		return "Kafka " + (topicNames == null ? "" : topicNames) + (groupName == null ? "" : " group " + groupName);
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.kafka;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		if (!(listener instanceof KafkaEventListener)) {
			return false;
		}
		KafkaEventListener other = (KafkaEventListener) listener;
		// The sandbox is not part of the comparison, and the raw topic string is compared, so
		// "a,b" and "a, b" differ.
		return IdentitySupport.areIdentic(connectionFile, other.connectionFile)
				&& IdentitySupport.areIdentic(connectionId, other.connectionId)
				&& IdentitySupport.areIdentic(topicNames, other.topicNames)
				&& topicRegexp == other.topicRegexp
				&& IdentitySupport.areIdentic(groupName, other.groupName)
				&& IdentitySupport.areIdentic(parametersFile, other.parametersFile)
				&& IdentitySupport.areIdentic(nodeIds, other.nodeIds);
	}
}
