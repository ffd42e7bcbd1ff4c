package com.tordarel.server.api.sandbox;

/**
 * Request parameter names used when one cluster node calls a servlet of another node, e.g. the
 * log download ({@link LogDownloadServlet}).
 */
public final class ClusterRequestParams {

	/** session token of the user on whose behalf the call is made */
	public static final String PARAM_SESSION_TOKEN = "sessionToken";
	/** token proving that the caller is a node of the cluster */
	public static final String PARAM_CLUSTER_TOKEN = AbstractClusterServlet.PARAM_CLUSTER_TOKEN;
	/** id of the run whose data are requested */
	public static final String PARAM_RUN_ID = "runId";
	/** maximal number of bytes to be returned */
	public static final String PARAM_MAX_SIZE = "maxSize";

	/**
	 * This class holds constants only, and the private constructor prevents instantiation.
	 */
	private ClusterRequestParams() {
	}

}
