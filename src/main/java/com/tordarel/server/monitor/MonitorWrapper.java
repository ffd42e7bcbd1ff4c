/*
 * Pairs a monitor with per-id error messages for its schedules, listeners and data services, kept
 * in three separate maps keyed by id, so the same id can carry a different message in each map.
 */
package com.tordarel.server.monitor;

import com.tordarel.server.persistent.Monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Only the monitor itself is serialized. The error-message maps are transient, so after
 * deserialization readResolve reassigns them through clearErrorMessages.
 */
public class MonitorWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Monitor monitor;
	
	/**
	 * A get returns null for an id never added, while an added Optional.empty() records an id that
	 * has no message, which gives three distinct states.
	 */
	private transient Map<Long, Optional<String>> scheduleErrorMessages = new HashMap<Long, Optional<String>>();
	private transient Map<Long, Optional<String>> listenerErrorMessages = new HashMap<Long, Optional<String>>();
	private transient Map<Long, Optional<String>> dataServiceErrorMessages = new HashMap<Long, Optional<String>>();

	public MonitorWrapper(Monitor monitor) {
		this.monitor = monitor;
	}
	
	public Monitor getMonitor() {
		return monitor;
	}
	
	public Optional<String> getScheduleErrorMessage(long id) {
		return scheduleErrorMessages.get(id);
	}
	
	/**
	 * Adding again for the same id replaces the earlier message.
	 */
	public void addScheduleErrorMessage(long id, Optional<String> errorMessage) {
		scheduleErrorMessages.put(id, errorMessage);
	}

	public Optional<String> getListenerErrorMessage(long id) {
		return listenerErrorMessages.get(id);
	}
	
	public void addListenerErrorMessage(long id, Optional<String> errorMessage) {
		listenerErrorMessages.put(id, errorMessage);
	}
	
	public Optional<String> getDataServiceErrorMessage(long id) {
		return dataServiceErrorMessages.get(id);
	}
	
	public void addDataServiceErrorMessage(long id, Optional<String> errorMessage) {
		dataServiceErrorMessages.put(id, errorMessage);
	}
	
	/**
	 * readResolve calls this private method after deserialization. It returns this and replaces all three maps
	 * with fresh empty ones.
	 */
	private Object clearErrorMessages() {
		scheduleErrorMessages = new HashMap<Long, Optional<String>>();
		listenerErrorMessages = new HashMap<Long, Optional<String>>();
		dataServiceErrorMessages = new HashMap<Long, Optional<String>>();
		return this;
	}
	
	private Object readResolve() {
		return clearErrorMessages();
	}
	
}
