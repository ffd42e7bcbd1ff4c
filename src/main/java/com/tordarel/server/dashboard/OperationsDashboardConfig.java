/*
 * Reads two integer server properties, a request timeout and a refresh interval, into a map under
 * short keys when init runs, and hands out copies of that map. init must be called after the
 * configuration is injected, because getConfigProperties before init throws a NullPointerException
 * on the map that does not yet exist.
 */
package com.tordarel.server.dashboard;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

import com.tordarel.server.config.ServerConfiguration;

public class OperationsDashboardConfig {
	
	final static Logger LOG = Logger.getLogger(OperationsDashboardConfig.class);
	
	private static final String REQUEST_TIMEOUT_PROPERTY = "operations.dashboard.request.timeout";
	private static final String REFRESHING_INTERVAL_PROPERTY = "operations.dashboard.refreshing.interval";
	
	private Map<String, Object> configProperties;
	
	private ServerConfiguration cloverConfiguration;
	
	public OperationsDashboardConfig() {
	}
	
	/**
	 * The map is created before the reads, so if a lookup fails the error is only logged and the
	 * map keeps whatever entries were stored before the failure, possibly none.
	 */
	public void init() {
		configProperties = new HashMap<String, Object>();
		try {
			configProperties.put("requestTimeout", cloverConfiguration.getIntProperty(REQUEST_TIMEOUT_PROPERTY));
			configProperties.put("refreshingInterval", cloverConfiguration.getIntProperty(REFRESHING_INTERVAL_PROPERTY));
		} catch (Exception e) {
			LOG.error("Error creating configuration for Operations Dashboard", e);
		}
	}
	
	public Map<String, Object> getConfigProperties() {
		// Returns a fresh copy, so callers can change it without touching the shared map.
		return new HashMap<String, Object>(configProperties);
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.cloverConfiguration = cloverConfiguration;
	}
	
}
