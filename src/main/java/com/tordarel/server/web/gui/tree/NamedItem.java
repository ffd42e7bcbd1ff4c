/*
 * Sandbox node data that carries only a name, passing null for the two other values.
 */
package com.tordarel.server.web.gui.tree;

public class NamedItem extends SandboxNodeData {

	public NamedItem(String name) {
		super(null, null, name);
	}

}
