package com.tordarel.server.web.gui;

/**
 * A controller with URL item actions that can also close its detail view.
 */
public interface UrlActionHandler extends CloseDetailAction {

	/**
	 * Perform URL visit logic
	 */
	public void actionUrl();
	
	/**
	 * Perform detail of URL item
	 */
	public void actionDetailUrl();
	
}
