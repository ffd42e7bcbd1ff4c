package com.tordarel.server.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A JUL handler that can be put on the root logger by the JVM's logging configuration
 * (handlers = com.tordarel.server.logging.DelegatingBridgeHandler) and forwards records to a
 * delegate the web application sets later. When it is there, the application hands its bridge
 * to it instead of adding one more handler to the shared root logger.
 */
public class DelegatingBridgeHandler extends Handler {

	private static volatile Handler delegate;

	/**
	 * @return true when an instance of this class (from this class loader) is a handler of the
	 *         root logger
	 */
	public static boolean isHandlerLoaded() {
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			// Compares classes exactly, not with instanceof. The same class loaded by another web
			// application's loader is a different class, so its handler does not count.
			if (handler.getClass() == DelegatingBridgeHandler.class) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param handler the handler records go to from now on, null for none
	 */
	public static void setDelegate(Handler handler) {
		delegate = handler;
	}

	public static Handler getDelegate() {
		return delegate;
	}

	@Override
	public void publish(LogRecord record) {
		// Reads the volatile field once, so a concurrent setDelegate(null) between the check and
		// the call cannot cause a NullPointerException.
		Handler d = delegate;
		if (d != null && isLoggable(record)) {
			d.publish(record);
		}
	}

	@Override
	public void flush() {
		Handler d = delegate;
		if (d != null) {
			d.flush();
		}
	}

	@Override
	public void close() {
		Handler d = delegate;
		// Cleared before closing, so records published from then on are dropped instead of
		// reaching a closed delegate.
		delegate = null;
		if (d != null) {
			d.close();
		}
	}
}
