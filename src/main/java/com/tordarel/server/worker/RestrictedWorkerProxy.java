package com.tordarel.server.worker;

import com.tordarel.server.worker.commons.utils.RestrictedInvocationHandler;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * Implementation of dynamic proxy which intercepts method calls
 * executed on target and performs additional actions.
 *
 * @param <T> type of implemented interface
 */
public class RestrictedWorkerProxy<T> extends RestrictedInvocationHandler<T> {

	private static final Logger LOGGER = Logger.getLogger(RestrictedWorkerProxy.class);

	/**
	 * Creates new worker proxy
	 *
	 * @param target target object to be intercepted
	 * @param clazz interface class which will be implemented
	 * @param workerManager representation of worker state
	 * @param <T> type of implemented interface
	 * @return proxy object
	 */
	public static <T> T createProxy(T target, Class<T> clazz, WorkerManager workerManager) {
		// The proxy implements only the given interface and is loaded by this class's class
		// loader.
		return clazz.cast(Proxy.newProxyInstance(RestrictedWorkerProxy.class.getClassLoader(), new Class[] { clazz },
				new RestrictedWorkerProxy<T>(target, clazz, workerManager)));
	}

	private WorkerManager workerManager;

	public RestrictedWorkerProxy(T target, Class<T> clazz, WorkerManager workerManager) {
		super(target, clazz);
		this.workerManager = workerManager;
	}


	/**
	 * Every handled call first suspends the worker state; a shut-down worker is logged and the
	 * call is still forwarded to the target.
	 */
	protected Object invokeHandledMethod(Object proxy, Method method, Object[] args) throws Throwable {
		// Mark incoming API call on the worker state.
		try {
			workerManager.getWorkerState().suspend();
		} catch (WorkerShutdownException e) {
			LOGGER.debug("Worker is not available");
		}

		// Exceptions from the target arrive wrapped in InvocationTargetException by Method.invoke.
		return method.invoke(targetObject, args);
	}
}
