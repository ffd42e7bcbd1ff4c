package com.tordarel.server.events.types;

import com.tordarel.server.persistent.AbstractEventListener;

/**
 * Helpers shared by events fired by event listeners.
 */
public final class ListenerEventUtils {

	private ListenerEventUtils() {
	}

	/**
	 * Appends the identification of the listener to the description of an event, e.g.
	 * "file changed (listener "Watch inbox" [12])". Without a listener the description is returned
	 * unchanged.
	 */
	public static String createEventSourceDescription(String description, AbstractEventListener listener) {
		// A null listener returns the description untouched, and that may itself be null.
		if (listener == null) {
			return description;
		}
		StringBuilder sb = new StringBuilder();
		// A null or empty description adds neither text nor a separating space, which gives just:
		// (listener "x" [12]).
		if (description != null && !description.isEmpty()) {
			sb.append(description).append(" ");
		}
		sb.append("(listener \"").append(listener.getName()).append("\" [").append(listener.getId()).append("])");
		return sb.toString();
	}
}
