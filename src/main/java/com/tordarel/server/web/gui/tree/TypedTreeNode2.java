package com.tordarel.server.web.gui.tree;

import java.util.List;

import org.primefaces.model.TreeNode;

/**
 * A PrimeFaces tree node whose data and children are typed, so trees of the GUI (sandbox files,
 * class path, LDAP entries, cluster nodes) can be walked without casts. {@link TypedTreeNode} is
 * the implementation.
 */
public interface TypedTreeNode2<T> extends TreeNode<T> {

	/**
	 * Narrowed so callers can walk up the tree without casts.
	 */
	@Override
	TypedTreeNode2<T> getParent();

	/**
	 * Appends the node to the children of this node and makes this node its parent.
	 */
	void addChild(TypedTreeNode2<T> node);

	/**
	 * @return the children of this node (the live list, not a copy)
	 */
	List<TypedTreeNode2<T>> getTypedChildren();

	/**
	 * Sets the same data as setData.
	 */
	void setTypedData(T data);

	T getTypedData();

}
