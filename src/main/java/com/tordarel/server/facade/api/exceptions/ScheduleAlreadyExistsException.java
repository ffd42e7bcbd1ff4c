/*
 * A server exception carrying the already-exists marker and only a message, so it can be caught
 * either by its own type or through the marker.
 */
package com.tordarel.server.facade.api.exceptions;

public class ScheduleAlreadyExistsException extends CloverServerException implements AlreadyExistsServerException {
	
	private static final long serialVersionUID = 20240229L;
	
	public ScheduleAlreadyExistsException(String message) {
		super(message);
	}
}
