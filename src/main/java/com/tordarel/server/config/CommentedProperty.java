/*
 * Pairs a fixed property name with a value and an optional comment, both changeable after
 * construction. Equality and hash code use all three fields with null-safe comparison, so two
 * properties differing only in comment are unequal.
 */
package com.tordarel.server.config;

import java.io.Serializable;
import java.util.Objects;

/**
 * A configuration property to be written to the configuration file, with an optional comment
 * written above it.
 */
public class CommentedProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String value;
	private String comment;

	public CommentedProperty(String name, String value) {
		// Leaves the comment null, meaning no comment.
		this(name, value, null);
	}

	public CommentedProperty(String name, String value, String comment) {
		this.name = name;
		this.value = value;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** @return the comment, null for none */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommentedProperty)) {
			return false;
		}
		CommentedProperty o = (CommentedProperty) obj;
		return Objects.equals(name, o.name) && Objects.equals(value, o.value) && Objects.equals(comment, o.comment);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal properties hash alike.
		return Objects.hash(name, value, comment);
	}

	@Override
	public String toString() {
		// Omits the comment: name "port" with value "8080" prints as port=8080.
		return name + "=" + value;
	}
}
