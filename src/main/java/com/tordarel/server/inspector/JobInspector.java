/*
 * Holds Job Inspector settings read from the server configuration at init, and on each call adds a
 * server URL built from the current JSF request. setCloverConfiguration must be injected before
 * init. getConfigProperties needs init to have run, because copying a null map throws, and it also
 * needs a current FacesContext.
 */
package com.tordarel.server.inspector;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

import com.tordarel.server.config.ServerConfiguration;

public class JobInspector {

	static final Logger log = Logger.getLogger(JobInspector.class);

	private final static String REQUEST_TIMEOUT_KEY = "job.inspector.request.timeout";
	private final static String REFRESH_INTERVAL_KEY = "job.inspector.refreshing.interval";

	private Map<String, Object> configProperties;
	private ServerConfiguration cloverConfiguration;

	public void init() {
		configProperties = new HashMap<String, Object>();
		// If the first read throws, neither key is set; if only the second throws, just
		// requestTimeout is present. The error is logged rather than rethrown.
		try {
			configProperties.put("requestTimeout", cloverConfiguration.getIntProperty(REQUEST_TIMEOUT_KEY));
			configProperties.put("refreshInterval", cloverConfiguration.getIntProperty(REFRESH_INTERVAL_KEY));
		} catch (Exception e) {
			log.error("Error creating configuration for Job Inspector", e);
		}
	}

	/**
	 * @return a copy of the configProperties extended with the server URL of the current request
	 */
	public Map<String, Object> getConfigProperties() {
		// Copies the map so that the per-request URL never goes into the shared map.
		final Map<String, Object> map = new HashMap<String, Object>(configProperties);
		final String ctx = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
		final String scheme = FacesContext.getCurrentInstance().getExternalContext().getRequestScheme();
		final String host = FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
		final int port = FacesContext.getCurrentInstance().getExternalContext().getRequestServerPort();
		
		map.put("serverUrl", String.format("%s://%s:%s%s/", scheme, host, port, ctx));
		
		return map;
	}
	
	/**
	 * @param cloverConfiguration the cloverConfiguration to set
	 */
	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.cloverConfiguration = cloverConfiguration;
	}
}
