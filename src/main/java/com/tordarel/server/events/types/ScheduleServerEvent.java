/*
 * Records that a schedule fired, as a one-time or periodic type, together with whether it fired on
 * this node. The schedule itself is attached after construction. getProperties adds the type, the
 * schedule id and description, and the user's name and id on top of the base properties. Each of
 * these groups is skipped when its source is null, so a task only sees known values. The
 * description and toString both allow a missing schedule.
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.Schedule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Event fired when a schedule is due.
 */
public class ScheduleServerEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 5988073237768853015L;

	public enum ScheduleEventType {
		/** a one-time schedule fired */
		SCHEDULE_ONETIME,
		/** a periodic schedule fired */
		SCHEDULE_PERIODIC
	}

	public static final String EVENT_SCHEDULE_EVENT_TYPE = "EVENT_SCHEDULE_EVENT_TYPE";
	public static final String EVENT_SCHEDULE_ID = "EVENT_SCHEDULE_ID";
	public static final String EVENT_SCHEDULE_DESCRIPTION = "EVENT_SCHEDULE_DESCRIPTION";
	/**
	 * Same key strings as the user keys of job events, so a task reads the user the same way from
	 * either event.
	 */
	public static final String EVENT_USERNAME = "EVENT_USERNAME";
	public static final String EVENT_USER_ID = "EVENT_USER_ID";

	/**
	 * Names of the properties a schedule event passes to its task.
	 */
	public static final List<String> SCHEDULE_EVENT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			EVENT_SCHEDULE_EVENT_TYPE, EVENT_SCHEDULE_ID, EVENT_SCHEDULE_DESCRIPTION, EVENT_USERNAME, EVENT_USER_ID));

	private final ScheduleEventType type;

	/** {@code true} when the schedule fired on this (server) node */
	private final boolean serverNode;

	private Schedule schedule;

	/**
	 * The type is not checked; a null type is left out of the properties and prints as "null" in
	 * the descriptions.
	 */
	public ScheduleServerEvent(ScheduleEventType type, boolean serverNode) {
		this.type = type;
		this.serverNode = serverNode;
	}

	public ScheduleEventType getType() {
		return type;
	}

	public boolean isServerNode() {
		return serverNode;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	/**
	 * Set after construction; until then the properties carry no schedule id or description.
	 */
	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	@Override
	public Properties getProperties() {
		Properties props = super.getProperties();
		if (type != null) {
			props.setProperty(EVENT_SCHEDULE_EVENT_TYPE, type.name());
		}
		if (schedule != null) {
			props.setProperty(EVENT_SCHEDULE_ID, String.valueOf(schedule.getId()));
			if (schedule.getDescription() != null) {
				props.setProperty(EVENT_SCHEDULE_DESCRIPTION, schedule.getDescription());
			}
		}
		if (getUser() != null) {
			props.setProperty(EVENT_USERNAME, getUser().getUsername());
			props.setProperty(EVENT_USER_ID, String.valueOf(getUser().getId()));
		}
		return props;
	}

	@Override
	public String getSourceDescription() {
		// Without a schedule this gives "Schedule  SCHEDULE_PERIODIC" with two spaces; schedule 7
		// described "Nightly" gives "Schedule [7] Nightly SCHEDULE_PERIODIC".
		return "Schedule " + (schedule != null ? "[" + schedule.getId() + "] " + schedule.getDescription() : "") + " " + type;
	}

	@Override
	public String toString() {
		return "ScheduleServerEvent[type=" + type + ", schedule=" + (schedule != null ? schedule.getId() : null) + "]";
	}
}
