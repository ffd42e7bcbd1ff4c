package com.tordarel.server.worker.commons.utils;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Utility class for {@link java.lang.reflect} operations.
 */
public class ReflectionUtils {
	
	/**
	 * Gets value of a field of given object.
	 *
	 * @param object     object with field
	 * @param fieldName  name of field
	 *
	 * @return value of requested field or null if field doesn't exist
	 */
	public static Object getField(Object object, String fieldName) {
		// findField searches superclasses too, so inherited private fields are found.
		Field field = org.springframework.util.ReflectionUtils.findField(object.getClass(), fieldName);
		if (field != null) { // field found.
			if (!field.isAccessible()) { // make sure that the field is accessible.
				// Made accessible inside a privileged block so that it works under a security
				// manager. The change persists on the cached Field.
				AccessController.doPrivileged(new PrivilegedAction<Object>() {

					@Override
					public Object run() {
						field.setAccessible(true);
						return null;
					}
				});
			}
			return org.springframework.util.ReflectionUtils.getField(field, object);
		}
		return null;
	}
	
	/**
	 * Compares by class name, so no class needs to be loaded. This also matches classes loaded by
	 * other class loaders.
	 */
	public static boolean instanceOf(Object object, String className) {
		if (object == null) {
			return false;
		}
		return inheritsType(object.getClass(), className);
	}
	
	/**
	 * Returns true if specified type inherits from class/interface of supplied name.
	 * 
	 * @param objectClass direct class of object
	 * @param className class name
	 * @return true if such inheritance is present
	 */
	private static boolean inheritsType(Class<?> objectClass, String className) {
		if (objectClass.getName().equals(className)) {
			return true;
		}
		// Walks the superclasses and, recursively, all interfaces. Interfaces inherited through
		// superinterfaces are therefore matched too.
		if (objectClass.getSuperclass() != null && inheritsType(objectClass.getSuperclass(), className)) {
			return true;
		}
		for (Class<?> intf : objectClass.getInterfaces()) {
			if (inheritsType(intf, className)) {
				return true;
			}
		}
		
		return false;
	}
	
}
