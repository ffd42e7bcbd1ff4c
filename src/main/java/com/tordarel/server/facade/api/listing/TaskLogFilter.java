/*
 * Holds optional criteria for a task log listing as a mutable bean that callers fill through
 * setters and listing code reads through getters. createCopy gives a field-by-field copy via
 * Object.clone, so a caller can change a copy's scalar fields without touching the original. The
 * list, the array, the dates and the user stay shared between the copy and the original.
 * getStatusesString turns the status array into one comma-separated text value.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Criteria for listing task logs; null fields do not restrict.
 */
public final class TaskLogFilter implements CopySupport<TaskLogFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private List<Long> taskIds;
	/** task logs of the schedule's task */
	private Long scheduleId;
	/** task logs of the listener's task */
	private Long listenerId;
	/** created at or after */
	private Date dateFrom;
	/** created before */
	private Date dateTo;
	/**
	 * Several statuses may be given at once; for example, an array of two statuses yields their
	 * two names joined by a single comma with no spaces in getStatusesString.
	 */
	private TaskLog.Status[] statuses;
	/** substring of the result */
	private String result;
	private Long runId;
	private Task.TaskType taskType;
	/** substring of the event source description */
	private String source;
	/**
	 * Java serialization skips this transient field, so a filter that has been serialized and read
	 * back has executedBy null and no longer restricts by user.
	 */
	private transient User executedBy;
	private String nodeId;
	/** whether the DAO fills in the users of the found task logs */
	private boolean loadRelations = true;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<Long> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getListenerId() {
		return listenerId;
	}

	public void setListenerId(Long listenerId) {
		this.listenerId = listenerId;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public TaskLog.Status[] getStatuses() {
		return statuses;
	}

	public void setStatuses(TaskLog.Status[] statuses) {
		this.statuses = statuses;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public Task.TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(Task.TaskType taskType) {
		this.taskType = taskType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public User getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(User executedBy) {
		this.executedBy = executedBy;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public boolean isLoadRelations() {
		return loadRelations;
	}

	public void setLoadRelations(boolean loadRelations) {
		this.loadRelations = loadRelations;
	}

	/**
	 * @return the statuses as comma separated names, "" when none
	 */
	public String getStatusesString() {
		// Both a null array and an empty array give the empty string, because for an empty array
		// the loop appends nothing.
		if (statuses == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (TaskLog.Status status : statuses) {
			// The builder is empty only before the first name, so a comma goes in front of the
			// second and later names only.
			if (sb.length() > 0) {
				sb.append(",");
			}
			// StringBuilder.append(Object) writes the status's toString, and writes the text null
			// for a null element.
			sb.append(status);
		}
		return sb.toString();
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public TaskLogFilter createCopy() {
		try {
			// Object.clone copies every field's value, including the array and list references.
			// The class implements Cloneable, so the catch branch does not run.
			return (TaskLogFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "TaskLogFilter[" + "id=" + id + ", " + "taskIds=" + taskIds + ", " + "scheduleId=" + scheduleId + ", " + "listenerId=" + listenerId + ", " + "dateFrom=" + dateFrom + ", " + "dateTo=" + dateTo + ", " + "statuses=" + statuses + ", " + "result=" + result + ", " + "runId=" + runId + ", " + "taskType=" + taskType + ", " + "source=" + source + ", " + "executedBy=" + executedBy + ", " + "nodeId=" + nodeId + ", " + "loadRelations=" + loadRelations + "]";
	}
}
