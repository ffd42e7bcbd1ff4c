/*
 * Holds user-listing criteria as fields set one by one through setters, and offers a shallow copy
 * and a reflective string form.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.UserGroup;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class UserFilter implements CopySupport<UserFilter>, Serializable {
	
	/**
	 * serial <code>UID</code> for serializable
	 */
	private static final long serialVersionUID = -5822726754206322289L;
	private UserGroup standardGroup;
	/**
	 * Starts as TRUE unless set otherwise; being a Boolean it can also be set to null.
	 */
	private Boolean enabledOnly = Boolean.TRUE;
	private String filterExpression;
	private String username;
	
	public UserGroup getStandardGroup() {
		return standardGroup;
	}

	public void setStandardGroup(UserGroup standardGroup) {
		this.standardGroup = standardGroup;
	}

	public Boolean getEnabledOnly() {
		return enabledOnly;
	}
	
	public void setEnabledOnly(Boolean enabledOnly) {
		this.enabledOnly = enabledOnly;
	}
	
	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public UserFilter createCopy() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the same UserGroup instance
			// with this filter.
			return (UserFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// The checked CloneNotSupportedException is rethrown unchecked, so createCopy declares
			// no throws clause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// Fields are listed by reflection, so added fields show up without changes here.
		return ToStringBuilder.reflectionToString(this).toString();
	}
	
}
