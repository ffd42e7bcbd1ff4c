package com.tordarel.server.aop;

import org.apache.log4j.Level;

/**
 * Level at which a call is written to the integration log; see {@link Logged}.
 */
public enum LogLevel {

	/**
	 * Each constant wraps the Log4j level of the same name, in ascending severity.
	 */
	TRACE(Level.TRACE),
	DEBUG(Level.DEBUG),
	INFO(Level.INFO),
	WARN(Level.WARN),
	ERROR(Level.ERROR);

	private final Level log4jLevel;

	private LogLevel(Level log4jLevel) {
		this.log4jLevel = log4jLevel;
	}

	/**
	 * @return the Log4j level the advice logs with
	 */
	public Level getLog4jLevel() {
		return log4jLevel;
	}

}
