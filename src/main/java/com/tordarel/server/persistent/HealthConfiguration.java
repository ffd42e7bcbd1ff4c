/*
 * Persistent, XML-bound settings that decide when a trigger counts as failing, kept in the
 * health_configuration table together with the task run when its health changes. The XML property
 * order is fixed by propOrder, so a new XML property has to be listed there. The configuration
 * owns its Task: it is cascaded and removed as an orphan, and createCopy gives a copy its own
 * Task. isIdentic compares every setting except the generated id, so it can tell whether an edited
 * or imported configuration differs from the stored one.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How the health monitor decides that a trigger (schedule, event listener, data service) fails, and
 * the task run when its health changes (e.g. an e-mail notification).
 */
@Entity
@Table(name = "health_configuration")
@XmlType(name = "healthConfiguration", propOrder = { "failureDetectionStrategy", "useFailureRatio", "failureRatioPercent",
		"failureRatioInterval", "failureRatioIntervalUnit", "useConsecutiveFailures", "consecutiveFailureCount", "failureStatusCodes",
		"taskEnabled", "task" })
@XmlAccessorType(XmlAccessType.NONE)
public class HealthConfiguration implements CopySupport<HealthConfiguration>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = -1638125012585573390L;

	// Stored and written to XML by constant name, so renaming a constant breaks existing rows and
	// XML.
	@XmlType(name = "failureDetectionStrategy", namespace = "http://tordarel.com/server/data")
	public static enum FailureDetectionStrategy {
		/** the trigger never fails */
		NO_FAILURE,
		/** every failed invocation makes the trigger fail */
		EVERY_ERROR,
		/** failure ratio and/or consecutive failures decide */
		CUSTOM
	}

	// Generated by JPA; createCopy keeps it, because clone copies it, and isIdentic ignores it.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	// New configurations start with EVERY_ERROR; the column is declared not null.
	@Column(name = "failure_detection_strategy", length = 32, nullable = false)
	@Enumerated(EnumType.STRING)
	private FailureDetectionStrategy failureDetectionStrategy = FailureDetectionStrategy.EVERY_ERROR;

	// A primitive stored as an INT column; it is false until set and is never null.
	@Column(name = "use_failure_ratio", columnDefinition = "INT")
	private boolean useFailureRatio;

	// Nullable and not range-checked in this class, like the other Integer settings.
	@Column(name = "failure_ratio_percent")
	private Integer failureRatioPercent;

	@Column(name = "failure_ratio_interval")
	private Integer failureRatioInterval;

	// Read together with failureRatioInterval; for example, interval 15 with the default MINUTES
	// means a 15-minute window. Stored by name, such as "MINUTES".
	@Column(name = "failure_ratio_interval_unit", length = 32)
	@Enumerated(EnumType.STRING)
	private TimeUnit failureRatioIntervalUnit = TimeUnit.MINUTES;

	@Column(name = "use_consecutive_failures", columnDefinition = "INT")
	private boolean useConsecutiveFailures;

	@Column(name = "consecutive_failure_count")
	private Integer consecutiveFailureCount;

	/** data services only: HTTP status codes counted as failures, e.g. "404,500-599" */
	@Column(name = "failure_status_codes", length = 1024)
	private String failureStatusCodes;

	// A primitive behind a not-null column; the Boolean accessors convert to and from it.
	@Column(name = "task_enabled", columnDefinition = "INT", nullable = false)
	private boolean taskEnabled;

	/** the task run on a change of the health; saved and deleted with the configuration */
	@OneToOne(optional = true, cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "task_id", nullable = true)
	private Task task;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlElement
	public FailureDetectionStrategy getFailureDetectionStrategy() {
		return failureDetectionStrategy;
	}

	public void setFailureDetectionStrategy(FailureDetectionStrategy failureDetectionStrategy) {
		this.failureDetectionStrategy = failureDetectionStrategy;
	}

	@XmlElement
	public boolean isUseFailureRatio() {
		return useFailureRatio;
	}

	public void setUseFailureRatio(boolean useFailureRatio) {
		this.useFailureRatio = useFailureRatio;
	}

	@XmlElement
	public Integer getFailureRatioPercent() {
		return failureRatioPercent;
	}

	public void setFailureRatioPercent(Integer failureRatioPercent) {
		this.failureRatioPercent = failureRatioPercent;
	}

	@XmlElement
	public Integer getFailureRatioInterval() {
		return failureRatioInterval;
	}

	public void setFailureRatioInterval(Integer failureRatioInterval) {
		this.failureRatioInterval = failureRatioInterval;
	}

	@XmlElement
	public TimeUnit getFailureRatioIntervalUnit() {
		return failureRatioIntervalUnit;
	}

	public void setFailureRatioIntervalUnit(TimeUnit failureRatioIntervalUnit) {
		this.failureRatioIntervalUnit = failureRatioIntervalUnit;
	}

	@XmlElement
	public boolean isUseConsecutiveFailures() {
		return useConsecutiveFailures;
	}

	public void setUseConsecutiveFailures(boolean useConsecutiveFailures) {
		this.useConsecutiveFailures = useConsecutiveFailures;
	}

	@XmlElement
	public Integer getConsecutiveFailureCount() {
		return consecutiveFailureCount;
	}

	public void setConsecutiveFailureCount(Integer consecutiveFailureCount) {
		this.consecutiveFailureCount = consecutiveFailureCount;
	}

	@XmlElement
	public String getFailureStatusCodes() {
		return failureStatusCodes;
	}

	public void setFailureStatusCodes(String failureStatusCodes) {
		this.failureStatusCodes = failureStatusCodes;
	}

	/**
	 * @return whether the task runs on a change of the health; never null
	 */
	@XmlElement
	public Boolean getTaskEnabled() {
		// Autoboxed from the primitive field, so the result is always TRUE or FALSE.
		return taskEnabled;
	}

	public void setTaskEnabled(Boolean taskEnabled) {
		// Both null and FALSE store false; only TRUE enables the task.
		this.taskEnabled = Boolean.TRUE.equals(taskEnabled);
	}

	@XmlElement
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	/**
	 * Copy with its own copy of the task.
	 */
	@Override
	public HealthConfiguration createCopy() {
		try {
			// clone copies all fields shallowly, including id and the task reference. The task is
			// then replaced by its own copy, so the two configurations never share one Task, which
			// each would otherwise cascade and orphan-remove.
			HealthConfiguration copy = (HealthConfiguration) super.clone();
			if (task != null) {
				copy.task = task.createCopy();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// This class implements Cloneable, so the exception is only wrapped to satisfy the
			// checked signature.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof HealthConfiguration)) {
			return false;
		}
		HealthConfiguration o = (HealthConfiguration) obj;
		// Enums and primitives are compared with ==. failureStatusCodes treats null and "" as the
		// same. The tasks are compared through areIdentic, so two null tasks match.
		return failureDetectionStrategy == o.failureDetectionStrategy
				&& useFailureRatio == o.useFailureRatio
				&& IdentitySupport.areIdentic(failureRatioPercent, o.failureRatioPercent)
				&& IdentitySupport.areIdentic(failureRatioInterval, o.failureRatioInterval)
				&& failureRatioIntervalUnit == o.failureRatioIntervalUnit
				&& useConsecutiveFailures == o.useConsecutiveFailures
				&& IdentitySupport.areIdentic(consecutiveFailureCount, o.consecutiveFailureCount)
				&& IdentitySupport.areIdenticOrEmpty(failureStatusCodes, o.failureStatusCodes)
				&& taskEnabled == o.taskEnabled
				&& IdentitySupport.areIdentic(task, o.task);
	}

	@Override
	public String toString() {
		// For example, "HealthConfiguration#12#CUSTOM".
		return "HealthConfiguration#" + id + "#" + failureDetectionStrategy;
	}
}
