/*
 * Wraps a scheduling failure with a message and its cause. QuartzManager throws it when Quartz
 * rejects a trigger or a cron expression fails to parse.
 */
package com.tordarel.server.scheduling;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

public class SchedulingException extends CloverServerException {

	private static final long serialVersionUID = -1605258084602705200L;

	public SchedulingException(String message, Throwable cause) {
		super(message, cause);
	}

}
