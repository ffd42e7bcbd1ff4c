package com.tordarel.server.web.gui;

/**
 * Told when the user opens the section of the menu it belongs to (see {@link MenuController}).
 */
public interface SectionActivationListener {

	/**
	 * Called with no arguments, so the listener must already know which section it belongs to.
	 */
	void onSectionActivated();

}
