/*
 * Non-standard HTTP status codes with reason phrases for application-specific errors; the value is
 * the numeric code sent to the client.
 */
package com.tordarel.server.api.common.rest;

public enum CustomHttpStatus {
	MAX_COLUMNS_EXCEEDED(460, "Max columns exceeded"),
	MAX_WRANGLER_USERS_EXCEEDED(461, "Max wrangler users exceeded"),
	INVALID_TARGET_MAPPING(462, "Invalid target mapping"),
	MAX_DATA_MANAGER_USERS_EXCEEDED(463, "Max data manager users exceeded"),
	DATA_MANAGER_STORAGE_NOT_CONFIGURED(464, "Data Manager Storage not configured"),
	/**
	 * Unlike the 460-464 group, this code sits in the 44x range.
	 */
	SESSION_EXPIRED(441, "Session expired on server");

	private final int value;
    private final String reasonPhrase;
	
	private CustomHttpStatus(int value, String reasonPhrase) {
		this.value = value;
        this.reasonPhrase = reasonPhrase;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getReasonPhrase() {
		return reasonPhrase;
	}
	
}
