/*
 * The shared base exception for sandbox item operations, which can remember the full storage path
 * of the item involved. The constructors that take an item store that path. getMessage falls back
 * to the path when the message is empty.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.worker.commons.facade.api.Message;

import org.jetel.util.string.StringUtils;

/**
 * Almost all exceptions related to sandboxItem operations.
 *
 */
public class SandboxItemException extends CloverServerException {
	
	private static final long serialVersionUID = 71128628145665627L;
	
	/**
	 * Stays null when a message-only constructor is used, which turns off the getMessage fallback.
	 */
	protected String itemPath = null;
	
	public SandboxItemException(String message) {
		super(message);
	}
	
	public SandboxItemException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SandboxItemException(SandboxItem item, String message) {
		this (message);
		// The item must be non-null, since getFullStoragePath is called on it.
		this.itemPath = item.getFullStoragePath();
	}

	/**
	 * Uses the Message's exception text as this exception's message, then records the item path as
	 * above.
	 */
	public SandboxItemException(SandboxItem item, Message message) {
		this (item, message.getExceptionMessage());
	}
	
	/**
	 * For example, an empty message with path "dir/job.grf" returns "dir/job.grf". If the path is
	 * empty too, the original message, possibly null or empty, is returned.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (StringUtils.isEmpty(message) && ! StringUtils.isEmpty(itemPath)) {
			return itemPath;
		} else {
			return message;
		}
	}
}
