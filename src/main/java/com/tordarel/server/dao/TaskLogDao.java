/*
 * Queries and maintains task log rows with JPQL assembled at run time. The listing, count, index
 * and delete methods all build their WHERE clause through appendWhereConditions, so for one filter
 * they select the same rows, and their ordering goes through appendOrderBy. The health monitor
 * query builds its own conditions instead and returns TaskLogUnique projections carrying the time
 * of each log's latest event. Several methods write with bulk JPQL statements through execute
 * rather than through managed entities.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogForHealthMonitorFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLogUnique;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of task logs (runs of the tasks of schedules and event listeners).
 */
public class TaskLogDao extends AbstractDao<TaskLog> {

	public List<TaskLog> findTaskLogs(TaskLogFilter filter, TaskLogOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT tl FROM TaskLog tl ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		return list(jpql.toString(), params, firstResult, maxResults);
	}

	public int findTaskLogsCount(TaskLogFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(tl) FROM TaskLog tl ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	/**
	 * @return 0-based position of the task log in the filtered and ordered list, -1 when it does
	 *         not match the filter
	 */
	public int findTaskLogIndex(TaskLogFilter filter, TaskLogOrder order, long taskLogId) {
		Map<String, Object> params = new HashMap<>();
		// Only ids are selected, yet every matching id is loaded, so the cost grows with the size
		// of the filtered list; with ids [9, 7, 4] and taskLogId 7 the result is 1.
		StringBuilder jpql = new StringBuilder("SELECT tl.id FROM TaskLog tl ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		List<Long> ids = list(jpql.toString(), params, -1, -1);
		return ids.indexOf(taskLogId);
	}

	/**
	 * Deletes the task logs (and their events) matching the filter, at most limit of them (the
	 * oldest first; negative: all).
	 * @return the number of deleted task logs
	 */
	public int delete(TaskLogFilter filter, int limit) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT tl.id FROM TaskLog tl ");
		appendWhereConditions(filter, jpql, params);
		// Ascending id order means a limit keeps the lowest ids.
		jpql.append(" ORDER BY tl.id ASC");
		List<Long> ids = list(jpql.toString(), params, -1, limit);
		// For each chunk, events are deleted before their task logs, so no event is left holding
		// the id of a removed log.
		for (List<Long> chunk : DaoHelper.splitParameterList(ids)) {
			Map<String, Object> p = new HashMap<>();
			p.put("ids", chunk);
			execute("DELETE FROM TaskLogEvent e WHERE e.taskLogId IN (:ids)", p);
			execute("DELETE FROM TaskLog tl WHERE tl.id IN (:ids)", p);
		}
		// The count is of the ids selected above, not of the rows the delete statements report.
		return ids.size();
	}

	/**
	 * Writes what is known once the task has started (the run id, the start time, the node).
	 */
	public void updateTaskLogAfterStart(TaskLog log) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", log.getId());
		params.put("runId", log.getRunId());
		params.put("started", log.getStarted());
		params.put("nodeId", log.getNodeId());
		params.put("status", log.getStatus());
		// A bulk update writes straight to the database; a TaskLog already loaded into the
		// persistence context keeps its old values until it is reloaded.
		execute("UPDATE TaskLog tl SET tl.runId = :runId, tl.started = :started, tl.nodeId = :nodeId, tl.status = :status WHERE tl.id = :id", params);
	}

	/**
	 * @return the latest task log of the task, or null
	 */
	public TaskLog findLastByTaskId(long taskId) {
		Map<String, Object> params = new HashMap<>();
		params.put("taskId", taskId);
		// Descending id order with one result gives the log with the highest id.
		List<TaskLog> result = list("SELECT tl FROM TaskLog tl WHERE tl.taskId = :taskId ORDER BY tl.id DESC", params, -1, 1);
		return result.isEmpty() ? null : result.get(0);
	}

	public boolean isTaskLogPresent(long taskLogId) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", taskLogId);
		return count("SELECT count(tl) FROM TaskLog tl WHERE tl.id = :id", params) > 0;
	}

	/**
	 * Detaches the task log from the persistence context.
	 */
	public void detach(TaskLog taskLog) {
		// The contains check limits detaching to instances the entity manager is managing.
		if (getEntityManager().contains(taskLog)) {
			getEntityManager().detach(taskLog);
		}
	}

	/**
	 * Marks the task logs still running on the node (left so by a node that went down) as unknown.
	 *
	 * @param nodeId the node whose running task logs are resolved
	 * @return the number of resolved task logs
	 */
	public int solveUnresolvedTaskLogs(String nodeId) {
		Map<String, Object> params = new HashMap<>();
		params.put("unknown", TaskLog.Status.UNKNOWN);
		params.put("running", TaskLog.Status.RUNNING);
		params.put("nodeId", nodeId);
		// Every matched log gets the same finish time, taken when the method is called.
		params.put("finished", new Date());
		// Only logs still RUNNING on that node change; the returned number is the update count of
		// the statement.
		return execute("UPDATE TaskLog tl SET tl.status = :unknown, tl.finished = :finished WHERE tl.status = :running AND tl.nodeId = :nodeId", params);
	}

	/**
	 * @return task logs of schedule or listener tasks created after the bound, plus the wanted
	 *         running ones, with the time of their latest event
	 */
	public List<TaskLogUnique> findTaskLogsForHealthMonitor(TaskLogForHealthMonitorFilter filter, TaskLogOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		// The constructor expression builds a TaskLogUnique per row; the subquery supplies the
		// latest event time, which is null for a log with no events.
		StringBuilder jpql = new StringBuilder("SELECT NEW com.tordarel.server.persistent.TaskLogUnique(tl.id, tl.taskId, tl.status, tl.created, tl.finished, tl.runId, "
				+ "(SELECT max(e.eventTime) FROM TaskLogEvent e WHERE e.taskLogId = tl.id)) FROM TaskLog tl WHERE 1=1 ");
		if (filter != null) {
			// SCHEDULE or LISTENER keeps only tasks owned by a schedule or an event listener; any
			// other value adds no condition.
			if (filter.getBoundBy() == TaskLogForHealthMonitorFilter.BoundBy.SCHEDULE) {
				jpql.append(" AND tl.taskId IN (SELECT s.task.id FROM Schedule s) ");
			} else if (filter.getBoundBy() == TaskLogForHealthMonitorFilter.BoundBy.LISTENER) {
				jpql.append(" AND tl.taskId IN (SELECT el.task.id FROM AbstractEventListener el) ");
			}
			boolean hasIds = filter.getInclIds() != null && !filter.getInclIds().isEmpty();
			if (filter.getCreatedFromExclusive() != null) {
				// The included ids widen the created bound: with a bound of 10:00 and ids {5}, log
				// 5 created at 09:00 is still returned. Without a bound the ids are not used at
				// all.
				jpql.append(" AND (tl.created > :createdFrom").append(hasIds ? " OR tl.id IN (:inclIds)) " : ") ");
				params.put("createdFrom", filter.getCreatedFromExclusive());
				if (hasIds) {
					params.put("inclIds", new ArrayList<>(filter.getInclIds()));
				}
			}
		}
		if (order != null) {
			// Only the first order of the chain is applied here, unlike appendOrderBy; a null
			// order adds no ORDER BY.
			jpql.append(" ORDER BY tl.").append(order.getOrderBy().persistentPropertyName()).append(order.isDescending() ? " DESC" : " ASC");
		}
		return list(jpql.toString(), params, firstResult, maxResults);
	}

	private void appendWhereConditions(TaskLogFilter filter, StringBuilder jpql, Map<String, Object> params) {
		// A null filter leaves only the always-true condition, so every row matches.
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getId() != null) {
			jpql.append(" AND tl.id = :id ");
			params.put("id", filter.getId());
		}
		if (filter.getTaskIds() != null && !filter.getTaskIds().isEmpty()) {
			jpql.append(" AND tl.taskId IN (:taskIds) ");
			params.put("taskIds", filter.getTaskIds());
		}
		if (filter.getScheduleId() != null) {
			jpql.append(" AND tl.taskId IN (SELECT s.task.id FROM Schedule s WHERE s.id = :scheduleId) ");
			params.put("scheduleId", filter.getScheduleId());
		}
		if (filter.getListenerId() != null) {
			jpql.append(" AND tl.taskId IN (SELECT el.task.id FROM AbstractEventListener el WHERE el.id = :listenerId) ");
			params.put("listenerId", filter.getListenerId());
		}
		// dateFrom is inclusive and dateTo exclusive, so consecutive ranges never count a log
		// twice.
		if (filter.getDateFrom() != null) {
			jpql.append(" AND tl.created >= :dateFrom ");
			params.put("dateFrom", filter.getDateFrom());
		}
		if (filter.getDateTo() != null) {
			jpql.append(" AND tl.created < :dateTo ");
			params.put("dateTo", filter.getDateTo());
		}
		if (filter.getStatuses() != null && filter.getStatuses().length > 0) {
			jpql.append(" AND tl.status IN (:statuses) ");
			// The status array is wrapped as a list so it can bind to the IN parameter; an empty
			// array adds nothing.
			params.put("statuses", Arrays.asList(filter.getStatuses()));
		}
		// Result and source are case-insensitive substring tests and are not trimmed, so
		// surrounding spaces must appear in the stored text.
		if (filter.getResult() != null && !filter.getResult().isEmpty()) {
			jpql.append(" AND LOWER(tl.result) LIKE :result ");
			params.put("result", "%" + filter.getResult().toLowerCase() + "%");
		}
		if (filter.getRunId() != null) {
			jpql.append(" AND tl.runId = :runId ");
			params.put("runId", filter.getRunId());
		}
		if (filter.getTaskType() != null) {
			jpql.append(" AND tl.taskType = :taskType ");
			params.put("taskType", filter.getTaskType());
		}
		if (filter.getSource() != null && !filter.getSource().isEmpty()) {
			jpql.append(" AND LOWER(tl.eventSourceDescription) LIKE :source ");
			params.put("source", "%" + filter.getSource().toLowerCase() + "%");
		}
		if (filter.getExecutedBy() != null) {
			jpql.append(" AND tl.userId = :userId ");
			// The user is matched by id only.
			params.put("userId", filter.getExecutedBy().getId());
		}
		if (filter.getNodeId() != null) {
			jpql.append(" AND tl.nodeId = :nodeId ");
			params.put("nodeId", filter.getNodeId());
		}
	}

	private void appendOrderBy(TaskLogOrder order, StringBuilder jpql) {
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// Walks the order chain, collecting each key with its direction at the same index.
		for (TaskLogOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "tl", keys, desc);
	}
}
