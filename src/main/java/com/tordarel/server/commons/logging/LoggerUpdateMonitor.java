package com.tordarel.server.commons.logging;

/**
 * Marker object used solely as a synchronization monitor for synchronization between threads trying to modify Log4j loggers.
 *
 */
public class LoggerUpdateMonitor {

	/**
	 * Lock object shared by every thread changing Log4j loggers.
	 */
	public static final LoggerUpdateMonitor INSTANCE = new LoggerUpdateMonitor();
	
	private LoggerUpdateMonitor() {
		// prevent initialization
	}

}
