/*
 * Stand-in for the maker's embedded HTTP server library: HttpServer, one embedded server.
 */
package com.tordarel.http.server;

public interface HttpServer {

	void start() throws HttpServerException;

	void stop() throws HttpServerException;

	boolean isRunning();

	/** @return the port the server listens on (the real one when port 0 was asked for), -1 when not started */
	int getPort();
}
