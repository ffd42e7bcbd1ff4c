package com.tordarel.server.facade.api.misc;

import com.tordarel.server.archivator.EventListener;
import com.tordarel.server.persistent.User;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Events are Serializable, so every implementation's fields must be serializable too.
 */
public interface IServerEvent extends Serializable {
	
 	public Properties getProperties();
 	
 	public String getSourceDescription();

	public User getUser();
	
	public void setUser(User user);
	
	public Long getUserId();

	public List<EventListener> getListeners();
	
	public Map<String, Object> getAdditionalData();

	/**
	 * Returns simple string representation of the object that triggered the event
	 */
	public String getTriggeredByName();
	
	public void setTriggeredByName(String triggeredBy);
	
	/**
	 * Events are not manually triggered unless an implementation says otherwise.
	 */
	default boolean isManuallyTriggered() {
		return false;
	}
	
 }
