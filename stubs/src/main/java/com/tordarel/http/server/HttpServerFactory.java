/*
 * Stand-in for the maker's embedded HTTP server library: HttpServerFactory, creates embedded
 * servers (not yet started) from their configuration.
 */
package com.tordarel.http.server;

public interface HttpServerFactory {

	HttpServer createServer(HttpServerConfiguration configuration) throws HttpServerException;
}
