/*
 * Holds optional criteria for listing SSL configurations: an id, a name and a fullText value, each
 * null unless set. Every field has an immutable type, so the copy from createCopy can be changed
 * without affecting the original.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;

/**
 * Criteria for listing SSL configurations; null fields do not restrict.
 */
public final class SslConfigurationFilter implements CopySupport<SslConfigurationFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String fullText;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public SslConfigurationFilter createCopy() {
		try {
			// The exception is wrapped as a RuntimeException only to satisfy the checked
			// signature; the class implements Cloneable, so the catch branch is not reached.
			return (SslConfigurationFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "SslConfigurationFilter[" + "id=" + id + ", " + "name=" + name + ", " + "fullText=" + fullText + "]";
	}
}
