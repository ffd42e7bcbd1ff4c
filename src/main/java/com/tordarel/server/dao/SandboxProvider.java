package com.tordarel.server.dao;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Storage;

/**
 * Source of sandboxes and storages used instead of the sandbox cache while a server configuration
 * is being imported (the imported sandboxes are not in the cache yet).
 */
public interface SandboxProvider {

	/**
	 * @return the sandbox with the id, or null
	 */
	Sandbox getSandbox(long sandboxId);

	/**
	 * @return the storage (sandbox or sandbox location) with the code, or null
	 */
	Storage getStorageByCode(String code);
}
