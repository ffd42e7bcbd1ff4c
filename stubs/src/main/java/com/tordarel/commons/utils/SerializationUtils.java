/*
 * Stand-in for the shared commons library's SerializationUtils: Java serialization to and from
 * bytes; hands on to commons-lang3.
 */
package com.tordarel.commons.utils;

import java.io.Serializable;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static byte[] toByteArray(Object object) {
		if (object != null && !(object instanceof Serializable)) {
			throw new IllegalArgumentException("Not serializable: " + object.getClass().getName());
		}
		return org.apache.commons.lang3.SerializationUtils.serialize((Serializable) object);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromByteArray(byte[] data) {
		return (T) org.apache.commons.lang3.SerializationUtils.deserialize(data);
	}
}
