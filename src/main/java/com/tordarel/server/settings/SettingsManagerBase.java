/*
 * Shared base for settings managers keyed by an owner of type T, where every value is stored as a
 * string. Subclasses supply getSettingValue to fetch the raw string. The typed getters convert it,
 * return the caller's default when it is null, and rethrow parse failures as
 * IllegalArgumentException naming the value and the property.
 */
package com.tordarel.server.settings;

import com.tordarel.server.dao.PersistenceService;

import javax.annotation.Resource;

public abstract class SettingsManagerBase<T> {

	protected PersistenceService persistenceService;

	protected abstract String getSettingValue(T owner, String setting);

	protected String booleanToString(boolean value) {
		return Boolean.toString(value);
	}

	protected String intToString(int value) {
		return Integer.toString(value);
	}

	protected boolean getBooleanValue(String stringValue) {
		return Boolean.parseBoolean(stringValue);
	}

	protected int stringToInt(String stringValue) {
		return Integer.parseInt(stringValue);
	}

	/**
	 * Only null falls back to the default; any other text except true, ignoring case, yields
	 * false, so a stored "yes" reads as false.
	 */
	protected boolean getBooleanSetting(T owner, String setting, boolean defaultValue) {
		final String value = getSettingValue(owner, setting);
		if (value == null) {
			return defaultValue;
		}
		try {
			return getBooleanValue(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid value '" + value + "' of CloverDX DB configuration property '" + setting + "'.");
		}
	}

	/**
	 * For example, "5" returns 5 and null returns defaultValue. "5x" makes Integer.parseInt throw
	 * NumberFormatException, which is an IllegalArgumentException, so it is rethrown with the
	 * property name.
	 */
	protected Integer getIntegerSetting(T owner, String setting, Integer defaultValue) {
		final String value = getSettingValue(owner, setting);
		if (value == null) {
			return defaultValue;
		}
		try {
			return stringToInt(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid value '" + value + "' of CloverDX DB configuration property '" + setting + "'.");
		}
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
}
