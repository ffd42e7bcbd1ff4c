/*
 * String constants shared by the Data App code: URL path segments, header names with the
 * embedded-mode value, and the query parameter that asks for anonymous access.
 */
package com.tordarel.server.dataservice.dataapp;

public class DataAppConstants {

	public final static String DATA_APP_PATH = "/data-app";
	
	public final static String MODEL_PATH = "/model";
	
	public final static String API_PATH = "/api";
	
	public final static String MODE_HEADER = "X-CLOVER-DATA-APP-MODE";
	
	public final static String EMBEDDED_MODE = "embedded";
	
	public final static String ACCESS_HEADER = "X-CLOVER-DATA-APP-ACCESS";
	
	public final static String ANONYMOUS_PARAM = "anonymous";

}
