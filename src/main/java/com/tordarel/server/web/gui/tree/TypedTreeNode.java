/*
 * A PrimeFaces tree node with typed access to its data, parent and children. The type comes from
 * the node itself unless that is null or "default". In that case it comes from data implementing
 * TypedItem, and otherwise it is "default".
 */
package com.tordarel.server.web.gui.tree;

import java.util.List;

import org.primefaces.model.DefaultTreeNode;

public class TypedTreeNode<T> extends DefaultTreeNode<T> implements TypedTreeNode2<T> {
	
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_TYPE = "default";

	public TypedTreeNode() {
		super();
	}

	public TypedTreeNode(T data, TypedTreeNode2<T> parent) {
		super(data, parent);
	}

	public TypedTreeNode(T data) {
		super(data);
	}

	public TypedTreeNode(String type, T data, TypedTreeNode2<T> parent) {
		super(type, data, parent);
	}

	@Override
	public String getType() {
		final String defaultType = super.getType();
		// A node built with type "folder" reports "folder", while one whose own type is "default"
		// and that holds a ClasspathItem reports that item's type.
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
	public TypedTreeNode2<T> getParent() {
		// Unchecked cast; the parent must have been a TypedTreeNode2.
		return (TypedTreeNode2<T>) super.getParent();
	}

	@Override
	public void addChild(TypedTreeNode2<T> node) {
		// Adds the child to the underlying list, then points the child's parent at this node.
		super.getChildren().add(node);
		node.setParent(this);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<TypedTreeNode2<T>> getTypedChildren() {
		// Raw cast over the same list, so changes made through either view affect the children.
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
