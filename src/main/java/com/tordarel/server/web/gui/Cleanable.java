package com.tordarel.server.web.gui;

import java.util.Map;

/**
 * Implemented by GUI beans that must be cleaned of remembered page parameters
 * (e.g. a filter kept in the session).
 */
public interface Cleanable {
	
	/**
	 * Performs bean cleaning. URI request parameters are passed as well.
	 */
	void clean(Map<String, String[]> params);
}
