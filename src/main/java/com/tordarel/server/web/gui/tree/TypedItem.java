/*
 * Lets data objects supply the type string that TypedTreeNode uses when a node has no explicit
 * type.
 */
package com.tordarel.server.web.gui.tree;

public interface TypedItem {

	public abstract String getType();

}
