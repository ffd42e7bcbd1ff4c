/*
 * Describes one element of a JNDI tree: either a context node, or a leaf with a class name and
 * node type, plus optional messages and the naming Context it came from. The two factory methods
 * are the only way to set the element type, since its setter is private.
 */
package com.tordarel.server.web.gui.tree;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode.NodeType;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;

public class JndiEntry {
	public static final String SEPARATOR = "/"; 
	
	private String path; // name of the element (list of parent context divided by the separator)
	private String name;
	private String className;
	private NodeType elementType;
	private List<Message> messages;
	private Context context;
	
	/**
	 * Stores the given path as the name, not in the path field; the path stays null until setPath
	 * is called.
	 */
	public static JndiEntry createNodeInstance(String path) {
		JndiEntry result = new JndiEntry();
		result.setName(path);
		result.setElementType(NodeType.CONTEXT);
		
		return result;
	}

	/**
	 * Builds on createNodeInstance, then replaces the CONTEXT type with the given node type.
	 */
	public static JndiEntry createLeafInstance(String path, final String className, NodeType nodeType) {
		JndiEntry result = createNodeInstance(path);
		result.setClassName(className);
		result.setElementType(nodeType);
		
		return result;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Set name of JNDI entry element
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}
	
	/**
	 * Set path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public NodeType getElementType() {
		return elementType;
	}
	
	public String getType() {
		// Falls back to CONTEXT's name when no element type is set, for example a leaf created
		// with a null node type.
		return (elementType == null) ? NodeType.CONTEXT.name() : elementType.name();
	}

	private void setElementType(NodeType elementType) {
		this.elementType = elementType;
	}
	
	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		// The list is created lazily, so getMessages returns null until the first message is
		// added.
		if (messages == null) {
			messages = new ArrayList<>();
		}
		messages.add(message);
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
