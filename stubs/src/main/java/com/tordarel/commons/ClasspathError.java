/*
 * Stand-in for the shared commons library's ClasspathError: one problem found while validating
 * a sandbox classpath (the entry, a message and its severity).
 */
package com.tordarel.commons;

import java.io.Serializable;

public class ClasspathError implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Severity {
		ERROR, WARNING
	}

	private final Severity severity;
	private final String classpathEntry;
	private final String errorMessage;

	public ClasspathError(Severity severity, String classpathEntry, String errorMessage) {
		this.severity = severity;
		this.classpathEntry = classpathEntry;
		this.errorMessage = errorMessage;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getClasspathEntry() {
		return classpathEntry;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return severity + ": " + classpathEntry + " - " + errorMessage;
	}
}
