package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Trigger;

import java.io.Serializable;
import java.util.List;

/**
 * Criteria for listing schedules; null fields do not restrict.
 */
public final class ScheduleFilter implements CopySupport<ScheduleFilter>, Serializable, Cloneable {

	/**
	 * Fixed at 1 so a filter serialized before a field was added still reads back. The added field
	 * comes back null and so does not restrict.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	/** exact description */
	private String description;
	private Boolean enabled;
	/** case-insensitive substring of the description or task type */
	private String fullText;
	private Trigger.State state;
	/** sandbox of the schedule's task */
	private Sandbox taskSandbox;
	/** task type name pattern (SQL LIKE) */
	private String taskTypeLike;
	/** if not null, only schedules whose task works in one of these sandboxes (or in none) */
	private List<Sandbox> sandboxesPerm;
	/** schedules with these ids are left out */
	private List<Long> idsNotIn;

	public List<Long> getIdsNotIn() {
		return idsNotIn;
	}

	public void setIdsNotIn(List<Long> idsNotIn) {
		this.idsNotIn = idsNotIn;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public Trigger.State getState() {
		return state;
	}

	public void setState(Trigger.State state) {
		this.state = state;
	}

	public Sandbox getTaskSandbox() {
		return taskSandbox;
	}

	public void setTaskSandbox(Sandbox taskSandbox) {
		this.taskSandbox = taskSandbox;
	}

	public String getTaskTypeLike() {
		return taskTypeLike;
	}

	public void setTaskTypeLike(String taskTypeLike) {
		this.taskTypeLike = taskTypeLike;
	}

	public List<Sandbox> getSandboxesPerm() {
		// Returns the held list itself, not a copy, so changes to it change this filter.
		return sandboxesPerm;
	}

	public void setSandboxesPerm(List<Sandbox> sandboxesPerm) {
		this.sandboxesPerm = sandboxesPerm;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public ScheduleFilter createCopy() {
		// super.clone copies each field as it is. The copy and the original share the
		// sandboxesPerm and idsNotIn lists, so assign a new list rather than editing one when the
		// two must differ.
		try {
			return (ScheduleFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached: the class is Cloneable, so Object.clone does not throw here.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "ScheduleFilter[" + "id=" + id + ", " + "description=" + description + ", " + "enabled=" + enabled + ", " + "fullText=" + fullText + ", " + "state=" + state + ", " + "taskSandbox=" + taskSandbox + ", " + "taskTypeLike=" + taskTypeLike + ", " + "sandboxesPerm=" + sandboxesPerm + "]";
	}
}
