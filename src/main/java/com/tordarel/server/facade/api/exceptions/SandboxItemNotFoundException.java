/*
 * A SandboxItemException subtype carrying the not-found marker. Given an item, it keeps the path
 * for the getMessage fallback; given a message alone, it does not.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.facade.api.resp.SandboxItem;

public class SandboxItemNotFoundException extends SandboxItemException implements NotFoundServerException {

	private static final long serialVersionUID = -3068260636156015961L;

	public SandboxItemNotFoundException(SandboxItem item, String message) {
		super(item, message);
	}

	public SandboxItemNotFoundException(String message) {
		super(message);
	}

}
