// Stand-in for the ETL engine's result of a configuration check: the list of problems found.
package org.jetel.exception;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigurationStatus implements Iterable<ConfigurationProblem>, Serializable {

	private static final long serialVersionUID = 1L;

	public enum Severity {
		ERROR, WARNING, INFO
	}

	public enum Priority {
		HIGH, NORMAL, LOW
	}

	private final List<ConfigurationProblem> problems = new ArrayList<>();

	public void add(ConfigurationProblem problem) {
		problems.add(problem);
	}

	public void addError(Object graphElement, String attributeName, String message) {
		problems.add(new ConfigurationProblem(message, Severity.ERROR, graphElement, Priority.NORMAL, attributeName));
	}

	public void addError(Object graphElement, String attributeName, Exception cause) {
		ConfigurationProblem problem = new ConfigurationProblem(cause == null ? null : cause.getMessage(), Severity.ERROR,
				graphElement, Priority.NORMAL, attributeName);
		problem.setCauseException(cause);
		problems.add(problem);
	}

	public void addWarning(Object graphElement, String attributeName, String message) {
		problems.add(new ConfigurationProblem(message, Severity.WARNING, graphElement, Priority.NORMAL, attributeName));
	}

	public boolean hasProblem() {
		return !problems.isEmpty();
	}

	public boolean isError() {
		for (ConfigurationProblem problem : problems) {
			if (problem.getSeverity() == Severity.ERROR) {
				return true;
			}
		}
		return false;
	}

	public void clear() {
		problems.clear();
	}

	public int size() {
		return problems.size();
	}

	@Override
	public Iterator<ConfigurationProblem> iterator() {
		return problems.iterator();
	}

	/** Collects the error problems into one exception; null when there is no error. */
	public ConfigurationException toException() {
		StringBuilder text = new StringBuilder();
		Throwable cause = null;
		for (ConfigurationProblem problem : problems) {
			if (problem.getSeverity() != Severity.ERROR) {
				continue;
			}
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(problem.toString());
			if (cause == null) {
				cause = problem.getCauseException();
			}
		}
		if (text.length() == 0) {
			return null;
		}
		return new ConfigurationException(text.toString(), cause);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (ConfigurationProblem problem : problems) {
			text.append(problem).append('\n');
		}
		return text.toString();
	}
}
