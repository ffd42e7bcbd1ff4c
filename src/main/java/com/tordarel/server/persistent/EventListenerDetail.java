package com.tordarel.server.persistent;

import java.io.Serializable;

/**
 * An event listener with what the listener list shows next to it: whether the task of its latest
 * run failed. Assembled by EventListenerDetailDao, not an entity.
 */
public class EventListenerDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private AbstractEventListener eventListener;

	private boolean lastTaskFailed;

	/**
	 * Leaves eventListener null and lastTaskFailed false until the setters are called.
	 */
	public EventListenerDetail() {
	}

	public EventListenerDetail(AbstractEventListener eventListener, boolean lastTaskFailed) {
		this.eventListener = eventListener;
		this.lastTaskFailed = lastTaskFailed;
	}

	public AbstractEventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(AbstractEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public boolean isLastTaskFailed() {
		return lastTaskFailed;
	}

	public void setLastTaskFailed(boolean lastTaskFailed) {
		this.lastTaskFailed = lastTaskFailed;
	}
}
