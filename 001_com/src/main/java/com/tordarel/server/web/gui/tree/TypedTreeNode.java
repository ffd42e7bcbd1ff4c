package com.tordarel.server.web.gui.tree;

import java.util.List;

import org.primefaces.model.DefaultTreeNode;

public class TypedTreeNode<T> extends DefaultTreeNode<T> implements TypedNode<T> {
	
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_TYPE = "default";

	public TypedTreeNode() {
		super();
	}

	public TypedTreeNode(T data, TypedNode<T> parent) {
		super(data, parent);
	}

	public TypedTreeNode(T data) {
		super(data);
	}

	public TypedTreeNode(String type, T data, TypedNode<T> parent) {
		super(type, data, parent);
	}

	/**
	 * An explicit type other than "default" wins. Otherwise TypedItem data supplies the type, and
	 * anything else is "default".
	 */
	@Override
	public String getType() {
		final String defaultType = super.getType();
		if (defaultType != null && !defaultType.equals(DEFAULT_TYPE)) {
			return defaultType;
		}
		final Object data = getData();
		if (data instanceof TypedItem) {
			return ((TypedItem)data).getType();
		} else {
			return DEFAULT_TYPE;
		}
	}

	@Override
	public TypedNode<T> getParent() {
		// Unchecked cast; the parent must have been a TypedNode.
		return (TypedNode<T>) super.getParent();
	}

	@Override
	public void addChild(TypedNode<T> node) {
		// The node is appended to the child list first, then linked back to this node as its
		// parent.
		super.getChildren().add(node);
		node.setParent(this);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<TypedNode<T>> getTypedChildren() {
		// Returns the same child list through a raw cast, not a copy.
		return (List) super.getChildren();
	}

	@Override
	public void setTypedData(T data) {
		super.setData(data);
	}

	@Override
	public T getTypedData() {
		return super.getData();
	}

}
