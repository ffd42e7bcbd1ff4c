package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

/**
 * Criteria for the task logs the health monitor loads.
 */
public final class TaskLogForHealthMonitorFilter implements CopySupport<TaskLogForHealthMonitorFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** the kind of trigger whose task logs are wanted */
	private BoundBy boundBy;
	/** created after */
	private Date createdFromExclusive;
	/** task logs with these ids are wanted regardless of the creation time */
	private Set<Long> inclIds;

	public BoundBy getBoundBy() {
		return boundBy;
	}

	public void setBoundBy(BoundBy boundBy) {
		this.boundBy = boundBy;
	}

	public Date getCreatedFromExclusive() {
		return createdFromExclusive;
	}

	public void setCreatedFromExclusive(Date createdFromExclusive) {
		// A bare null argument is ambiguous between this setter and the Instant overload and does
		// not compile. Cast it, as (Date) null.
		this.createdFromExclusive = createdFromExclusive;
	}

	public Set<Long> getInclIds() {
		return inclIds;
	}

	public void setInclIds(Set<Long> inclIds) {
		this.inclIds = inclIds;
	}

	/**
	 * Sets the lower bound from an instant; null clears it.
	 */
	public void setCreatedFromExclusive(Instant createdFromExclusive) {
		// Date.from keeps milliseconds only, so an instant of 1.0009 s after the epoch becomes
		// 1000 ms. It throws IllegalArgumentException for an instant beyond Date's range.
		this.createdFromExclusive = createdFromExclusive == null ? null : Date.from(createdFromExclusive);
	}

	/**
	 * The trigger kind a task log belongs to.
	 */
	public static enum BoundBy {
		SCHEDULE, LISTENER
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public TaskLogForHealthMonitorFilter createCopy() {
		// Shallow: the copy shares the inclIds set with the original.
		try {
			return (TaskLogForHealthMonitorFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "TaskLogForHealthMonitorFilter[" + "boundBy=" + boundBy + ", " + "createdFromExclusive=" + createdFromExclusive + ", " + "inclIds=" + inclIds + "]";
	}
}
