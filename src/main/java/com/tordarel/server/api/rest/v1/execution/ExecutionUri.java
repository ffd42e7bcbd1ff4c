/*
 * Builds addresses under the executions root: without an ID it points at the whole collection,
 * with an ID at one execution. Its factory methods stamp self reference and type name onto new
 * model objects. newExecutionWithLinks passes this reference as parent to the tracking, log,
 * children and children-tracking URI classes, so every link of one execution shares its base
 * address.
 */
package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.Execution;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionCollection;
import com.tordarel.server.api.rest.generated.v1.model.ExecutionLinks;

public class ExecutionUri extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String EXECUTION_PATH = "/executions";
	
	public static final String EXECUTION_TYPE = Execution.class.getSimpleName();
	public static final String EXECUTION_COLLECTION_TYPE = ExecutionCollection.class.getSimpleName();
	
	/**
	 * Collection address, used when building listing and bulk-abort results.
	 */
	public ExecutionUri() {
		super(ROOT, EXECUTION_PATH);
	}
	
	/**
	 * @param executionId Execution ID 
	 */
	public ExecutionUri(long executionId) {
		super(ROOT, EXECUTION_PATH, executionId);
	}

	/**
	 * @return new instance of <code>Execution</code> 
	 */
	public Execution newExecution() {
		Execution result = new Execution();
		result.setAtSelf(getUrl());
		result.setAtType(EXECUTION_TYPE);
		// Explicitly nulled, so bare references such as the root and parent entries built in
		// ExecutionResource carry no parameter map.
		result.setInputParameters(null);
		return result;
	}

	/**
	 * @return new instance of <code>Execution</code> with <code>rel</code> links
	 */
	public Execution newExecutionWithLinks() {
		Execution result = newExecution();
		ExecutionLinks links = new ExecutionLinks();
		links.setTracking(new ExecutionTrackingUri(this).getUrl());
		links.setLog(new ExecutionLogUri(this).getUrl());
		links.setChildren(new ExecutionChildrenUri(this).getUrl());
		links.setChildrenTracking(new ExecutionChildrenTrackingUri(this).getUrl());
		result.setAtLinks(links);
		return result;
	}

	/**
	 * @return new instance of <code>ExecutionCollection</code>
	 */
	public ExecutionCollection newExecutionCollection() {
		ExecutionCollection execCollection = new ExecutionCollection();
		execCollection.setAtSelf(getUrlPrefix());
		execCollection.setAtType(EXECUTION_COLLECTION_TYPE);
		return execCollection;
	}
}
