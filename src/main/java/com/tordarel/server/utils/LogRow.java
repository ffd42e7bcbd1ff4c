package com.tordarel.server.utils;

import java.io.Serializable;

/**
 * One changed item in the report of a configuration import: the imported state and, for updated
 * items, the state before the import (null otherwise). Both are the items' printed XML forms.
 */
public class LogRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String template;
	private final String previous;

	public LogRow(String template, String previous) {
		this.template = template;
		this.previous = previous;
	}

	/**
	 * @return the item as imported
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * @return the item before the import, or null if it did not exist or was not updated
	 */
	public String getPrevious() {
		return previous;
	}

	/**
	 * An item counts as an update exactly when a previous state was given; items new to the server
	 * are created with previous null.
	 */
	public boolean isUpdate() {
		return previous != null;
	}

}
