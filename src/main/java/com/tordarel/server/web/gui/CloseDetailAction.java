package com.tordarel.server.web.gui;

/**
 * Interface for controllers holding detail object
 * 
 */
public interface CloseDetailAction {
	
	/**
	 * Return to list view from detail
	 */
	public void actionCloseDetail();

}
