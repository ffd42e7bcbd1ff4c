package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;
import java.util.List;

/**
 * Criteria for listing secret managers; null fields do not restrict.
 */
public final class SecretManagerFilter implements CopySupport<SecretManagerFilter>, Serializable, Cloneable {

	/**
	 * Fixed at 1; fields added later read back as null from older serialized filters, and so do
	 * not restrict.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String fullText;
	/** only managers some of these groups have permissions for */
	private List<Long> userGroupIds;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public List<Long> getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(List<Long> userGroupIds) {
		this.userGroupIds = userGroupIds;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public SecretManagerFilter createCopy() {
		// Shallow: the copy shares the userGroupIds list with the original.
		try {
			return (SecretManagerFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "SecretManagerFilter[" + "name=" + name + ", " + "fullText=" + fullText + ", " + "userGroupIds=" + userGroupIds + "]";
	}
}
