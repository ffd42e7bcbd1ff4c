package com.tordarel.server.events.types;

import com.tordarel.server.healthmonitor.StateTransition;
import com.tordarel.server.persistent.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Event about a change of a trigger (schedule, listener, data service): either its configuration
 * was changed (no transitions) or its health state changed (with the transitions that caused it).
 */
public class TriggerHealthEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 7703665459751051317L;

	private final Trigger oldTrigger;

	private final Trigger newTrigger;

	private final List<StateTransition> transitions;

	/**
	 * Change of the trigger's configuration.
	 */
	public TriggerHealthEvent(Trigger oldTrigger, Trigger newTrigger) {
		// An empty list marks a configuration change. Note that the three-argument constructor
		// given a null or empty list produces the same state.
		this(oldTrigger, newTrigger, Collections.<StateTransition>emptyList());
	}

	/**
	 * Change of the trigger's health state caused by the given transitions.
	 */
	public TriggerHealthEvent(Trigger oldTrigger, Trigger newTrigger, List<StateTransition> transitions) {
		this.oldTrigger = oldTrigger;
		this.newTrigger = newTrigger;
		// The list is copied, so later changes to the caller's list do not show here. A null list
		// becomes an empty one.
		this.transitions = transitions != null ? new ArrayList<>(transitions) : new ArrayList<StateTransition>();
		// This must stay after the field assignments, because getTrigger() reads newTrigger and
		// oldTrigger.
		Trigger current = getTrigger();
		if (current != null) {
			setTriggeredByName(current.getName());
		}
	}

	/**
	 * @return the trigger in its new state, or the old one when there is no new one
	 */
	public Trigger getTrigger() {
		// When newTrigger is null this falls back to oldTrigger. The result is null only when both
		// are null.
		return newTrigger != null ? newTrigger : oldTrigger;
	}

	public Trigger getOldTrigger() {
		return oldTrigger;
	}

	public Trigger getNewTrigger() {
		return newTrigger;
	}

	/**
	 * @return the transitions causing the change, empty for configuration changes
	 */
	public List<StateTransition> getTransitions() {
		return transitions;
	}

	/**
	 * @return health state of the trigger after the change
	 */
	public Trigger.State getNewServiceState() {
		Trigger current = getTrigger();
		return current != null ? current.getState() : null;
	}

	@Override
	public String getSourceDescription() {
		Trigger current = getTrigger();
		// Without a trigger this returns "Trigger health " with a trailing space.
		return "Trigger health " + (current != null ? current.getName() + " " + current.getState() : "");
	}
}
