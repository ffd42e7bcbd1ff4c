package com.tordarel.server.persistent;

import java.io.Serializable;

/**
 * A schedule with what the GUI shows next to it: whether the task of its latest run failed.
 * Assembled by ScheduleDetailDao, not an entity.
 */
public class ScheduleDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private Schedule schedule;

	private boolean lastTaskFailed;

	/**
	 * Leaves schedule null and lastTaskFailed false until the setters run, so getSchedule may
	 * return null.
	 */
	public ScheduleDetail() {
	}

	/**
	 * Keeps a reference to the given schedule, not a copy.
	 */
	public ScheduleDetail(Schedule schedule, boolean lastTaskFailed) {
		this.schedule = schedule;
		this.lastTaskFailed = lastTaskFailed;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * @return true when the task log of the schedule's latest run ended with an error
	 */
	public boolean isLastTaskFailed() {
		return lastTaskFailed;
	}

	public void setLastTaskFailed(boolean lastTaskFailed) {
		this.lastTaskFailed = lastTaskFailed;
	}
}
