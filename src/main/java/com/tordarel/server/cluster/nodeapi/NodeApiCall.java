package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Represents one Node API call.
 *
 * @param <T> Type of value wrapped in {@link Response} returned by this Node API call.
 */
public abstract class NodeApiCall<T> {
	/**
	 * Written by a pool thread and read by the caller; the latch in ParallelClusterInvoker orders
	 * the write before the read.
	 */
	protected Response<T> response;
	
	/**
	 * Executes this Node API call using clusterNodeApi given.
	 */
	public abstract Response<T> execute(ClusterProxy clusterNodeApi);
	
	/**
	 * @return Result of this Node API call. Returns {@code null} before a response was set.
	 */
	public Response<T> getResponse() {
		return response;
	}
	
	/**
	 * Package-private so only invokers in this package set the result.
	 */
	void setResponse(Response<T> response) {
		this.response = response;
	}
}
