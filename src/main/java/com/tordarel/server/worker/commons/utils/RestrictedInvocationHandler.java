package com.tordarel.server.worker.commons.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the dynamic proxy handlers around the worker APIs. Only the methods of the proxied
 * interface are passed to {@link #invokeHandledMethod(Object, Method, Object[])}; other methods
 * (those of {@link Object}) go to the target directly. An {@link InvocationTargetException} coming
 * out of the handling is unwrapped, so the caller of the proxy gets the target's own exception.
 *
 * @param <T> the proxied interface
 */
public abstract class RestrictedInvocationHandler<T> implements InvocationHandler {

	/** the object the calls are delegated to */
	protected final T targetObject;

	/** the interface whose methods are handled */
	protected final Class<T> targetIfcClass;

	/**
	 * Both are required: every call dereferences targetObject, and isHandled dereferences
	 * targetIfcClass.
	 */
	protected RestrictedInvocationHandler(T targetObject, Class<T> targetIfcClass) {
		if (targetObject == null) {
			throw new NullPointerException("targetObject");
		}
		if (targetIfcClass == null) {
			throw new NullPointerException("targetIfcClass");
		}
		this.targetObject = targetObject;
		this.targetIfcClass = targetIfcClass;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			if (isHandled(method)) {
				return invokeHandledMethod(proxy, method, args);
			}
			return method.invoke(targetObject, args);
		} catch (InvocationTargetException e) {
			// The target's own exception is rethrown, so a checked exception declared by the
			// interface reaches the proxy caller as is instead of being wrapped in
			// UndeclaredThrowableException.
			throw e.getTargetException();
		}
	}

	/**
	 * @return {@code true} for methods declared by the proxied interface or its super-interfaces
	 */
	protected boolean isHandled(Method method) {
		// Object.class.isAssignableFrom is true for any interface, so without the second test
		// equals, hashCode and toString would count as handled.
		return method.getDeclaringClass().isAssignableFrom(targetIfcClass) && method.getDeclaringClass() != Object.class;
	}

	/**
	 * Handles a call of a method of the proxied interface, typically by invoking it on
	 * {@link #targetObject} with some additional action.
	 */
	protected abstract Object invokeHandledMethod(Object proxy, Method method, Object[] args) throws Throwable;

}
