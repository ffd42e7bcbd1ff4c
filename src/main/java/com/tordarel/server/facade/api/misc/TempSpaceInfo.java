/*
 * A mutable, serializable bean that describes one temp space of a node: its configured and
 * resolved directory, its disk space in bytes, and whether it is disabled or writable. Callers set
 * the fields one by one through setters, and nothing here derives or checks their values.
 */
package com.tordarel.server.facade.api.misc;

import java.io.Serializable;

/**
 * State of a temp space of a node: its directory and the space on its disk.
 */
public class TempSpaceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is a primitive long, so an instance that has not been given an id reads 0, not null.
	 */
	private long id;
	private String nodeId;
	/** the path as configured (may contain placeholders) */
	private String path;
	/** the absolute path of the directory */
	private String resolvedPath;
	/** bytes */
	private long freeSpace;
	/** bytes */
	private long totalSpace;
	/**
	 * disabled and accessible are separate flags that both default to false. A new instance
	 * therefore reads as enabled but not writable until setAccessible(true) is called.
	 */
	private boolean disabled;
	/** the directory is writable */
	private boolean accessible;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getResolvedPath() {
		return resolvedPath;
	}

	public void setResolvedPath(String resolvedPath) {
		this.resolvedPath = resolvedPath;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	@Override
	public String toString() {
		return "TempSpaceInfo[" + "id=" + id + ", " + "nodeId=" + nodeId + ", " + "path=" + path + ", " + "resolvedPath=" + resolvedPath + ", " + "freeSpace=" + freeSpace + ", " + "totalSpace=" + totalSpace + ", " + "disabled=" + disabled + ", " + "accessible=" + accessible + "]";
	}
}
