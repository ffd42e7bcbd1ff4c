package com.tordarel.server.events.types;

import com.tordarel.server.archivator.EventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common state of all server events: creation time, the user the event runs for, the name of what
 * triggered it, its properties, the task listeners interested in its processing and additional
 * (non-string) data passed to the tasks.
 * <p>
 * Task listeners and additional data live only in the JVM that created the event; they are not
 * sent to other cluster nodes.
 */
public abstract class AbstractServerEvent implements IServerEvent {

	private static final long serialVersionUID = 6217416254018412745L;

	/** time of the event creation */
	private Date date = new Date();

	private User user;

	private String triggeredByName;

	/** properties set directly on the event; subclasses add their own in {@link #getProperties()} */
	private final Properties eventProperties = new Properties();

	/**
	 * Transient, so after deserialization it is null until getListeners creates an empty list.
	 */
	private transient List<EventListener> listeners;

	/**
	 * Transient like the listeners; recreated empty by getAdditionalData when needed.
	 */
	private transient Map<String, Object> additionalData;

	protected AbstractServerEvent() {
	}

	/**
	 * @return time when the event was created
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Returns a new properties object on each call, so callers may modify it freely.
	 */
	@Override
	public Properties getProperties() {
		Properties result = new Properties();
		result.putAll(eventProperties);
		return result;
	}

	/**
	 * Sets a property carried by the event; a null value removes the property.
	 */
	public void setProperty(String key, String value) {
		if (value == null) {
			eventProperties.remove(key);
		} else {
			eventProperties.setProperty(key, value);
		}
	}

	/**
	 * Adds all given properties to the event; null input is ignored.
	 */
	public void addProperties(Properties properties) {
		if (properties != null) {
			eventProperties.putAll(properties);
		}
	}

	@Override
	public String getSourceDescription() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		if (triggeredByName != null) {
			sb.append("#").append(triggeredByName);
		}
		return sb.toString();
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public Long getUserId() {
		return user != null ? Long.valueOf(user.getId()) : null;
	}

	@Override
	public synchronized List<EventListener> getListeners() {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
		}
		return listeners;
	}

	/**
	 * Registers a listener notified about the processing of tasks triggered by this event.
	 */
	public void addListener(EventListener listener) {
		if (listener != null) {
			// Duplicates are not filtered; adding the same listener twice registers it twice.
			getListeners().add(listener);
		}
	}

	/**
	 * Registers several listeners at once; null input is ignored.
	 */
	public void addListeners(Collection<? extends EventListener> newListeners) {
		if (newListeners != null) {
			for (EventListener listener : newListeners) {
				addListener(listener);
			}
		}
	}

	@Override
	public synchronized Map<String, Object> getAdditionalData() {
		if (additionalData == null) {
			// Insertion order is kept, so entries come back in the order they were added.
			additionalData = new LinkedHashMap<>();
		}
		return additionalData;
	}

	/**
	 * Adds entries to the additional data; later entries replace earlier ones with the same key.
	 */
	public void addAdditionalData(Map<String, Object> data) {
		if (data != null) {
			getAdditionalData().putAll(data);
		}
	}

	@Override
	public String getTriggeredByName() {
		return triggeredByName;
	}

	@Override
	public void setTriggeredByName(String triggeredBy) {
		this.triggeredByName = triggeredBy;
	}

	/**
	 * Copies the common state, creation time included, into the given event; listeners and additional data are shared as
	 * new lists/maps holding the same elements.
	 */
	protected <E extends AbstractServerEvent> E copyCommonStateTo(E copy) {
		((AbstractServerEvent) copy).date = date;
		copy.setUser(user);
		copy.setTriggeredByName(triggeredByName);
		// Copies only the properties set directly on the event; ones a subclass adds in
		// getProperties are not copied.
		copy.addProperties(eventProperties);
		if (listeners != null) {
			copy.addListeners(new ArrayList<>(listeners));
		}
		if (additionalData != null) {
			copy.addAdditionalData(additionalData);
		}
		return copy;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[date=" + date + ", user=" + (user != null ? user.getUsername() : null)
				+ ", triggeredBy=" + triggeredByName + "]";
	}
}
