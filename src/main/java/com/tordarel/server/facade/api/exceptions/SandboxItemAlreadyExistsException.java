/*
 * A sandbox item exception that also carries the AlreadyExistsServerException marker. Its only
 * constructor takes an item, so the item's storage path is always recorded.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.facade.api.resp.SandboxItem;

public class SandboxItemAlreadyExistsException extends SandboxItemException implements AlreadyExistsServerException {

	private static final long serialVersionUID = -6853023262659397656L;

	public SandboxItemAlreadyExistsException(SandboxItem item, String message) {
		super(item, message);
	}
}
