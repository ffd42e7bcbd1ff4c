package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionTrackingCollection;

public class ExecutionChildrenTrackingUri extends ResourceReference {

	private static final long serialVersionUID = 1L;

	/**
	 * Appended to the parent execution URL, e.g. execution 5 gives its URL followed by
	 * "/children/tracking".
	 */
	public static final String CHILDREN_TRACKING_PATH = "/children/tracking";
	public static final String TRACKING_COLLECTION_TYPE = ExecutionTrackingCollection.class.getSimpleName();
	
	/**
	 * URI of collection of child tracking resources
	 * 
	 * @param executionId ID of parent execution
	 */
	public ExecutionChildrenTrackingUri(long executionId) {
		// Builds the reference under the URL of the execution with the given ID.
		super(new ExecutionUri(executionId), CHILDREN_TRACKING_PATH);
	}

	/**
	 * URI of collection of child tracking resources
	 * 
	 * @param parent Reference to parent execution
	 */
	public ExecutionChildrenTrackingUri(ExecutionUri parent) {
		super(parent, CHILDREN_TRACKING_PATH);
	}

	/**
	 * @param parent Reference to parent execution
	 * @param path path relative to the parent
	 */
	public ExecutionChildrenTrackingUri(ExecutionUri parent, String path) {
		super(parent, path);
	}


	/**
	 * @return new instance of <code>ExecutionTrackingCollection</code>
	 */
	public ExecutionTrackingCollection newExecutionTrackingCollection() {
		ExecutionTrackingCollection progressCollection = new ExecutionTrackingCollection();
		// The collection's self link uses getUrlPrefix, not getUrl.
		progressCollection.setAtSelf(getUrlPrefix());
		progressCollection.setAtType(TRACKING_COLLECTION_TYPE);
		return progressCollection;
	}
}
