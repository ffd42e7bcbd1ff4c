/*
 * Shared constants for the data service servlets: message keys passed to Msg.getMsg for error
 * responses, and the request parameter names forwarded to the swagger file URL.
 */
package com.tordarel.server.api.dataservice;

public class DataServiceKeys {

	public static final String SERVER_ERROR_KEY = "MSG_DATA_SERVICE_SERVER_ERROR";
	public static final String DOC_NOT_FOUND_KEY = "MSG_DATA_SERVICE_DOC_NOT_FOUND";
	public static final String UNAVAILABLE_KEY = "MSG_DATA_SERVICE_UNAVAILABLE";
	public static final String NO_EXECUTION_PERM_KEY = "MSG_DATA_SERVICE_NO_EXECUTION_PERM";
	public static final String JOB_NOT_FOUND_KEY = "MSG_DATA_SERVICE_JOB_NOT_FOUND";

	public static final String JOB_ID_PARAM = "jobId";
	public static final String GROUP_BY_PARAM = "groupBy";
}
