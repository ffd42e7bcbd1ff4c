package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;

/**
 * Criteria for listing user groups; null fields do not restrict.
 */
public final class UserGroupFilter implements CopySupport<UserGroupFilter>, Serializable, Cloneable {

	/**
	 * Fixed at 1; fields added later read back as null from older data and so do not restrict.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String filterExpression;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public UserGroupFilter createCopy() {
		// Both fields are immutable strings, so the copy shares no changeable state.
		try {
			return (UserGroupFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "UserGroupFilter[" + "code=" + code + ", " + "filterExpression=" + filterExpression + "]";
	}
}
