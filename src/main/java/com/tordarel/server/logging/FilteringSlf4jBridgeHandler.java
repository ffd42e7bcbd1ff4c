package com.tordarel.server.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * JUL to SLF4J bridge that honours the handler's filter (the plain bridge forwards every
 * record).
 */
public class FilteringSlf4jBridgeHandler extends SLF4JBridgeHandler {

	@Override
	public void publish(LogRecord record) {
		Filter filter = getFilter();
		// Null records are dropped here too, as are records the filter rejects.
		if (record == null || (filter != null && !filter.isLoggable(record))) {
			return;
		}
		super.publish(record);
	}
}
