package com.tordarel.server.persistent;

import java.io.Serializable;
import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * The health fields of a trigger (schedule, event listener, data service), mapped onto the
 * trigger's own table, so that the health monitor can write them without touching the rest of the
 * trigger. The version is the trigger's optimistic lock counter.
 */
@MappedSuperclass
public abstract class HealthState implements Serializable {

	private static final long serialVersionUID = -8512337264908411727L;

	@Id
	@Column(name = "id")
	private long id;

	@Column(name = "optlock")
	private long version;

	@Column(name = "change_to_failure")
	private Instant changeToFailure;

	@Column(name = "change_to_success")
	private Instant changeToSuccess;

	@Column(name = "reset_time")
	private Instant resetTime;

	/**
	 * The column is declared not nullable; new instances start as WORKING so an unset state still
	 * fills it.
	 */
	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	private Trigger.State state = Trigger.State.WORKING;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public Instant getChangeToFailure() {
		return changeToFailure;
	}

	public void setChangeToFailure(Instant changeToFailure) {
		this.changeToFailure = changeToFailure;
	}

	public Instant getChangeToSuccess() {
		return changeToSuccess;
	}

	public void setChangeToSuccess(Instant changeToSuccess) {
		this.changeToSuccess = changeToSuccess;
	}

	public Instant getResetTime() {
		return resetTime;
	}

	public void setResetTime(Instant resetTime) {
		this.resetTime = resetTime;
	}

	public Trigger.State getState() {
		return state;
	}

	public void setState(Trigger.State state) {
		this.state = state;
	}

	@Override
	public String toString() {
		// Uses the runtime subclass name, e.g. for id 12 and version 3 it gives
		// "<SubclassName>#12#v3#WORKING".
		return getClass().getSimpleName() + "#" + id + "#v" + version + "#" + state;
	}
}
