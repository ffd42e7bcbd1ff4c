/*
 * Wraps an object in a dynamic proxy for one interface. The proxy forwards every call to the
 * object and reports each outcome to a listener: onSuccess after a normal return, or onFailure
 * with the real exception, which is then rethrown to the caller.
 */
package com.tordarel.server.worker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MonitoredInvocationHandler<T> implements InvocationHandler {

	public interface InvocationListener {
		void onSuccess(Method method);
		void onFailure(Method method, Throwable exception);
	}
	
	private InvocationListener listener;
	protected T target;
	
	
	public static <T> T createProxy(InvocationListener listener, T target, Class<T> handlingType) {
		// The proxy is defined in this class's class loader, so handlingType must be visible from
		// it.
		return handlingType.cast(Proxy.newProxyInstance(
				MonitoredInvocationHandler.class.getClassLoader(), 
				new Class<?>[] { handlingType }, 
				new MonitoredInvocationHandler<>(listener, target, handlingType)));
	}
	
	protected MonitoredInvocationHandler(InvocationListener listener, T target, Class<T> handlingType) {
		this.listener = listener;
		this.target = target;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			try {
				Object result = method.invoke(target, args);
				// If onSuccess itself throws, the outer catch also reports onFailure for the same
				// call.
				listener.onSuccess(method);
				return result;
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper, so the listener and the caller see the target's
				// own exception instead of InvocationTargetException.
				throw e.getTargetException();
			}
		} catch (Throwable e) {
			// notify even in case of incorrect usage, e.g. if method does not exist on the implementation object
			listener.onFailure(method, e);
			throw e;
		}
	}

}
