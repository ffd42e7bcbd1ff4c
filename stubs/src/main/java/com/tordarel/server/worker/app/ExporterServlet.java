/*
 * Stand-in for the worker program's servlet of an exported API: hands every request to a Spring
 * HttpRequestHandler (the HttpInvokerServiceExporter of the API), without the web application
 * context Spring's HttpRequestHandlerServlet would look the handler up in. The call runs with the
 * worker's class loader as context class loader (the container's request threads carry its own),
 * so libraries found through it (JAXB, plugins) and threads started by the call see the worker's
 * classes.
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
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(handler.getClass().getClassLoader());
		try {
			handler.handleRequest(request, response);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
