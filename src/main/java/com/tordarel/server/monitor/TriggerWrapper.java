/*
 * Holds a trigger together with a display name and an optional error message, both set after
 * construction.
 */
package com.tordarel.server.monitor;

import com.tordarel.server.persistent.Trigger;

import java.util.Optional;

public class TriggerWrapper {

	private Trigger trigger;
	private String name;
	/**
	 * Stays null, not Optional.empty(), until setErrorMessage is called.
	 */
	private Optional<String> errorMessage;

	public TriggerWrapper(Trigger trigger) {
		this.trigger = trigger;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Optional<String> getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(Optional<String> errorMessage) {
		this.errorMessage = errorMessage;
	}

}
