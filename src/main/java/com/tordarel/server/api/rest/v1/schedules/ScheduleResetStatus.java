/*
 * Reference to a schedule's reset-status sub-resource, formed by nesting the reset path under that
 * schedule id's reference.
 */
package com.tordarel.server.api.rest.v1.schedules;

import com.tordarel.server.api.common.rest.ResourceReference;

public class ScheduleResetStatus extends ResourceReference {
	private static final long serialVersionUID = 1L;
	public static final String RESET_STATUS_PATH = "/reset-status";

	public ScheduleResetStatus(long scheduleId) {
		super(new ScheduleReference(scheduleId), RESET_STATUS_PATH);
	}
}
