package com.tordarel.server.worker.commons.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jetel.exception.SerializableException;

/**
 * Proxy handler that wraps every exception in a {@link SerializableException}
 * before handing it over to the caller.
 * 
 */
public class WrapExceptionProxy<T> extends RestrictedInvocationHandler<T> {

	/**
	 * Accepts an object and returns a proxy of that object that
	 * converts exceptions thrown by that object into {@link SerializableException}s. 
	 *  
	 * @param obj  object to create proxy for
	 * @param clazz  interface of obj; the proxy will implement this interface
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(final T obj, final Class<T> clazz) {
		// The proxy only implements clazz, so casting to clazz cannot fail; the loader comes from
		// LoggingProxy rather than from clazz or obj.
		return clazz.cast(Proxy.newProxyInstance(LoggingProxy.class.getClassLoader(),
				new Class[] { clazz }, new WrapExceptionProxy<T>(obj, clazz)));
	}
	
	/**
	 * @param object object to create proxy for
	 * @param clazz interface of the object
	 */
	public WrapExceptionProxy(final T object, final Class<T> clazz) {
		super(object, clazz);
	}

	@Override
	protected Object invokeHandledMethod(final Object proxy, final Method method, final Object[] args) throws Throwable {
		try {
			// Reflection wraps the target's own exception in InvocationTargetException; it is
			// unwrapped below so the caller sees the real cause, not the reflection wrapper.
			return method.invoke(targetObject, args);
		} catch (InvocationTargetException e) {
			throw SerializableException.wrap(e.getTargetException());
		} catch (Throwable e) {
			// Any other failure, such as access or argument errors from reflection, is wrapped as
			// well, so callers only ever receive SerializableException-wrapped throwables.
			throw SerializableException.wrap(e);
		}
	}

}
