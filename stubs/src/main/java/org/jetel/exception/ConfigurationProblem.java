// Stand-in for the ETL engine's single problem found by a configuration check.
package org.jetel.exception;

import java.io.Serializable;

import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;

public class ConfigurationProblem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;
	private final Severity severity;
	/** The element itself stays in this JVM; a problem sent elsewhere keeps the element's ID. */
	private final transient Object graphElement;
	private final Priority priority;
	private String graphElementID;
	private String attributeName;
	private Throwable causeException;

	public ConfigurationProblem(String message, Severity severity, Object graphElement, Priority priority) {
		this(message, severity, graphElement, priority, null);
	}

	public ConfigurationProblem(String message, Severity severity, Object graphElement, Priority priority, String attributeName) {
		this.message = message;
		this.severity = severity;
		this.graphElement = graphElement;
		this.priority = priority;
		this.attributeName = attributeName;
		if (graphElement instanceof org.jetel.graph.GraphElement) {
			this.graphElementID = ((org.jetel.graph.GraphElement) graphElement).getId();
		}
	}

	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Priority getPriority() {
		return priority;
	}

	public Object getGraphElement() {
		return graphElement;
	}

	public String getGraphElementID() {
		return graphElementID;
	}

	public void setGraphElementID(String graphElementID) {
		this.graphElementID = graphElementID;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public Throwable getCauseException() {
		return causeException;
	}

	public void setCauseException(Throwable causeException) {
		this.causeException = causeException;
	}

	@Override
	public String toString() {
		return severity + (graphElementID == null ? "" : " [" + graphElementID + "]") + ": " + message;
	}
}
