package com.tordarel.server;

import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the server's servlet context listeners. Both lifecycle methods keep the interface's
 * default (nothing happens), so a listener overrides only the phase it takes part in. The logger
 * is named after the concrete listener class and is reachable as {@code log} and {@code logger}.
 */
public abstract class ServletContextListenerAdapter implements ServletContextListener {

	/**
	 * getClass() is the runtime subclass, so each listener logs under its own class name.
	 */
	protected final Logger log = LogManager.getLogger(getClass());

	/**
	 * This is the same instance as log, not a second logger.
	 */
	protected final Logger logger = log;

}
