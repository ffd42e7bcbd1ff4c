/*
 * Persists one task run in task_log and exports it as XML. The creation time is stamped on first
 * persist unless already set, and the other values come through setters; two of them cut long text
 * to the column lengths. The events behind the run live in task_log_event rows that point back at
 * the log, and deleting the log deletes them. createCopy gives a copy with its own dates, and
 * equality rests on the generated id alone.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Type;

/**
 * Record of one run of a task (started by a schedule or an event listener): when it ran, on which
 * node, with which result.
 */
@Entity
@Table(name = "task_log")
@XmlRootElement(name = "taskLog")
@XmlType(name = "taskLog")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskLog implements CopySupport<TaskLog>, Serializable, Cloneable {

	private static final long serialVersionUID = 6190862418120569317L;

	@XmlType(name = "taskLogStatus", namespace = "http://tordarel.com/server/data")
	public static enum Status {
		/** the task is running */
		RUNNING("Running"),
		/** the task finished successfully */
		FINISHED_OK("Finished OK"),
		/** the task failed */
		ERROR("Error"),
		/** the result of the task is not known, e.g. the node running it went down */
		UNKNOWN("Unknown");

		private final String label;

		private Status(String label) {
			this.label = label;
		}

		/**
		 * @return the name of the status shown to users
		 */
		public String getLabel() {
			return label;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Held as a plain id rather than a mapped relation, so loading a log never loads its task.
	 */
	@Column(name = "task_id")
	private Long taskId;

	/**
	 * Stored as the constant name, so renaming a TaskType constant leaves old rows that no longer
	 * map; the same holds for status.
	 */
	@Column(name = "task_type", length = 32)
	@Enumerated(EnumType.STRING)
	private Task.TaskType taskType;

	@Column(name = "status", length = 32)
	@Enumerated(EnumType.STRING)
	private Status status;

	@Column(name = "result", length = 512)
	private String result;

	/**
	 * A Lob with Hibernate's text type; unlike result, its setter does not shorten the value.
	 */
	@Lob
	@Column(name = "result_description", length = 256000)
	@Type(type = "org.hibernate.type.TextType")
	private String resultDescription;

	@Column(name = "event_source_description", length = 1024)
	private String eventSourceDescription;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created")
	private Date created;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "started")
	private Date started;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "finished")
	private Date finished;

	@Column(name = "node_id", length = 64)
	private String nodeId;

	@Column(name = "node_run_id")
	private Long nodeRunId;

	@Column(name = "run_id")
	private Long runId;

	@Column(name = "user_id")
	private Long userId;

	@Transient
	private transient User user;

	/**
	 * With insertable and updatable false, this side never writes task_log_id; the link is set
	 * through TaskLogEvent.setTaskLogId. CascadeType.REMOVE deletes the events together with the
	 * log.
	 */
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
	@JoinColumn(name = "task_log_id", insertable = false, updatable = false)
	private Set<TaskLogEvent> events;

	@PrePersist
	protected void onCreate() {
		// Keeps a creation time set beforehand, such as one copied from another log; otherwise it
		// stamps the persist time.
		if (created == null) {
			created = new Date();
		}
	}

	@XmlElement
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlElement
	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	@XmlElement
	public Task.TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(Task.TaskType taskType) {
		this.taskType = taskType;
	}

	@XmlElement
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@XmlElement
	public String getResult() {
		return result;
	}

	/**
	 * Long results are cut to the column length.
	 */
	public void setResult(String result) {
		// For example, a 600-character message keeps its first 512 characters, while null and
		// shorter values are stored as given.
		this.result = result != null && result.length() > 512 ? result.substring(0, 512) : result;
	}

	@XmlElement
	public String getResultDescription() {
		return resultDescription;
	}

	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}

	@XmlElement
	public String getEventSourceDescription() {
		return eventSourceDescription;
	}

	public void setEventSourceDescription(String eventSourceDescription) {
		// Applies the same rule as setResult, with the 1024-character column limit.
		this.eventSourceDescription = eventSourceDescription != null && eventSourceDescription.length() > 1024
				? eventSourceDescription.substring(0, 1024) : eventSourceDescription;
	}

	@XmlElement
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@XmlElement
	public Date getStarted() {
		return started;
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	@XmlElement
	public Date getFinished() {
		return finished;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	@XmlElement
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Long getNodeRunId() {
		return nodeRunId;
	}

	public void setNodeRunId(Long nodeRunId) {
		this.nodeRunId = nodeRunId;
	}

	@XmlElement
	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@XmlTransient
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user and the persisted user id.
	 */
	public void setUser(User user) {
		this.user = user;
		// A null user clears only the object; the stored userId stays as it was.
		if (user != null) {
			this.userId = user.getId();
		}
	}

	public Set<TaskLogEvent> getEvents() {
		// Created on demand so callers can add events without a null check; this also replaces a
		// null set through setEvents.
		if (events == null) {
			events = new HashSet<>();
		}
		return events;
	}

	public void setEvents(Set<TaskLogEvent> events) {
		this.events = events;
	}

	/**
	 * Shallow copy; the dates are copied, the user and the events are shared.
	 */
	@Override
	public TaskLog createCopy() {
		try {
			TaskLog copy = (TaskLog) super.clone();
			copy.created = CopyUtil.copyDate(created);
			copy.started = CopyUtil.copyDate(started);
			copy.finished = CopyUtil.copyDate(finished);
			return copy;
		} catch (CloneNotSupportedException e) {
			// This cannot happen, since TaskLog implements Cloneable; the exception is wrapped
			// only because clone declares it as checked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// Equality and hash use only the id, so two objects for the same row match even when their
		// other fields differ.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares getClass rather than using instanceof, so an instance of a subclass never
		// equals a TaskLog of the exact class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((TaskLog) obj).id;
	}

	@Override
	public String toString() {
		return "TaskLog#" + id + "#task:" + taskId + "#" + status;
	}
}
