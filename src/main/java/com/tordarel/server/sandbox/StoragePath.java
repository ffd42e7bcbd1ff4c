/*
 * Immutable pairing of a storage and a path inside it. The constructor rejects null for either, so
 * the getters never return null and toString can read the storage code.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.persistent.Storage;

/**
 * A pair of storage and path within this storage.
 */
final class StoragePath {
	
	private final Storage storage;
	private final String path;
	
	StoragePath(Storage storage, String path) {
		if (storage == null) {
			throw new IllegalArgumentException("param. storage can not be null");
		}
		if (path == null) {
			throw new IllegalArgumentException("param. path can not be null");
		}
		this.storage = storage;
		this.path = path;
	}
	
	public Storage getStorage() {
		return storage;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "StoragePath:" + getStorage().getCode() + "#" + getPath();
	}

}
