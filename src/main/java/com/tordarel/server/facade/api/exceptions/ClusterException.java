package com.tordarel.server.facade.api.exceptions;

/**
 * Communication with another cluster node or a cluster-wide operation failed.
 */
public class ClusterException extends CloverServerException {

	/**
	 * A fixed value, so changes to the class do not alter it by themselves.
	 */
	private static final long serialVersionUID = 1L;

	public ClusterException(String message) {
		super(message);
	}

	public ClusterException(String message, Throwable cause) {
		super(message, cause);
	}
}
