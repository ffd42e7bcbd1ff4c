/*
 * Shared validation and error mapping for wrangler REST resources: subclasses call the check
 * methods to reject bad names and slash-separated paths with BadRequestException, parse lowercase
 * column type names into PrimitiveType, and turn a ConversionException into the RuntimeException
 * the resource should throw. The check methods either return normally or throw, while
 * translateException returns the exception instead of throwing it.
 */
package com.tordarel.server.api.wrangler.base;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.api.common.rest.exception.BadRequestException;
import com.tordarel.server.api.common.rest.AbstractRestResource;
import com.tordarel.server.api.wrangler.generated.v1.model.PrimitiveType;
import com.tordarel.server.api.wrangler.exception.WranglerJobException;
import com.tordarel.server.api.wrangler.exception.WranglerServiceException;

import org.jetel.exception.SerializableException;
import org.jetel.util.string.UnicodeBlanks;
import org.jetel.wrangler.job.model.exception.ConversionException;
import org.jetel.wrangler.job.model.exception.InvalidSheetCoordinatesException;
import org.jetel.wrangler.job.model.exception.InvalidSheetException;
import org.jetel.wrangler.job.model.exception.NumberOfColumnsExceeededException;
import org.jetel.wrangler.job.model.exception.TargetMapperConversionException;

public abstract class WranglerResourceBase extends AbstractRestResource {
	
	/**
	 * Characters rejected in names and in each path segment; the first one found, in this array's
	 * order, is named in the error message.
	 */
	private static final char[] INVALID_CHARS = { '\\', '/', ':', '*', '?', '"', '<', '>', '|' };

	protected void checkNoInvalidCharacters(String name) {
		for (int i = 0; i < INVALID_CHARS.length; i++) {
			if (name.indexOf(INVALID_CHARS[i]) != -1) {
				throw new BadRequestException("Invalid character found: " + INVALID_CHARS[i]);
			}
		}
	}

	/**
	 * Blank input fails first with a "missing" message; an invalid character is rethrown under the
	 * property name, with the character-specific error kept as the cause.
	 */
	protected void checkName(String name, String propertyName) {
		if (UnicodeBlanks.isBlank(name)) {
			throw new BadRequestException("Empty or missing property: " + propertyName);
		}
		
		try {
			checkNoInvalidCharacters(name);
		} catch (BadRequestException e) {
			throw new BadRequestException("Invalid property: " + propertyName, e);
		}
	}
	
	protected void checkPath(String path, String propertyName) {
		if (UnicodeBlanks.isBlank(path)) {
			throw new BadRequestException("Empty or missing property: " + propertyName);
		}

		// Splitting drops trailing empty strings, so "reports/" gives one segment and fails the
		// slash check, while "reports/q1" gives two and goes on.
		String[] segments = path.split("/");
		if (segments.length == 1) {
			throw new BadRequestException("Path must contain at least one slash: " + propertyName);
		}

		try {
			for (String segment : segments) {
				// Catches empty segments from leading or doubled slashes, such as "/a" or "a//b";
				// the throw is caught below and rewrapped like a character error.
				if (UnicodeBlanks.isBlank(segment)) {
					throw new BadRequestException("Invalid path segment in property: " + propertyName);
				}
				checkNoInvalidCharacters(segment);
			}
		} catch (BadRequestException e) {
			throw new BadRequestException("Invalid property: " + propertyName, e);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, so "String" or " string" ends in
	 * IllegalArgumentException rather than a request error.
	 */
	protected PrimitiveType parsePrimitiveType(String type) {
		switch (type) {
			case "string":
				return PrimitiveType.STRING;
			case "boolean":
				return PrimitiveType.BOOLEAN;
			case "integer":
				return PrimitiveType.INTEGER;
			case "decimal":
				return PrimitiveType.DECIMAL;
			case "date":
				return PrimitiveType.DATE;
		}
		throw new IllegalArgumentException("Type '" + type + "' is unknown");
	}
	
	/**
	 * Checks run in a fixed order and the first hit wins: a column-limit cause becomes
	 * WranglerJobException, a mapping cause becomes WranglerServiceException, and only then are
	 * serialized sheet errors considered.
	 */
	protected RuntimeException translateException(ConversionException e) {
		NumberOfColumnsExceeededException columnsException = ExceptionUtils.getCause(e, NumberOfColumnsExceeededException.class);
		if (columnsException != null) {
			return new WranglerJobException(columnsException);
		}
		TargetMapperConversionException mapperException = ExceptionUtils.getCause(e, TargetMapperConversionException.class);
		if (mapperException != null) {
			return new WranglerServiceException(mapperException);
		}
		SerializableException serializable = ExceptionUtils.getCause(e, SerializableException.class);
		if (serializable != null) {
			// the original exception class is only known by name in the serialized form
			SerializableException wrapped = ExceptionUtils.getCause(serializable.getCause(), SerializableException.class);
			if (wrapped != null) {
				if (InvalidSheetException.class.getName().equals(wrapped.getWrappedExceptionClassName())) {
					return new BadRequestException("Sheet not found", serializable);
				}
				if (InvalidSheetCoordinatesException.class.getName().equals(wrapped.getWrappedExceptionClassName())) {
					return new BadRequestException("Invalid coordinates of the first data cell", serializable);
				}
			}
		}
		// No known cause matched, so the original exception is handed back unchanged and the
		// caller still does the throwing.
		return e;
	}

}
