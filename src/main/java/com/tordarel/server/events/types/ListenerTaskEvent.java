package com.tordarel.server.events.types;

import com.tordarel.server.persistent.AbstractEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Event about the result of an event listener's task: a failure (with an exception or a message)
 * or a success. Task listeners can react on failing or recovering listeners.
 */
public class ListenerTaskEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 7095790206394943035L;

	public static final String EVENT_LISTENER_ID = "EVENT_LISTENER_ID";
	public static final String EVENT_LISTENER_NAME = "EVENT_LISTENER_NAME";
	public static final String EVENT_LISTENER_TYPE = "EVENT_LISTENER_TYPE";
	public static final String EVENT_LISTENER_ERROR = "EVENT_LISTENER_ERROR";
	public static final String EVENT_LISTENER_ERROR_MESSAGE = "EVENT_LISTENER_ERROR_MESSAGE";
	public static final String EVENT_LISTENER_BACKUP_SUCCESS = "EVENT_LISTENER_BACKUP_SUCCESS";

	/**
	 * Names of the properties a listener task event passes to its task.
	 */
	public static final List<String> IMPLICIT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			EVENT_LISTENER_ID, EVENT_LISTENER_NAME, EVENT_LISTENER_TYPE, EVENT_LISTENER_ERROR,
			EVENT_LISTENER_ERROR_MESSAGE, EVENT_LISTENER_BACKUP_SUCCESS));

	private final AbstractEventListener eventSource;

	private final Throwable exception;

	private final String errorMessage;

	private final boolean error;

	private final boolean backupSuccess;

	/** creation time in milliseconds, used to order and group the events */
	private final long timestamp = System.currentTimeMillis();

	/**
	 * Failure of the listener caused by the given exception.
	 */
	public ListenerTaskEvent(AbstractEventListener eventSource, Throwable exception) {
		// The error flag is true even when the exception is null. An exception without a message
		// leaves errorMessage null, and then EVENT_LISTENER_ERROR_MESSAGE is not published.
		this(eventSource, exception, exception != null ? exception.getMessage() : null, true, false);
	}

	/**
	 * Failure of the listener described by the given message.
	 */
	public ListenerTaskEvent(AbstractEventListener eventSource, String errorMessage) {
		this(eventSource, null, errorMessage, true, false);
	}

	/**
	 * Success of the listener.
	 * 
	 * @param backupSuccess {@code true} when the success is reported by a backup (fail-over) run
	 */
	public ListenerTaskEvent(AbstractEventListener eventSource, boolean backupSuccess) {
		// Only the success constructor can set backupSuccess; both failure constructors always
		// pass false.
		this(eventSource, null, null, false, backupSuccess);
	}

	private ListenerTaskEvent(AbstractEventListener eventSource, Throwable exception, String errorMessage, boolean error, boolean backupSuccess) {
		this.eventSource = eventSource;
		this.exception = exception;
		this.errorMessage = errorMessage;
		this.error = error;
		this.backupSuccess = backupSuccess;
		// Without a source listener the event has no user and no triggered-by name.
		// getProperties() also leaves out the listener id, name and type.
		if (eventSource != null) {
			setUser(eventSource.getOwner());
			setTriggeredByName(eventSource.getName());
		}
	}

	public AbstractEventListener getEventSource() {
		return eventSource;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * @return the message given on creation; for exception failures the exception's message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isError() {
		return error;
	}

	public boolean isBackupSuccess() {
		return backupSuccess;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public Properties getProperties() {
		Properties props = super.getProperties();
		if (eventSource != null) {
			props.setProperty(EVENT_LISTENER_ID, String.valueOf(eventSource.getId()));
			if (eventSource.getName() != null) {
				props.setProperty(EVENT_LISTENER_NAME, eventSource.getName());
			}
			if (eventSource.getEventSourceType() != null) {
				// String.valueOf turns the source type into its string form; for an enum that is
				// its name.
				props.setProperty(EVENT_LISTENER_TYPE, String.valueOf(eventSource.getEventSourceType()));
			}
		}
		// These two keys are always present as "true" or "false", unlike the other listener keys,
		// which are left out when their value is unknown.
		props.setProperty(EVENT_LISTENER_ERROR, String.valueOf(error));
		props.setProperty(EVENT_LISTENER_BACKUP_SUCCESS, String.valueOf(backupSuccess));
		if (errorMessage != null) {
			props.setProperty(EVENT_LISTENER_ERROR_MESSAGE, errorMessage);
		}
		return props;
	}

	@Override
	public String getSourceDescription() {
		return ListenerEventUtils.createEventSourceDescription(error ? "Listener task failed" : "Listener task succeeded", eventSource);
	}

	@Override
	public String toString() {
		return "ListenerTaskEvent[listener=" + (eventSource != null ? eventSource.getName() : null) + ", error=" + error
				+ (errorMessage != null ? ", message=" + errorMessage : "") + "]";
	}
}
