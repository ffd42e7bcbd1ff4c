package com.tordarel.server.web.gui;

import org.primefaces.component.tabview.TabView;
import org.primefaces.event.TabChangeEvent;

/**
 * Tab state, readable and writable by index or by id; implementors keep both in step.
 */
public interface TabViewHandler extends CloseDetailAction {
	
	/**
	 * Returns index of selected tab
	 */
	public int getActiveTabIndex();
	
	/**
	 * Sets current active tab
	 */
	public void setActiveTabIndex(int tabIndex);
	
	/**
	 * Returns id of currently selected tab
	 */
	public String getActiveTabId();
	
	/**
	 * Set tab by id
	 */
	public void setActiveTabId(final String tabId);
	
	/**
	 * Tab displayed event is emitted by primefaces tabView ajax
	 */
	default public void onTabChange(final TabChangeEvent<TabView> event) {}

}
