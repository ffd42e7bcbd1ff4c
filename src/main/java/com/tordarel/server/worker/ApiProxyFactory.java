package com.tordarel.server.worker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates the innermost proxy of the APIs the server exports to its worker: the proxy exposes only
 * the methods of the API interface (not the other public methods of the implementing bean) and runs
 * each call with the class loader of the server application as the thread's context class loader,
 * since the calls arrive on threads of the embedded HTTP server.
 */
public final class ApiProxyFactory {

	private ApiProxyFactory() {
	}

	/**
	 * @param target the bean implementing the API
	 * @param apiInterface the API interface
	 * @return a proxy implementing only the API interface, delegating to the target
	 */
	public static <T> T createProxy(final Object target, final Class<T> apiInterface) {
		if (!apiInterface.isInstance(target)) {
			throw new IllegalArgumentException(target + " does not implement " + apiInterface.getName());
		}
		// The class loader is taken from the target's class once, when the proxy is created, and
		// is reused for every call.
		final ClassLoader serverClassLoader = target.getClass().getClassLoader();
		final InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				final Thread thread = Thread.currentThread();
				final ClassLoader original = thread.getContextClassLoader();
				try {
					thread.setContextClassLoader(serverClassLoader);
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// The wrapper is unwrapped, so callers see the exception the API method threw
					// rather than an InvocationTargetException.
					throw e.getTargetException();
				} finally {
					// Restored in finally, so the HTTP server thread gets its own loader back even
					// when the call throws.
					thread.setContextClassLoader(original);
				}
			}

			@Override
			public String toString() {
				return "ApiProxy[" + apiInterface.getSimpleName() + "]";
			}
		};
		// The proxy implements only the interface, so callers cannot cast it to the bean class or
		// reach the bean's other methods.
		return apiInterface.cast(Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[] { apiInterface }, handler));
	}
}
