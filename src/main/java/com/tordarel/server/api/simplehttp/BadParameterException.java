/*
 * Signals a request parameter that was rejected. It carries the parameter name, the offending
 * value, a Type reason and, for format errors, the expected pattern.
 * GraphExecutionsHistoryOperation reads these fields to fill the localized
 * "operation.error.<TYPE>" message.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

public class BadParameterException extends CloverServerException {

	private static final long serialVersionUID = 710545511217492342L;
	
	public enum Type {
		PARAM_IS_MISSING,
		PARAM_IS_NOT_A_NUMBER,
		PARAM_HAS_A_BAD_FORMAT
	}

	String paramName = null;
	Object value = null;
	Type type = null;
	String pattern = null;

	public BadParameterException(Type type, String paramName, Object value) {
		// The exception message is just the enum name, such as "PARAM_IS_NOT_A_NUMBER"; the
		// readable text is built later from the getters.
		super(type.toString());
		this.paramName = paramName;
		this.value = value;
		this.type = type;
	}

	/**
	 * Only this constructor sets pattern; exceptions built with the three-argument form report a
	 * null pattern.
	 */
	public BadParameterException(Type type, String paramName, Object value, String pattern) {
		super(type.toString());
		this.paramName = paramName;
		this.value = value;
		this.type = type;
		this.pattern = pattern;
	}

	public String getParamName() {
		return paramName;
	}

	public Object getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}

	public String getPattern() {
		return pattern;
	}

}
