/*
 * Holds a node id and a settings key as optional criteria for node settings, set either through
 * the two-argument constructor or through setters. Both fields are strings, which are immutable,
 * so the copy from createCopy shares nothing that can change.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;

/**
 * Criteria for node settings; null fields do not restrict.
 */
public final class SettingsNodeFilter implements CopySupport<SettingsNodeFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String nodeId;
	private String key;

	/**
	 * Leaves both fields null, so the filter restricts nothing until a setter is called.
	 */
	public SettingsNodeFilter() {
	}

	public SettingsNodeFilter(String nodeId, String key) {
		this.nodeId = nodeId;
		this.key = key;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public SettingsNodeFilter createCopy() {
		try {
			return (SettingsNodeFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "SettingsNodeFilter[" + "nodeId=" + nodeId + ", " + "key=" + key + "]";
	}
}
