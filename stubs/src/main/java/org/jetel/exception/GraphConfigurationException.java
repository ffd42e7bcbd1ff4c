// Stand-in for the ETL engine's exception: a graph whose structure (phases, nodes, edges, metadata) is not valid.
package org.jetel.exception;

public class GraphConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public GraphConfigurationException(String message) {
		super(message);
	}

	public GraphConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public GraphConfigurationException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
