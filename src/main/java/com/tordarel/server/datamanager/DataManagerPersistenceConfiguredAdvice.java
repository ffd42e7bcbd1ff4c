package com.tordarel.server.datamanager;

import com.tordarel.server.facade.api.exceptions.DataManagerStorageNotConfiguredException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Advice which checks if the Data Manager storage is configured ({@link DataManagerPersistence#isConfigured()})
 * before the actual method is executed. Throws {@link DataManagerStorageNotConfiguredException}
 * if it is not configured. 
 *
 */
public class DataManagerPersistenceConfiguredAdvice implements MethodInterceptor {

	/**
	 * Wraps every call on a DataManagerPersistence bean. invocation.getThis() is cast to that
	 * type, so the advice must only be applied to such targets.
	 */
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// the check itself is always allowed
		if(invocation.getMethod().getName().equals("isConfigured")) {
			return invocation.proceed();
		}
		
		// The configuration is checked again on every call, so a change in configuration takes
		// effect without restarting.
		if(((DataManagerPersistence)invocation.getThis()).isConfigured()) {
			return invocation.proceed();
		} else {
			throw new DataManagerStorageNotConfiguredException("Connection to Data Manager storage is not configured");
		}
	}

}
