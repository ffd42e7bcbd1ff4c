package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTracking;

/**
 * Reference to the tracking resource of one execution.
 */
public class ExecutionTrackingUri extends ResourceReference {

	private static final long serialVersionUID = 1L;

	/**
	 * Appended to the execution URL to address its tracking data.
	 */
	public static final String TRACKING_PATH = "/tracking";

	public static final String TRACKING_TYPE = ExecutionTracking.class.getSimpleName();
	
	/**
	 * URI of tracking resource of single execution
	 * 
	 * @param executionId Execution ID
	 */
	public ExecutionTrackingUri(long executionId) {
		super(new ExecutionUri(executionId), TRACKING_PATH);
	}

	/**
	 * URI of tracking resource of single execution
	 * 
	 * @param parent Reference to parent execution
	 */
	public ExecutionTrackingUri(ExecutionUri parent) {
		super(parent, TRACKING_PATH);
	}

	/**
	 * @return new instance of <code>ExecutionTracking</code>
	 */
	public ExecutionTracking newExecutionTracking() {
		ExecutionTracking tracking = new ExecutionTracking();
		tracking.setAtSelf(getUrl());
		tracking.setAtType(TRACKING_TYPE);
		return tracking;
	}
}
