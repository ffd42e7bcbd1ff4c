package com.tordarel.server.web.gui;

/**
 * Actions of a section whose items are shown in a detail form with an alert tab (e-mail alerts of
 * failing schedules, listeners and data services).
 */
public interface FormActions {

	/**
	 * Closes the detail of the selected item.
	 */
	void actionCloseDetail();

	/**
	 * Saves the alert settings of the item in the detail.
	 * 
	 * @return JSF outcome
	 */
	String actionApplyAlert();

	/**
	 * Sends a test e-mail with the alert settings of the item in the detail.
	 * 
	 * @return JSF outcome
	 */
	String actionSendTestEmail();

}
