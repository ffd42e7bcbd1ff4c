/*
 * Exposes ServerConfiguration values to Spring under the source name
 * CloverConfigurationProperties. Each lookup calls configuration.getProperty at the time it is
 * made.
 */
package com.tordarel.server.config;

import org.springframework.core.env.PropertySource;

public class ServletContextPropertySource extends PropertySource<ServerConfiguration> {
	
	private ServerConfiguration configuration;

	public ServletContextPropertySource(ServerConfiguration configuration) {
		super("CloverConfigurationProperties");
		this.configuration = configuration;
	}

	@Override
	public Object getProperty(String name) {
		return configuration.getProperty(name);
	}
}
