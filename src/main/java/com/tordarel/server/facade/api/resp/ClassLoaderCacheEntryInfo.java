package com.tordarel.server.facade.api.resp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One class loader kept in the class loader cache of a node: when it was created, its class, the
 * class path resources it loads from and its description.
 */
public class ClassLoaderCacheEntryInfo implements Serializable {

	private static final long serialVersionUID = -5307553402612391093L;

	private final long timestamp;
	private final String className;
	private final List<String> resources;
	private final String description;

	public ClassLoaderCacheEntryInfo(long timestamp, String className, List<String> resources, String description) {
		this.timestamp = timestamp;
		this.className = className;
		// The list is copied, so later changes to the caller's list do not show here. Null is kept
		// to mean "not known".
		this.resources = resources == null ? null : new ArrayList<>(resources);
		this.description = description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * @return the class path resources (URLs) of the loader, null when not known
	 */
	public List<String> getResources() {
		// A read-only view, so callers cannot change the entry's resources.
		return resources == null ? null : Collections.unmodifiableList(resources);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return a key identifying the loader among the cached ones: its description and creation time
	 */
	public String getKey() {
		// Example: description "sb" and timestamp 1234 give "sb@1234". Two loaders with the same
		// description created in the same millisecond get the same key.
		return description + "@" + timestamp;
	}

	@Override
	public String toString() {
		return description;
	}
}
