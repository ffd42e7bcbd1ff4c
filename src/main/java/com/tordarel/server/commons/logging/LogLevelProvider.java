/*
 * Supplies the Log4j level to apply, given an event's read-only context data.
 */
package com.tordarel.server.commons.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

/**
 * General log level provider
 *
 */
public interface LogLevelProvider {
	public Level getLevel(ReadOnlyStringMap data);
}
