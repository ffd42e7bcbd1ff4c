/*
 * Declares a single filter action that returns a string outcome.
 */
package com.tordarel.server.web.gui;

public interface ActionFilterable {
	
	String actionFilter();
	
}
