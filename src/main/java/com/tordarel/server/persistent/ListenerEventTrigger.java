package com.tordarel.server.persistent;

import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Triggers a task listener on events of other event listeners (e.g. a listener failing): of one
 * listener, or of any listener of a type, or of any listener at all.
 */
@Entity
@DiscriminatorValue("listener")
@XmlType(name = "listenerEventTrigger")
@XmlAccessorType(XmlAccessType.NONE)
public class ListenerEventTrigger extends AbstractEventTrigger {

	private static final long serialVersionUID = 4372516026150117793L;

	/** the listener whose events trigger; null means any listener (of the type) */
	@ManyToOne(optional = true)
	@JoinColumn(name = "event_source_listener_id", nullable = true)
	private AbstractEventListener eventSourceListener;

	/** the type of listeners whose events trigger; null means any type */
	@Column(name = "event_source_type", length = 32)
	@Enumerated(EnumType.STRING)
	private EventSourceType eventSourceType;

	@XmlTransient
	public AbstractEventListener getEventSourceListener() {
		return eventSourceListener;
	}

	public void setEventSourceListener(AbstractEventListener eventSourceListener) {
		this.eventSourceListener = eventSourceListener;
	}

	/**
	 * @return id of the source listener, for XML
	 */
	@XmlElement(name = "eventSourceListenerId")
	public Long getEventSourceListenerId() {
		// Null when no source listener is set, i.e. when any listener may trigger.
		return eventSourceListener == null ? null : eventSourceListener.getId();
	}

	@XmlElement
	public EventSourceType getEventSourceType() {
		return eventSourceType;
	}

	public void setEventSourceType(EventSourceType eventSourceType) {
		this.eventSourceType = eventSourceType;
	}

	/**
	 * @return true when events of the listener trigger: it is the source listener, or (without a
	 *         source listener) its type matches or no type is set
	 */
	public boolean isTriggeredBy(AbstractEventListener listener) {
		// A null listener never triggers.
		if (listener == null) {
			return false;
		}
		// A set source listener takes precedence: eventSourceType is then not consulted, and
		// listeners are matched by id.
		if (eventSourceListener != null) {
			return eventSourceListener.getId() == listener.getId();
		}
		// With neither a source listener nor a type, every listener triggers.
		return eventSourceType == null || eventSourceType == listener.getEventSourceType();
	}

	@Override
	public boolean isTriggeredBy(ListenerTaskEvent event) {
		// A null event never triggers; otherwise the decision rests on the event's source
		// listener.
		return event != null && isTriggeredBy(event.getEventSource());
	}

	@Override
	public String getDescription() {
		// The source listener's name comes first; otherwise a text naming the type, or "any
		// listener" when no type is set.
		if (eventSourceListener != null) {
			return eventSourceListener.getName();
		}
		return eventSourceType == null ? "any listener" : "any " + eventSourceType + " listener";
	}

	@Override
	public String getSource() {
		return "listener";
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof ListenerEventTrigger)) {
			return false;
		}
		ListenerEventTrigger other = (ListenerEventTrigger) obj;
		// Compares the source listener by id, so two triggers that refer to the same stored
		// listener through different instances are identic. Two triggers without a source listener
		// both give null and match.
		return eventSourceType == other.eventSourceType
				&& Objects.equals(getEventSourceListenerId(), other.getEventSourceListenerId());
	}

	@Override
	public String toString() {
		return "ListenerEventTrigger#" + getId() + "#" + getDescription();
	}
}
