/*
 * Wraps an object in a JDK dynamic proxy for one interface, forwarding each call that reaches
 * invokeHandledMethod to the target. When debug logging is on, it logs the call's arguments and
 * either its result or its exception under the given object name. newInstance builds the proxy
 * with this class as its handler.
 */
package com.tordarel.server.worker.commons.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;

public class LoggingProxy<T> extends RestrictedInvocationHandler<T> {
	
	private static final Logger log = Logger.getLogger(LoggingProxy.class);

	public static <T> T newInstance(String objectName, T targetObject, Class<T> targetIfcClass) {
		// The proxy uses this class's class loader, so the interface must be visible from that
		// loader.
		return targetIfcClass.cast(Proxy.newProxyInstance(LoggingProxy.class.getClassLoader(),
				new Class<?>[]{ targetIfcClass }, new LoggingProxy<>(objectName, targetObject, targetIfcClass)));
	}
	
	private String name;

	public LoggingProxy(String objectName, T targetObject, Class<T> targetIfcClass) {
		super(targetObject, targetIfcClass);
		name = objectName;
	}

	@Override
	protected Object invokeHandledMethod(Object proxy, Method method, Object[] args) throws Throwable {
		Object result = null;
		Throwable error = null;
		try {
			// Method.invoke wraps exceptions from the target in InvocationTargetException, and
			// that wrapper is what gets logged and rethrown.
			result = method.invoke(targetObject, args);
			return result;
		} catch (Throwable t) {
			error = t;
			throw error;
		} finally {
			// The finally block logs after both a return and a throw. Failures while formatting
			// the log line are logged as errors and swallowed, so they do not replace the call's
			// outcome.
			if (log.isDebugEnabled()) {
				try {
					String arguments = "";
					if (args != null) {
						List<String> rawArgs = new ArrayList<>(args.length);
						for (Object arg : args) {
							rawArgs.add(String.valueOf(arg));
						}
						arguments = StringUtils.join(rawArgs, ", ");
					}
					if (error == null) {
						// Void methods are logged without a result.
						if (method.getReturnType().equals(Void.TYPE)) {
							log.debug("Method invocation: " + name + "." + method.getName() + "(" + arguments + ")");
						} else {
							log.debug("Method invocation: " + name + "." + method.getName() + "(" + arguments + ") with result " + result);
						}
					} else {
						log.debug("Method invocation: " + name + "." + method.getName() + "(" + arguments + ") throws exception", error);
					}
				} catch (Exception e) {
					log.error("LoggingProxy failed.", e);
				}
			}
		}
	}

}
