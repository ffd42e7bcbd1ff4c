/*
 * Holds back Spring MVC context initialization until PostInitThread reports that initialization
 * has finished, waiting for at most two minutes. Interruption during the wait is rethrown as
 * CloverServerException.
 */
package com.tordarel.server;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.util.concurrent.TimeUnit;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class DeferredDispatcherServlet extends DispatcherServlet {

	private static final long serialVersionUID = 1L;

	private static final long INIT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);

	@Override
	protected WebApplicationContext initWebApplicationContext() {
		// Blocks before the parent creates the MVC context, so requests are not served before
		// post-initialization.
		waitForPostInit();
		return super.initWebApplicationContext();
	}

	private void waitForPostInit() {
		try {
			PostInitThread.waitUntilInitialized(getServletContext(), INIT_TIMEOUT_MS);
		} catch (InterruptedException e) {
			throw new CloverServerException(e);
		}
	}

}
