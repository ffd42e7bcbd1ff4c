package com.tordarel.server.persistent;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Health state of a {@link EventListener}, mapped onto the event_listener table (see {@link HealthState}).
 */
@Entity
@Table(name = "event_listener")
public class EventListenerState extends HealthState {

	/**
	 * Declares no fields of its own; all mapped columns come from HealthState.
	 */
	private static final long serialVersionUID = 1L;
}
