/*
 * Lists, counts and writes schedules through JPQL built from a filter, and keeps the scheduler in
 * step with each write and delete. The list and count queries both take their WHERE part from
 * appendWhereConditions, so a count always covers the same schedules as the unpaged list for that
 * filter. A schedule is written to the database first and only then passed to QuartzManager to be
 * rescheduled or unscheduled. Each listed schedule gets its owner loaded through UserDao.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.ScheduleOrder;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.scheduling.QuartzManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * DAO of schedules. Loaded schedules get their owner filled in. A written schedule's trigger is
 * set up in Quartz (the schedule manager and the configuration import create a schedule, then
 * update it for that), a deleted one's removed.
 */
public class ScheduleDao extends AbstractDao<Schedule> {

	/**
	 * Set by injection; while it is null, loadLazyRelations leaves every owner unset instead of
	 * failing.
	 */
	private UserDao userDao;
	private QuartzManager quartzManager;

	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Resource
	public void setQuartzManager(QuartzManager quartzManager) {
		this.quartzManager = quartzManager;
	}

	public List<Schedule> findScheduleList(ScheduleFilter filter, ScheduleOrder order) {
		// Passes -1 for both the first result and the maximum results, the same pair the other
		// unpaged calls in these DAOs use.
		return findScheduleList(filter, order, -1, -1);
	}

	public List<Schedule> findScheduleList(ScheduleFilter filter, ScheduleOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT s FROM Schedule s ");
		appendWhereConditions(filter, jpql, params);
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// Walks the chain of orders from the first one, so keys and desc stay parallel: entry i of
		// each comes from the i-th order. A null order leaves both lists empty.
		for (ScheduleOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "s", keys, desc);
		// The list query takes the same parameters the filter conditions put into params.
		List<Schedule> result = list(jpql.toString(), params, firstResult, maxResults);
		// Fills each result's owner, which a caller of the list would otherwise not get.
		for (Schedule schedule : result) {
			loadLazyRelations(schedule);
		}
		return result;
	}

	public int findSchedulesCount(ScheduleFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(s) FROM Schedule s ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	/**
	 * @return the number of enabled schedules in failing health state
	 */
	public int findFailingSchedulesCount() {
		Map<String, Object> params = new HashMap<>();
		// Disabled schedules are left out even when their stored state is FAILING.
		params.put("state", Trigger.State.FAILING);
		return count("SELECT count(s) FROM Schedule s WHERE s.enabled = true AND s.state = :state", params);
	}

	/**
	 * Writes the status of the schedule's latest task run and its description.
	 */
	public void updateStatus(long scheduleId, Schedule.Status status, String statusDescription) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", scheduleId);
		params.put("status", status);
		// Cuts the description to at most 1024 characters: a 1500-character text is stored as its
		// first 1024, a 1024-character one is kept whole, and null stays null.
		params.put("description", statusDescription != null && statusDescription.length() > 1024 ? statusDescription.substring(0, 1024) : statusDescription);
		execute("UPDATE Schedule s SET s.status = :status, s.statusDescription = :description WHERE s.id = :id", params);
	}

	/**
	 * Writes the schedule.
	 *
	 * @param updateDates when false, the health state fields stored for the schedule (which the
	 *        health monitor writes on its own) are kept instead of the schedule's ones
	 * @throws EntityAlreadyDeletedException when the schedule is not in the database any more
	 */
	public Schedule update(Schedule schedule, boolean updateDates) throws EntityAlreadyDeletedException {
		// Reads the stored row first, both to detect a deleted schedule and to supply its health
		// fields below.
		Schedule stored = getEntityManager().find(Schedule.class, schedule.getId());
		if (stored == null) {
			throw new EntityAlreadyDeletedException("Schedule #" + schedule.getId() + " has already been deleted");
		}
		// With updateDates false, the written schedule takes the stored health fields and version,
		// so this write does not overwrite what the health monitor has stored.
		if (!updateDates) {
			schedule.setChangeToFailure(stored.getChangeToFailure());
			schedule.setChangeToSuccess(stored.getChangeToSuccess());
			schedule.setResetTime(stored.getResetTime());
			schedule.setState(stored.getState());
			schedule.setVersion(stored.getVersion());
		}
		Schedule updated = super.update(schedule);
		// Runs only after the database write has returned, and is given the returned entity rather
		// than the argument.
		quartzManager.reschedule(updated);
		return updated;
	}

	@Override
	public void delete(Schedule schedule) {
		// A schedule already gone from the database is not an error here.
		Schedule stored = getEntityManager().find(Schedule.class, schedule.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
		// Runs whether or not a row was found, so the trigger is removed even when the row is
		// gone.
		quartzManager.unschedule(schedule);
	}

	@Override
	protected void loadLazyRelations(Schedule schedule) {
		// Loads the owner only when an owner id is set and no owner object is present yet, so
		// calling this twice costs no second lookup.
		if (schedule != null && schedule.getOwnerId() != null && schedule.getOwner() == null && userDao != null) {
			schedule.setOwner(userDao.findById(schedule.getOwnerId()));
		}
	}

	private void appendWhereConditions(ScheduleFilter filter, StringBuilder jpql, Map<String, Object> params) {
		// The always-true condition lets each following condition start with AND; with a null
		// filter the query has no restriction at all.
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getId() != null) {
			jpql.append(" AND s.id = :id ");
			params.put("id", filter.getId());
		}
		// An empty exclusion list adds no condition, the same as a null one.
		if (filter.getIdsNotIn() != null && !filter.getIdsNotIn().isEmpty()) {
			jpql.append(" AND s.id NOT IN (:idsNotIn) ");
			params.put("idsNotIn", filter.getIdsNotIn());
		}
		if (filter.getDescription() != null) {
			jpql.append(" AND s.description = :description ");
			params.put("description", filter.getDescription());
		}
		if (filter.getEnabled() != null) {
			jpql.append(" AND s.enabled = :enabled ");
			params.put("enabled", filter.getEnabled());
		}
		if (filter.getState() != null) {
			jpql.append(" AND s.state = :state ");
			params.put("state", filter.getState());
		}
		if (filter.getTaskSandbox() != null) {
			// Matches schedules whose task belongs to the filter sandbox, compared by id.
			jpql.append(" AND s.task.id IN (SELECT t.id FROM Task t WHERE t.sandbox.id = :taskSandboxId) ");
			params.put("taskSandboxId", filter.getTaskSandbox().getId());
		}
		if (filter.getTaskTypeLike() != null) {
			jpql.append(" AND s.task.taskType LIKE :taskTypeLike ");
			params.put("taskTypeLike", filter.getTaskTypeLike());
		}
		// Schedules whose task has no sandbox always pass; the others pass only when their task's
		// sandbox is in the permitted set.
		if (filter.getSandboxesPerm() != null) {
			List<Long> ids = new ArrayList<>();
			filter.getSandboxesPerm().forEach(sb -> ids.add(sb.getId()));
			// The -1 keeps the IN list non-empty. A permitted set with no sandboxes gives just
			// [-1].
			ids.add(-1L);
			jpql.append(" AND (s.task.id NOT IN (SELECT t.id FROM Task t WHERE t.sandbox IS NOT NULL) OR s.task.id IN (SELECT t.id FROM Task t WHERE t.sandbox.id IN (:permSandboxIds))) ");
			params.put("permSandboxIds", ids);
		}
		// The text is trimmed and lowercased and wrapped in % on both sides, and it is matched
		// against the lowercased description or task type. For example, " Nightly " becomes
		// "%nightly%". Blank text adds no condition.
		if (filter.getFullText() != null && !filter.getFullText().trim().isEmpty()) {
			jpql.append(" AND (LOWER(s.description) LIKE :fullText OR LOWER(s.task.taskType) LIKE :fullText) ");
			params.put("fullText", "%" + filter.getFullText().trim().toLowerCase() + "%");
		}
	}
}
