package com.tordarel.server.dao;

import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.TaskLog;

import javax.annotation.Resource;

/**
 * Reads schedules with their details (see {@link ScheduleDetail}).
 */
public class ScheduleDetailDao extends AbstractDao<Schedule> {

	private ScheduleDao scheduleDao;
	private TaskLogDao taskLogDao;

	@Resource
	public void setScheduleDao(ScheduleDao scheduleDao) {
		this.scheduleDao = scheduleDao;
	}

	@Resource
	public void setTaskLogDao(TaskLogDao taskLogDao) {
		this.taskLogDao = taskLogDao;
	}

	/**
	 * @return the schedule with the id and whether its latest task run failed, or null when there
	 *         is no such schedule
	 */
	public ScheduleDetail findScheduleDetail(Long scheduleId) {
		// A null id gives null without a query.
		if (scheduleId == null) {
			return null;
		}
		Schedule schedule = scheduleDao.findById(scheduleId);
		if (schedule == null) {
			return null;
		}
		// A schedule without a task, or whose task has no log yet, counts as not failed.
		boolean lastTaskFailed = false;
		if (schedule.getTask() != null) {
			TaskLog last = taskLogDao.findLastByTaskId(schedule.getTask().getId());
			// UNKNOWN counts as a failure just like ERROR.
			lastTaskFailed = last != null && (last.getStatus() == TaskLog.Status.ERROR || last.getStatus() == TaskLog.Status.UNKNOWN);
		}
		return new ScheduleDetail(schedule, lastTaskFailed);
	}
}
