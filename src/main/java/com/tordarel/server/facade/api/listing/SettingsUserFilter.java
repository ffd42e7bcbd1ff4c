/*
 * Holds a user id and a settings key as optional criteria for user settings, set through the
 * two-argument constructor or through setters. Since Long and String are immutable, the shallow
 * copy from createCopy is fully independent of the original.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;

/**
 * Criteria for user settings; null fields do not restrict.
 */
public final class SettingsUserFilter implements CopySupport<SettingsUserFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long userId;
	private String key;

	public SettingsUserFilter() {
	}

	/**
	 * Either argument may be null, which leaves that criterion unrestricted.
	 */
	public SettingsUserFilter(Long userId, String key) {
		this.userId = userId;
		this.key = key;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public SettingsUserFilter createCopy() {
		try {
			return (SettingsUserFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "SettingsUserFilter[" + "userId=" + userId + ", " + "key=" + key + "]";
	}
}
