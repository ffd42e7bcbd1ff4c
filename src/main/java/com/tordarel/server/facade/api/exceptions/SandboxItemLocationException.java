package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.facade.api.resp.SandboxItem;

/**
 * A sandbox item is inconsistent across the locations of a partitioned sandbox (e.g. a directory
 * in one storage and a file in another).
 */
public class SandboxItemLocationException extends SandboxItemException {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes the inconsistent item up to SandboxItemException together with the message.
	 */
	public SandboxItemLocationException(SandboxItem item, String message) {
		super(item, message);
	}
}
