/*
 * Immutable pair of documentation text and its type. The constructor rejects a null type with
 * NullPointerException, and getFormatedText lets that type format the text for output.
 */
package com.tordarel.server.library;

import java.io.Serializable;
import java.util.Objects;

public class LibraryDocumentation implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private final String value;
	private final LibraryDocumentationType type;

	public LibraryDocumentation(String value, LibraryDocumentationType type) {
		Objects.requireNonNull(type);
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public LibraryDocumentationType getType() {
		return type;
	}

	public String getFormatedText() {
		return type.formatValue(value);
	}

}
