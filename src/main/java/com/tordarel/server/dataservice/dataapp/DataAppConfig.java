/*
 * Builds, in init, a map of data-app settings read from the server configuration, scaling each
 * number to its stored unit. setCloverConfiguration must run before init. getConfigProperties
 * returns a fresh copy each time, so callers cannot change the shared map.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.config.ServerConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

public class DataAppConfig {
	private static final String REQUEST_TIMEOUT_KEY = "dataapp.request.timeout";
	private static final String EXECUTION_TIMEOUT_KEY = "dataapp.execution.timeout";
	private static final String CSV_MAX_PREVIEW_SIZE_KEY = "dataapp.response.csv.maxPreviewSize";
	private static final String CSV_MAX_PREVIEW_CELLS_KEY = "dataapp.response.csv.maxPreviewCells";
	
	private Map<String, Object> configProperties;
	private ServerConfiguration cloverConfiguration;

	public void init() {
		configProperties = new HashMap<>();
		configProperties.put("version", CloverVersionInfo.getInstance().getDocumentationVersion());
		// Timeouts are stored as the configured value times 1000, for example 30 gives 30000.
		// Preview size is multiplied by 1024*1024, for example 5 gives 5242880, and the cell limit
		// is stored unchanged.
		configProperties.put("requestTimeout", cloverConfiguration.getLongProperty(REQUEST_TIMEOUT_KEY) * 1000);
		configProperties.put("executionTimeout", cloverConfiguration.getLongProperty(EXECUTION_TIMEOUT_KEY) * 1000);
		configProperties.put("csvMaxPreviewSize", cloverConfiguration.getLongProperty(CSV_MAX_PREVIEW_SIZE_KEY) * 1024 * 1024);
		configProperties.put("csvMaxPreviewCells", cloverConfiguration.getLongProperty(CSV_MAX_PREVIEW_CELLS_KEY));
	}
	
	public Map<String, Object> getConfigProperties() {
		return new HashMap<>(configProperties);
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.cloverConfiguration = cloverConfiguration;
	}
}
