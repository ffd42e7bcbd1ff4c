/*
 * Contract shared by setup pages: category type, reload hook, view path, invalid-page key.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.ConfigurationCategoryType;

public interface SetupPage {
	
	String KEY_INVALID_PAGE = "invalidPage";
	
	ConfigurationCategoryType getType();
	void reloadSettings();
	String getViewPath();
	
}
