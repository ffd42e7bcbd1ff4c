package com.tordarel.server.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out loggers that look up the real log4j logger on every call. Classes that log before
 * the web application's logging context is set up (static loggers of listeners and
 * initializers) so end up in the right context once it exists, instead of being bound for good
 * to whatever context was current when their class loaded.
 */
public final class LoggerProxy {

	private LoggerProxy() {
	}

	public static Logger getLogger(Class<?> cls) {
		return getLogger(cls.getName());
	}

	public static Logger getLogger(String name) {
		return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					// The proxy answers Object methods itself, so equality and hashing are by
					// proxy identity and never trigger a logger lookup.
					if (method.getDeclaringClass() == Object.class) {
						switch (method.getName()) {
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						default:
							return "LoggerProxy[" + name + "]";
						}
					}
					try {
						// Nothing is cached; each call resolves the logger in whichever context is
						// current at that moment.
						return method.invoke(LogManager.getLogger(name), args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflective wrapper so callers see the logger's own
						// exception.
						throw e.getCause();
					}
				});
	}
}
