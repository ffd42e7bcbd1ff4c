/*
 * Stand-in for the maker's embedded HTTP server library: the Tomcat server factory that the
 * server's TomcatFactoryProvider loads by name. Builds servers on Apache Tomcat's embedded
 * server (org.apache.tomcat.embed:tomcat-embed-core, 9.0.x for javax.servlet).
 */
package com.tordarel.http.server.tomcat;

import com.tordarel.http.server.HttpServer;
import com.tordarel.http.server.HttpServerConfiguration;
import com.tordarel.http.server.HttpServerException;
import com.tordarel.http.server.HttpServerFactory;

public class TomcatServerFactory implements HttpServerFactory {

	@Override
	public HttpServer createServer(HttpServerConfiguration configuration) throws HttpServerException {
		if (configuration == null) {
			throw new HttpServerException("No server configuration");
		}
		if (configuration.getPort() < 0 || configuration.getPort() > 65535) {
			throw new HttpServerException("Invalid port " + configuration.getPort());
		}
		if (configuration.isSsl() && configuration.getSslConfiguration().getKeyStore() == null) {
			throw new HttpServerException("HTTPS server on port " + configuration.getPort() + " has no key store");
		}
		return new TomcatHttpServer(configuration);
	}
}
