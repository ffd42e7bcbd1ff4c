package com.tordarel.server.web.gui;

/**
 * Pure abstraction for standard CRUD tasks gui
 *
 */
public interface NewFormAware {
	
	/**
	 * Display form for creating a new object
	 */
	public void actionDisplayNewForm();
	
	/**
	 * Close dialog
	 */
	default public void actionCloseNewForm() {}
	
	/**
	 * Checks is new form is open (displayed)
	 * 
	 * @return True if open else False
	 */
	public boolean isNewFormOpen();

}
