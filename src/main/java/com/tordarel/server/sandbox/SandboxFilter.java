package com.tordarel.server.sandbox;

import com.tordarel.server.facade.api.resp.SandboxItem;

/**
 * Checks if sandbox matches the filter.
 * 
 */
public interface SandboxFilter {

	/**
	 * Check if sandbox matches the filter.
	 * 
	 * @param item
	 *            sandbox
	 * @return true if matches, false otherwise. (If the filter is not needed to
	 *         be applied, the method should return true)
	 */
	boolean accept(SandboxItem item);

}
