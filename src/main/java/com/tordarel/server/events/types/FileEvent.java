/*
 * Wraps the properties of an observed file change as a server event tied to the listener that saw
 * it. The constructor first copies the given properties into the event. When a listener is given,
 * it then takes the listener's owner as the event user and its name as the trigger name.
 * getSourceDescription reads the event type and file name back out of those properties, so its
 * text depends on the caller having set those keys.
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.FileEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Event fired by a file event listener when an observed file appears, changes or disappears.
 */
public class FileEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 8761828264900481143L;

	/**
	 * Keys expected in the passed file properties; the same names make up IMPLICIT_PROPERTIES
	 * below.
	 */
	public static final String EVENT_FILE_NAME = "EVENT_FILE_NAME";
	public static final String EVENT_FILE_PATH = "EVENT_FILE_PATH";
	public static final String EVENT_FILE_URL = "EVENT_FILE_URL";
	public static final String EVENT_FILE_EVENT_TYPE = "EVENT_FILE_EVENT_TYPE";
	public static final String EVENT_FILE_PATTERN = "EVENT_FILE_PATTERN";
	public static final String EVENT_FILE_LISTENER_ID = "EVENT_FILE_LISTENER_ID";
	public static final String EVENT_FILE_AUTH_USERNAME = "EVENT_FILE_AUTH_USERNAME";
	public static final String EVENT_FILE_AUTH_USERNAME_URL_ENCODED = "EVENT_FILE_AUTH_USERNAME_URL_ENCODED";
	public static final String EVENT_FILE_AUTH_PASSWORD = "EVENT_FILE_AUTH_PASSWORD";
	public static final String EVENT_FILE_AUTH_PASSWORD_URL_ENCODED = "EVENT_FILE_AUTH_PASSWORD_URL_ENCODED";

	/**
	 * Names of the properties a file event passes to its task.
	 */
	public static final List<String> IMPLICIT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			EVENT_FILE_NAME, EVENT_FILE_PATH, EVENT_FILE_URL, EVENT_FILE_EVENT_TYPE, EVENT_FILE_PATTERN,
			EVENT_FILE_LISTENER_ID, EVENT_FILE_AUTH_USERNAME, EVENT_FILE_AUTH_USERNAME_URL_ENCODED,
			EVENT_FILE_AUTH_PASSWORD, EVENT_FILE_AUTH_PASSWORD_URL_ENCODED));

	/**
	 * May be null, in which case user and trigger name stay unset and the description has no
	 * listener part.
	 */
	private final FileEventListener eventListener;

	public FileEvent(FileEventListener eventListener, Properties fileProperties) {
		this.eventListener = eventListener;
		addProperties(fileProperties);
		if (eventListener != null) {
			setUser(eventListener.getOwner());
			setTriggeredByName(eventListener.getName());
		}
	}

	public FileEventListener getFileEventListener() {
		return eventListener;
	}

	@Override
	public String getSourceDescription() {
		Properties props = getProperties();
		// Missing keys fall back to defaults, giving "File event " with an empty name; type
		// "CHANGED" and name "a.csv" with listener "Watch" [12] give "File CHANGED a.csv (listener
		// "Watch" [12])".
		return ListenerEventUtils.createEventSourceDescription(
				"File " + props.getProperty(EVENT_FILE_EVENT_TYPE, "event") + " " + props.getProperty(EVENT_FILE_NAME, ""), eventListener);
	}
}
