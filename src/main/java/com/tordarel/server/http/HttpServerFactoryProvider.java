package com.tordarel.server.http;

import com.tordarel.http.server.HttpServerFactory;

import org.springframework.web.context.ServletContextAware;

/**
 * Provides an instance of HTTP server factory.
 */
public interface HttpServerFactoryProvider extends ServletContextAware {

	/**
	 * Retrieves the underlying server factory.
	 * 
	 * @return the factory
	 */
	HttpServerFactory getServerFactory();

	/**
	 * Disposes class loaders etc.
	 */
	void dispose();
}
