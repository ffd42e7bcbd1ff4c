package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * Reference to the log of one execution, nested under its execution URL.
 */
public class ExecutionLogUri extends ResourceReference {

	private static final long serialVersionUID = 1L;

	/**
	 * Appended to the execution URL to address its log.
	 */
	public static final String LOG_PATH = "/log";
	
	/**
	 * URI of plain text log of running or finished execution 
	 * 
	 * @param executionId Execution ID
	 */
	public ExecutionLogUri(long executionId) {
		super(new ExecutionUri(executionId), LOG_PATH);
	}

	/**
	 * URI of plain text log of running or finished execution 
	 * 
	 * @param parent Reference to parent execution
	 */
	public ExecutionLogUri(ExecutionUri parent) {
		super(parent, LOG_PATH);
	}
}
