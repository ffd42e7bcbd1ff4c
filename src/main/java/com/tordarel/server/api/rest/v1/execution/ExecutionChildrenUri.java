/*
 * Builds the address of an execution's child-execution collection by appending the children path
 * to an execution reference, either made from a numeric ID or given directly. Its factory method
 * then creates an empty ExecutionCollection whose self reference and type name come from this
 * address, ready for members to be added.
 */
package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionCollection;

public class ExecutionChildrenUri extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String CHILDREN_PATH = "/children";

	public static final String COLLECTION_TYPE = ExecutionCollection.class.getSimpleName();
	
	/**
	 * @param executionId ID of parent execution
	 */
	public ExecutionChildrenUri(long executionId) {
		super(new ExecutionUri(executionId), CHILDREN_PATH);
	}

	/**
	 * @param parent Reference to parent execution
	 */
	public ExecutionChildrenUri(ExecutionUri parent) {
		super(parent, CHILDREN_PATH);
	}

	/**
	 * @return new instance of <code>ExecutionCollection</code>
	 */
	public ExecutionCollection newExecutionCollection() {
		ExecutionCollection execCollection = new ExecutionCollection();
		execCollection.setAtSelf(getUrlPrefix());
		execCollection.setAtType(COLLECTION_TYPE);
		return execCollection;
	}
}
