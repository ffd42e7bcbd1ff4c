/*
 * Persists the events that led to a task run, one row per event in task_log_event. Each row points
 * back at its TaskLog by id.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Event that made a task run; several events may be aggregated into one task log (see
 * ListenerEventAggregator).
 */
@Entity
@Table(name = "task_log_event")
public class TaskLogEvent implements Serializable {

	private static final long serialVersionUID = -2380950138476812014L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * The only writer of the link, since TaskLog maps this column read-only. As a primitive long,
	 * a new event holds 0 until setTaskLogId is called.
	 */
	@Column(name = "task_log_id", nullable = false)
	private long taskLogId;

	/**
	 * The time of the event itself, kept apart from the creation time of the log it belongs to.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "event_time")
	private Date eventTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTaskLogId() {
		return taskLogId;
	}

	public void setTaskLogId(long taskLogId) {
		this.taskLogId = taskLogId;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	@Override
	public String toString() {
		return "TaskLogEvent#" + id + "#" + taskLogId + "#" + eventTime;
	}
}
