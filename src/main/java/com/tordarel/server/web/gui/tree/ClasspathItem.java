/*
 * Wraps a classpath group, or one entry of it, as data for a tree node, giving the tree a display
 * value, a type for rendering and a key. When classpathEntry is null the item stands for the group
 * itself, and every accessor then reads from the group.
 */
package com.tordarel.server.web.gui.tree;

import com.tordarel.server.facade.api.resp.Classpath.ClasspathEntry;
import com.tordarel.server.facade.api.resp.Classpath.ClasspathEntryGroup;

import org.primefaces.model.TreeNode;

public class ClasspathItem implements TypedItem {
	protected TreeNode node;
	protected ClasspathEntry classpathEntry;
    protected ClasspathEntryGroup classpathEntryGroup;

    public ClasspathItem(ClasspathEntryGroup classpathEntryGroup, ClasspathEntry classpathEntry, TreeNode node) {
		this.node = node;
		this.classpathEntry = classpathEntry;
		this.classpathEntryGroup = classpathEntryGroup;
	}

	public TreeNode getNode() {
        return node;
    }

    public ClasspathEntry getClasspathEntry() {
        return classpathEntry;
    }

    public ClasspathEntryGroup getClasspathEntryGroup() {
        return classpathEntryGroup;
    }

    public String getValue() {
		if (classpathEntry == null) {
			return classpathEntryGroup.name();
		} else {
			return classpathEntry.getName();
		}
	}

	@Override
    public String getType() {
        if (classpathEntry == null) {
            return classpathEntryGroup.name();
        } else if (classpathEntry.isJar()) {
            return "entry_jar";
        } else {
            return "entry_dir";
        }
    }

	public Object getKey() {
		// For a group whose string form is G, the entry a.jar gives the key "G#a.jar", while the
		// group alone gives "G".
		return classpathEntryGroup + (classpathEntry == null ? "" : "#" + classpathEntry.getName());
	}
	
}
