/*
 * Persists a listener on jobflow execution events as the "jobflow" subtype of the job event
 * listener base class. Its one added field, the jobflow event type, is exposed both through its
 * own getter and setter and through the generic JobEventType accessors of the base class.
 * isIdenticListener first checks the subtype, then the inherited comparison, then the event type.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;



/**
 * Listener on events of jobflow executions (started, finished, failed ...) of a job file.
 */
@Entity
@DiscriminatorValue("jobflow")
@XmlType(name = "jobflowEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class JobflowEventListener extends AbstractJobEventListener implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by constant name in the job_event_type column.
	 */
	@Column(name = "job_event_type", length = 64)
	@Enumerated(EnumType.STRING)
	private JobflowEventType jobflowEventType;

	@XmlElement
	public JobflowEventType getJobflowEventType() {
		return jobflowEventType;
	}

	public void setJobflowEventType(JobflowEventType jobflowEventType) {
		this.jobflowEventType = jobflowEventType;
	}

	@Override
	public JobEventType getJobEventType() {
		return jobflowEventType;
	}

	/**
	 * Any JobEventType that is not a JobflowEventType throws ClassCastException here; null is
	 * stored as null.
	 */
	@Override
	public void setJobEventType(JobEventType jobEventType) {
		this.jobflowEventType = (JobflowEventType) jobEventType;
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.jobflow;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		if (!(listener instanceof JobflowEventListener)) {
			return false;
		}
		// The base class comparison must also hold; only then does the event type decide.
		if (!super.isIdenticListener(listener)) {
			return false;
		}
		JobflowEventListener other = (JobflowEventListener) listener;
		return IdentitySupport.areIdentic(jobflowEventType, other.jobflowEventType);
	}
}
