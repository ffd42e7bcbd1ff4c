/*
 * Keeps per-user settings as string rows keyed by user id and name, with one typed setting for
 * hiding a welcome-page example. Reads go through the base class getters via findUserSetting.
 * Writes look up the existing row first and either change its value or create a new row before
 * saving.
 */
package com.tordarel.server.settings;

import com.tordarel.server.facade.api.listing.SettingsUserFilter;
import com.tordarel.server.persistent.SettingsUser;

import java.util.List;

/**
 * General manager for per-user settings stored in the CloverDX DB. Each setting stored has a "key" and a "value" - name
 * and string representation of the value.
 *
 */
public class UserSettingsManager extends SettingsManagerBase<Long> {
	
	public final static String BEAN_NAME = "settingsUserManager";
	
	public final static String DWH_EXAMPLE_HIDE_PROPERTY = "dwhExample.welcomePage.hide";
	
	/**
	 * Reads the same property that setDwhExampleHide writes; an absent row means not hidden.
	 */
	public boolean isTutorialHidden(Long userId) {
		return getBooleanSetting(userId, DWH_EXAMPLE_HIDE_PROPERTY, false);
	}
	
	public void setDwhExampleHide(Long userId, boolean hide) {
		saveUserSetting(userId, DWH_EXAMPLE_HIDE_PROPERTY, booleanToString(hide));
	}
	
	@Override
	protected String getSettingValue(Long owner, String setting) {
		return findUserSetting(owner, setting);
	}
	
	/**
	 * A null or empty list yields null, so the base class applies its default; when there are
	 * several matches, only the first is used.
	 */
	protected String findUserSetting(Long userId, String name) {
		final List<SettingsUser> persistedSettings = persistenceService.findSettingsUser(new SettingsUserFilter(userId, name));
		return persistedSettings != null && !persistedSettings.isEmpty() ? persistedSettings.get(0).getValue() : null;
	}
	
	private void saveUserSetting(Long userId, String name, String value) {
		final List<SettingsUser> settings = persistenceService.findSettingsUser(new SettingsUserFilter(userId, name));
		SettingsUser user = null;
		// Expects findSettingsUser to return a list rather than null: an empty list builds a new
		// row, otherwise the first match gets the new value and is the object passed to the save.
		if (settings.isEmpty()) {
			user = new SettingsUser(userId, name, value);
		} else {
			user = settings.get(0);
			user.setValue(value);
		}
		persistenceService.saveSettingsUser(user);
	}
	
}
