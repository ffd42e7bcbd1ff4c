package com.tordarel.server.web.gui;

/**
 * Base of the GUI's section controllers and their helper beans: session beans bound by the views,
 * handing the user's actions on to the server facade with the session token of the logged user.
 * Everything they share (facades, messages, login, change events, serialization refusal) comes
 * from {@link AbstractBean}; the menu calls {@link #onSectionActivated()} when the controller's
 * section is opened.
 */
public abstract class BaseController extends AbstractBean {

	/**
	 * Fixed at 1 for the serializable type, though AbstractBean still refuses to serialize these
	 * beans.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Init method of the bean, run by Spring after the injection. Controllers that prepare
	 * their state override it; there is nothing to prepare here.
	 */
	public void init() {
	}

	/**
	 * Number shown next to the controller's entry in the menu, e.g. the count of failing
	 * schedules. Sections that can have failing items override this; the others have none to show.
	 */
	public int getNumberOfMenuErrors() {
		// Zero means no count to show for this section.
		return 0;
	}

}
