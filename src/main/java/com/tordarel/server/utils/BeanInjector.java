/*
 * Fills a bean's Sandbox or owner User by reflection. A public getter on the bean yields a sandbox
 * code or an owner username, the ServerFacade resolves it with the session id fixed at creation,
 * and the bean's public setter receives the result. Instances come only from createInstance, and
 * each one reuses its facade and session id for every call.
 */
package com.tordarel.server.utils;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class BeanInjector {
	
	private static Logger log = Logger.getLogger(BeanInjector.class);
		
	private ServerFacade serverFacade = null;
	private String sessionId = null;
	
	public static BeanInjector createInstance(ServerFacade serverFacade, String sessionId) {
		return new BeanInjector(serverFacade, sessionId);
	}
	
	private BeanInjector(ServerFacade serverFacade, String sessionId) {
		this.serverFacade = serverFacade;
		this.sessionId = sessionId;
	}

	/**
	 * Inject Sandbox
	 *
	 * @param target - target bean
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public void injectSandbox(Object target) throws SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		try {
			// getMethod sees public methods only, inherited ones included. If either the setter or
			// the getter is absent it throws NoSuchMethodException, which the catch below logs at
			// debug level, so such a bean is left untouched and the facade is never called.
			Method method = target.getClass().getMethod("setSandbox", Sandbox.class);
			Method sandboxCodeGetter = target.getClass().getMethod("getSandboxCode");
			if (method!=null && sandboxCodeGetter != null) {
				// The getter's result is cast to String. A null code skips both the lookup and the
				// setter, so the bean keeps whatever sandbox it already had.
				String code = (String) sandboxCodeGetter.invoke(target);
				if (code != null) {
					Sandbox sandbox = serverFacade.getSandbox(sessionId, code);
					method.invoke(target, sandbox);
				}
			}
		} catch (NoSuchMethodException x) {
			// this is ok
			log.debug(x.getMessage(), x);
		}
	}

	/**
	 * Inject owner (user).
	 *
	 * @param target - target bean
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public void injectOwner(Object target) throws SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		try {
			Method setOwnerMethod = target.getClass().getMethod("setOwner", User.class);
			Method getOwnerMethod = target.getClass().getMethod("getOwnerUsername");
			if (setOwnerMethod != null && getOwnerMethod != null) {
				String ownerUsername = (String) getOwnerMethod.invoke(target);
				// Same rule as for sandboxes: with no username there is no lookup and no setter
				// call.
				if (ownerUsername != null) {
					User owner = serverFacade.getUserByUsername(sessionId, ownerUsername);
					setOwnerMethod.invoke(target, owner);
				}
			}
		} catch (NoSuchMethodException x) {
			// this is ok
			log.debug(x.getMessage(), x);
		}
	}
}
