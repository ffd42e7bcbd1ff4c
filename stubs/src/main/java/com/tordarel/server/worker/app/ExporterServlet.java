/*
 * Stand-in for the worker program's servlet of an exported API: hands every request to a Spring
 * HttpRequestHandler (the HttpInvokerServiceExporter of the API), without the web application
 * context Spring's HttpRequestHandlerServlet would look the handler up in.
 */
package com.tordarel.server.worker.app;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

public class ExporterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient HttpRequestHandler handler;

	public ExporterServlet(HttpRequestHandler handler) {
		this.handler = handler;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handler.handleRequest(request, response);
	}
}
