// Stand-in for the ETL engine's error that ended a run: message, cause and the element that failed.
package org.jetel.graph.runtime.jmx;

public interface GraphError {

	String getErrorMessage();

	Throwable getCauseException();

	String getCauseGraphElementId();

	String getCauseComponentType();
}
