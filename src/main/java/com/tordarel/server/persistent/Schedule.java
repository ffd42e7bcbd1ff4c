/*
 * Persists a schedule and its XML form, and also acts as a health-monitor trigger that carries the
 * run results, the health state and the alert level. The configuration fields (timing, cron
 * expression, misfire handling, task, health configuration) are what isIdentic compares. Run
 * results such as lastEvent, nextEvent, status and the two truncated texts have no XmlElement
 * getter, so they stay out of the XML and out of isIdentic. Equals, hashCode and the trigger key
 * rest only on the generated id. The task and the health configuration cascade with the schedule,
 * and createCopy gives the copy its own task so it can be edited apart from the original.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.healthmonitor.TriggerKey;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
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

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

/**
 * Schedule: runs its task once at the start time (onetime), periodically by an interval, or by a
 * cron expression. It is a {@link Trigger} watched by the health monitor.
 */
@Entity
@Table(name = "schedule")
@XmlRootElement(name = "schedule")
@XmlType(name = "schedule", propOrder = { "longId", "description", "ownerUsername", "enabled", "onetime", "intervalPeriodicity",
		"startTime", "endTime", "interval", "intervalUnit", "cronExpression", "fireMisfired", "task", "healthConfiguration", "alertLevel" })
@XmlAccessorType(XmlAccessType.NONE)
public class Schedule implements CopySupport<Schedule>, IdentitySupport.IdentityTestSupport, Trigger, IToStringComplete, Serializable, Cloneable {

	private static final long serialVersionUID = -3021447830652291717L;

	/**
	 * Status of the schedule's latest task run.
	 */
	@XmlType(name = "scheduleStatus", namespace = "http://tordarel.com/server/data")
	public static enum Status {
		/** the task is running */
		RUNNING,
		/** the latest task run succeeded */
		WORKING,
		/** the latest task run failed */
		FAILING
	}

	// Primitive id, so a schedule that is not stored yet has id 0; equals, hashCode and
	// getTriggerKey all read it.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "description", length = 255)
	private String description;

	@Column(name = "owner_id")
	private Long ownerId;

	// Not persisted and, being a Java transient field, not serialized either; after
	// deserialization only ownerId and ownerUsername remain.
	@Transient
	private transient User owner;

	// Lives in memory and XML only, not in the table; unlike owner it is serialized, so the name
	// outlives a deserialization.
	@Transient
	private String ownerUsername;

	// Booleans in this class map to INT columns through columnDefinition; a new schedule starts
	// enabled.
	@Column(name = "enabled_switch", columnDefinition = "INT", nullable = false)
	private boolean enabled = true;

	@Column(name = "onetime", columnDefinition = "INT", nullable = false)
	private boolean onetime;

	@Column(name = "interval_periodicity", columnDefinition = "INT", nullable = false)
	private boolean intervalPeriodicity;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_time")
	private Date endTime;

	@Column(name = "time_interval")
	private int interval;

	// Stored by enum name in a 32-character column; MINUTES until another unit is set.
	@Column(name = "interval_unit", length = 32)
	@Enumerated(EnumType.STRING)
	private TimeUnit intervalUnit = TimeUnit.MINUTES;

	@Column(name = "cron_expression", length = 255)
	private String cronExpression;

	@Column(name = "fire_misfired", columnDefinition = "INT", nullable = false)
	private boolean fireMisfired;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_event")
	private Date lastEvent;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "next_event")
	private Date nextEvent;

	// With XmlAccessType.NONE and no XmlElement getter, status and the other run results never
	// appear in the XML form.
	@Column(name = "status", length = 32)
	@Enumerated(EnumType.STRING)
	private Status status;

	// Column length matches the truncation done in setStatusDescription.
	@Column(name = "status_description", length = 1024)
	private String statusDescription;

	@Column(name = "last_task_log_result", length = 512)
	private String lastTaskLogResult;

	/** the task is saved and deleted with the schedule */
	@OneToOne(optional = false, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "task_id", nullable = false)
	@Fetch(FetchMode.JOIN)
	private Task task;

	@Column(name = "change_to_failure")
	private Instant changeToFailure;

	@Column(name = "change_to_success")
	private Instant changeToSuccess;

	@Column(name = "reset_time")
	private Instant resetTime;

	// Health state starts as WORKING; isFailing and hasWarning read it.
	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	private State state = State.WORKING;

	/** written on insert; later changes go through the health state update, see ScheduleState */
	@Column(name = "optlock", insertable = true, updatable = false)
	private long version;

	// Loaded eagerly and saved, deleted and orphan-removed with the schedule; createCopy leaves
	// this reference shared.
	@OneToOne(optional = false, cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "health_configuration_id", nullable = false)
	private HealthConfiguration healthConfiguration;

	// Inverse side of the Monitor mapping: under JPA the link rows are written from
	// Monitor.schedules, so changing only this set does not change the table.
	@ManyToMany(mappedBy = "schedules")
	private Set<Monitor> monitors;

	// Defaults to MEDIUM; stored by enum name and may not be null.
	@Column(name = "alert_level", length = 32, nullable = false)
	@Enumerated(EnumType.STRING)
	private AlertLevel alertLevel = AlertLevel.MEDIUM;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		// XML may omit the id; null maps to 0, the id of an unsaved schedule.
		this.id = longId == null ? 0 : longId;
	}

	@XmlElement
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the description, which names the schedule
	 */
	@Override
	public String getName() {
		return description;
	}

	public void setName(String name) {
		this.description = name;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	@XmlTransient
	public User getOwner() {
		return owner;
	}

	/**
	 * Sets the owner together with the persisted owner id and the owner name used in XML.
	 */
	public void setOwner(User owner) {
		this.owner = owner;
		// A null owner clears only the transient reference; the previous ownerId and ownerUsername
		// stay.
		if (owner != null) {
			this.ownerId = owner.getId();
			this.ownerUsername = owner.getUsername();
		}
	}

	@XmlElement
	public String getOwnerUsername() {
		// Falls back to the owner's name when the field is null, e.g. after setOwnerUsername(null)
		// while an owner is still set.
		if (ownerUsername == null && owner != null) {
			return owner.getUsername();
		}
		return ownerUsername;
	}

	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	@Override
	@XmlElement
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@XmlElement
	public boolean isOnetime() {
		return onetime;
	}

	public void setOnetime(boolean onetime) {
		this.onetime = onetime;
	}

	@XmlElement
	public boolean isIntervalPeriodicity() {
		return intervalPeriodicity;
	}

	public void setIntervalPeriodicity(boolean intervalPeriodicity) {
		this.intervalPeriodicity = intervalPeriodicity;
	}

	@XmlElement
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@XmlElement
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	@XmlElement
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	@XmlElement
	public TimeUnit getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(TimeUnit intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	@XmlElement
	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	@XmlElement
	public boolean isFireMisfired() {
		return fireMisfired;
	}

	public void setFireMisfired(boolean fireMisfired) {
		this.fireMisfired = fireMisfired;
	}

	public Date getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(Date lastEvent) {
		this.lastEvent = lastEvent;
	}

	public Date getNextEvent() {
		return nextEvent;
	}

	public void setNextEvent(Date nextEvent) {
		this.nextEvent = nextEvent;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		// Cuts the text to the 1024-character column: a 1500-character text keeps its first 1024
		// characters; null passes through unchanged.
		this.statusDescription = statusDescription != null && statusDescription.length() > 1024
				? statusDescription.substring(0, 1024) : statusDescription;
	}

	public String getLastTaskLogResult() {
		return lastTaskLogResult;
	}

	public void setLastTaskLogResult(String lastTaskLogResult) {
		// Same rule for the 512-character column: longer texts keep their first 512 characters.
		this.lastTaskLogResult = lastTaskLogResult != null && lastTaskLogResult.length() > 512
				? lastTaskLogResult.substring(0, 512) : lastTaskLogResult;
	}

	@XmlElement
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	@Override
	public TriggerKey getTriggerKey() {
		// Built from the id alone, so an unsaved schedule yields the key for id 0.
		return TriggerKey.createSchedule(id);
	}

	@Override
	public Instant getChangeToFailure() {
		return changeToFailure;
	}

	@Override
	public void setChangeToFailure(Instant changeToFailure) {
		this.changeToFailure = changeToFailure;
	}

	@Override
	public Instant getChangeToSuccess() {
		return changeToSuccess;
	}

	@Override
	public void setChangeToSuccess(Instant changeToSuccess) {
		this.changeToSuccess = changeToSuccess;
	}

	@Override
	public Instant getResetTime() {
		return resetTime;
	}

	@Override
	public void setResetTime(Instant resetTime) {
		this.resetTime = resetTime;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * @return true when the schedule is enabled and its health state is failing
	 */
	public boolean isFailing() {
		// A disabled schedule never counts as failing, whatever its stored state.
		return isEnabled() && State.FAILING == getState();
	}

	@Override
	public boolean hasWarning() {
		// A warning means the state is still WORKING but a change-to-failure time is already
		// recorded; a FAILING state never gives a warning.
		return State.WORKING == getState() && getChangeToFailure() != null;
	}

	@Override
	@XmlElement
	public HealthConfiguration getHealthConfiguration() {
		return healthConfiguration;
	}

	@Override
	public void setHealthConfiguration(HealthConfiguration healthConfiguration) {
		this.healthConfiguration = healthConfiguration;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public void setVersion(long version) {
		this.version = version;
	}

	@Override
	public boolean isTaskInExecutionHistory() {
		// Only an execute task with its save-run-record flag set counts; any other task type, or
		// no task, gives false.
		return getTask() instanceof TaskExecute && ((TaskExecute) getTask()).getSaveRunRecord();
	}

	@Override
	public Set<Monitor> getMonitors() {
		// Created lazily and kept in the field, so callers may add to the returned set; a null
		// passed to setMonitors is replaced on the next call.
		if (monitors == null) {
			monitors = new HashSet<>();
		}
		return monitors;
	}

	public void setMonitors(Set<Monitor> monitors) {
		this.monitors = monitors;
	}

	@Override
	public Optional<Sandbox> getSandboxOfTask() {
		// Empty both when there is no task and when the task has no sandbox.
		return getTask() == null ? Optional.empty() : Optional.ofNullable(getTask().getSandbox());
	}

	@Override
	@XmlElement
	public AlertLevel getAlertLevel() {
		return alertLevel;
	}

	@Override
	public void setAlertLevel(AlertLevel alertLevel) {
		this.alertLevel = alertLevel;
	}

	/**
	 * Copy with its own dates and task copy; owner, health configuration and monitors are shared.
	 */
	@Override
	public Schedule createCopy() {
		try {
			// super.clone copies every field by reference; the steps below replace the mutable
			// ones that must not be shared.
			Schedule copy = (Schedule) super.clone();
			// Date is mutable, so each date gets its own copy; the Instant fields are immutable
			// and can stay shared.
			copy.startTime = CopyUtil.copyDate(startTime);
			copy.endTime = CopyUtil.copyDate(endTime);
			copy.lastEvent = CopyUtil.copyDate(lastEvent);
			copy.nextEvent = CopyUtil.copyDate(nextEvent);
			if (task != null) {
				// The task is owned one-to-one, so the copy needs its own instance rather than the
				// original's.
				copy.task = task.createCopy();
			}
			copy.monitors = CopyUtil.copySet(monitors);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; wrapped only because the
			// exception is checked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof Schedule)) {
			return false;
		}
		Schedule o = (Schedule) obj;
		// Compares configuration only: id, version, run results, health state and monitors are
		// ignored, so a stored schedule and an unsaved one with the same settings match. The owner
		// is compared by name through getOwnerUsername, and the cron expression uses
		// areIdenticOrEmpty instead of areIdentic.
		return IdentitySupport.areIdentic(description, o.description)
				&& IdentitySupport.areIdentic(getOwnerUsername(), o.getOwnerUsername())
				&& enabled == o.enabled && onetime == o.onetime && intervalPeriodicity == o.intervalPeriodicity
				&& IdentitySupport.areIdentic(startTime, o.startTime) && IdentitySupport.areIdentic(endTime, o.endTime)
				&& interval == o.interval && intervalUnit == o.intervalUnit
				&& IdentitySupport.areIdenticOrEmpty(cronExpression, o.cronExpression)
				&& fireMisfired == o.fireMisfired
				&& IdentitySupport.areIdentic(task, o.task)
				&& IdentitySupport.areIdentic(healthConfiguration, o.healthConfiguration)
				&& alertLevel == o.alertLevel;
	}

	@Override
	public int hashCode() {
		// Only the id counts, as in equals; all unsaved schedules share id 0, so they are equal
		// and hash alike.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((Schedule) obj).id;
	}

	@Override
	public String toString() {
		// Example: id 12 and description "Nightly" give "Schedule#12#Nightly".
		return "Schedule#" + id + "#" + description;
	}

	@Override
	public String toStringComplete() {
		// Leaves out the owner name, the event times, the health fields other than state, and the
		// monitors; the task appears through its own toString.
		return new ToStringBuilder(this).append("id", id).append("description", description).append("ownerId", ownerId)
				.append("enabled", enabled).append("onetime", onetime).append("intervalPeriodicity", intervalPeriodicity)
				.append("startTime", startTime).append("endTime", endTime).append("interval", interval)
				.append("intervalUnit", intervalUnit).append("cronExpression", cronExpression).append("status", status)
				.append("task", task).append("state", state).toString();
	}
}
