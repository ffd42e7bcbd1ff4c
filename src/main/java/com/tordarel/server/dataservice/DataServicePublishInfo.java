package com.tordarel.server.dataservice;

import com.tordarel.server.worker.commons.facade.api.Message;

import java.io.Serializable;

/**
 * Serializable holder for the outcome of a data service publish: the failed flag, the published
 * flag, and an optional message.
 */
public class DataServicePublishInfo implements Serializable {
	
	/**
	 * Java serialization looks only for a field named serialVersionUID, so this constant does not
	 * act as the serial version.
	 */
	private static final long SERIAL_VERSION_UID = 1L;
	
	private boolean failed;
	private boolean published;
	private Message message;
	
	/**
	 * @return the failed
	 */
	public boolean isFailed() {
		return failed;
	}
	
	/**
	 * @param failed the failed to set
	 */
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	
	/**
	 * @return the published
	 */
	public boolean isPublished() {
		return published;
	}
	
	/**
	 * @param published the published to set
	 */
	public void setPublished(boolean published) {
		this.published = published;
	}
	
	/**
	 * @return the message
	 */
	public Message getMessage() {
		return message;
	}
	
	/**
	 * @param message the message to set
	 */
	public void setMessage(Message message) {
		this.message = message;
	}
	
}
