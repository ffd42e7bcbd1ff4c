package com.tordarel.server.web.gui;

/**
 * Callbacks from server actions back to the client page.
 */
public interface AjaxCallbacks extends NewFormAware {

	/**
	 * Adds a parameter passed back to the client callback.
	 * 
	 * @param key name of the parameter
	 * @param value value of the parameter
	 */
	void addCallbackParam(String key, Object value);

}
