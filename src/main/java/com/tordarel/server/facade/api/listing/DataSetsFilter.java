/*
 * Holds four optional data set criteria in plain fields, each set through its own setter.
 * createCopy clones them with Object.clone, and toString prints every field, unset ones as null.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;

/**
 * Criteria for listing data sets; null fields do not restrict.
 */
public final class DataSetsFilter implements CopySupport<DataSetsFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String fullText;
	private String code;
	private Long ownerId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public DataSetsFilter createCopy() {
		try {
			// Object.clone copies each field value; Long and String are immutable, so nothing set
			// later on the copy can reach the original through them.
			return (DataSetsFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; the checked exception is wrapped
			// only because clone declares it.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "DataSetsFilter[" + "id=" + id + ", " + "fullText=" + fullText + ", " + "code=" + code + ", " + "ownerId=" + ownerId + "]";
	}
}
