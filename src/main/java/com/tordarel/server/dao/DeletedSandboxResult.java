package com.tordarel.server.dao;

import com.tordarel.server.persistent.AbstractEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What was deleted together with a sandbox, so that the caller can tell the listeners' life-cycle
 * handlers (e.g. on other cluster nodes).
 */
public class DeletedSandboxResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Listeners are kept in the order they were added, duplicates included.
	 */
	private final List<AbstractEventListener> deletedListeners = new ArrayList<>();

	public void addDeletedListeners(AbstractEventListener listener) {
		deletedListeners.add(listener);
	}

	/**
	 * @return the event listeners deleted with the sandbox
	 */
	public List<AbstractEventListener> getDeletedListeners() {
		// This is a read-only view. It still reflects listeners added later.
		return Collections.unmodifiableList(deletedListeners);
	}
}
