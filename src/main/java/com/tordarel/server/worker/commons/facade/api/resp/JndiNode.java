package com.tordarel.server.worker.commons.facade.api.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a JNDI tree: a context or a bound object, with its name, full name, class and kind.
 */
public class JndiNode implements Serializable {

	private static final long serialVersionUID = -2958716624580154347L;

	/** kind of a JNDI binding */
	public enum NodeType {
		/** object of another kind */
		NODE,
		CONTEXT,
		DATA_SOURCE,
		URL,
		JMS_CONNECTION_FACTORY,
		MAIL_SESSION,
		JMS_QUEUE,
		JMS_TOPIC,
		JCA_CONNECTION_FACTORY,
		JTA_TRANSACTION
	}

	private String name;

	private String fullName;

	private String className;

	/**
	 * Null until set.
	 */
	private NodeType type;

	/**
	 * Children can only be added, never removed or replaced.
	 */
	private final List<JndiNode> children = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return name of the binding from the starting context, e.g. {@code java:comp/env/jdbc/db}
	 */
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public NodeType getType() {
		return type;
	}

	public void setType(NodeType type) {
		this.type = type;
	}

	public List<JndiNode> getChildren() {
		// Read-only view; add children through addChild.
		return Collections.unmodifiableList(children);
	}

	public void addChild(JndiNode child) {
		children.add(child);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public String toString() {
		// Prints only the child count, so a deep tree still gives a one-line string.
		return "JndiNode[" + fullName + " " + type + (className != null ? " " + className : "") + ", children=" + children.size() + "]";
	}
}
