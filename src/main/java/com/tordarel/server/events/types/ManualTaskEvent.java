package com.tordarel.server.events.types;

import java.util.Properties;

/**
 * Event of a task started manually from the GUI, with the parameters entered by the user.
 */
public class ManualTaskEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 1557274086085416472L;

	private final String description;

	/** whether the task may run on a suspended node, as confirmed by the user */
	private boolean allowSuspendedNode;

	public ManualTaskEvent(Properties properties, String description) {
		addProperties(properties);
		this.description = description;
		// The free-text description doubles as the triggered-by name.
		setTriggeredByName(description);
	}

	public boolean isAllowSuspendedNode() {
		return allowSuspendedNode;
	}

	public void setAllowSuspendedNode(boolean allowSuspendedNode) {
		this.allowSuspendedNode = allowSuspendedNode;
	}

	@Override
	public boolean isManuallyTriggered() {
		return true;
	}

	@Override
	public String getSourceDescription() {
		// A null description prints as "Manual task: null".
		return "Manual task: " + description;
	}
}
