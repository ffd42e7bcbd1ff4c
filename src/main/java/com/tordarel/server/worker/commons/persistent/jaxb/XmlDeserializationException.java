/*
 * Unchecked exception for XML text that cannot be turned into a value; GenericEnumAdapter throws
 * it for unknown enum names.
 */
package com.tordarel.server.worker.commons.persistent.jaxb;

public class XmlDeserializationException extends RuntimeException {
	private static final long serialVersionUID = 3163858761027543031L;

	public XmlDeserializationException(String message) {
		super(message);
	}
	
	public XmlDeserializationException(String message, Throwable t) {
		super(message, t);
	}
}
