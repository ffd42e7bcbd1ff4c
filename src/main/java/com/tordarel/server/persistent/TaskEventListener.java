/*
 * Persists a listener whose event source is a task trigger and exports it as XML. The listener row
 * carries a one-to-one trigger and an optional limit, and the trigger's description serves as the
 * event source description. The identity check compares exactly these two values.
 */
package com.tordarel.server.persistent;



import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;



/**
 * Listener running its task on events of other listeners (see ListenerEventTrigger).
 */
@Entity
@DiscriminatorValue("task")
@XmlType(name = "taskEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskEventListener extends AbstractEventListener implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * CascadeType.ALL with orphanRemoval ties the trigger's lifetime to this listener. Saving or
	 * deleting the listener does the same to the trigger, and replacing it through setEventTrigger
	 * deletes the old trigger row.
	 */
	@OneToOne(optional = true, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "event_trigger_id", nullable = true)
	private AbstractEventTrigger eventTrigger;

	/**
	 * A nullable wrapper, so the column can hold no limit at all, which is distinct from zero.
	 */
	@Column(name = "trigger_limit")
	private Integer triggerLimit;

	@XmlElement
	public AbstractEventTrigger getEventTrigger() {
		return eventTrigger;
	}

	public void setEventTrigger(AbstractEventTrigger eventTrigger) {
		this.eventTrigger = eventTrigger;
	}

	@XmlElement
	public Integer getTriggerLimit() {
		return triggerLimit;
	}

	public void setTriggerLimit(Integer triggerLimit) {
		this.triggerLimit = triggerLimit;
	}

	@Override
	public String getEventSourceDescription() {
		// Returns an empty string, not null, when no trigger is set.
		return eventTrigger == null ? "" : eventTrigger.getDescription();
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.task;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		if (!(listener instanceof TaskEventListener)) {
			return false;
		}
		TaskEventListener other = (TaskEventListener) listener;
		return IdentitySupport.areIdentic(eventTrigger, other.eventTrigger)
				&& IdentitySupport.areIdentic(triggerLimit, other.triggerLimit);
	}
}
