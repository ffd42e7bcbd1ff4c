/*
 * Shared helpers for the record REST endpoints: a lookup from a data set id to its wrapper, a pair
 * of converters between typed column values and their wire strings, and a translator from server
 * exceptions to REST exceptions. Subclasses call getDataSetWrapper first, use parseValue on
 * incoming strings and formatValue on outgoing values, and pass any CloverServerException they
 * catch to mapException. parseValue and formatValue share DATE_FORMATTER2, so dates are written
 * and read in one textual form.
 */
package com.tordarel.server.api.datamanager.dataset;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.datamanager.DataSetLayout;
import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.DataSetDisabledException;
import com.tordarel.server.facade.api.exceptions.DataSetNotFoundException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordModificationNotAllowedException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.DataSetSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class AbstractRecordResource extends BaseRestController {

	/**
	 * Pattern with milliseconds and a colon-separated offset; withZone supplies the JVM default
	 * zone, which formatting an Instant needs because an Instant carries no zone, so written dates
	 * show the server's local offset.
	 */
	protected static final DateTimeFormatter DATE_FORMATTER2 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault());

	/**
	 * A null wrapper becomes a ConflictException and a security failure a ResourceException, so
	 * callers either get a non-null wrapper or an unchecked REST exception.
	 */
	protected DataSetWrapper getDataSetWrapper(String dataSetId) {
		try {
			DataSetWrapper dataSetWrapper = getServerFacade().getDataSet(getSessionToken(), dataSetId);
			if (dataSetWrapper == null) {
				throw new ConflictException("Data Set was not found");
			}

			return dataSetWrapper;
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not read Data Set", e);
		}
	}

	/**
	 * Inverse of parseValue for the five supported Java types; null stays null so an empty cell
	 * has no value. BigDecimal uses toPlainString, so a value of 1E+3 is written as 1000 rather
	 * than in exponent form. Any other type throws IllegalArgumentException.
	 */
	protected String formatValue(Serializable value) {
		if (value == null) {
			return null;
		} else if (value instanceof Boolean) {
			return Boolean.toString((Boolean) value);
		} else if (value instanceof Instant) {
			return DATE_FORMATTER2.format((Instant) value);
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof Long) {
			return Long.toString((Long) value);
		} else if (value instanceof String) {
			return (String) value;
		} else {
			throw new IllegalArgumentException("unknown type: " + value.getClass().getName());
		}
	}

	/**
	 * Converts a wire string into the Java type of the column. Boolean.parseBoolean never fails:
	 * only "true" in any letter case gives true, anything else false. Bad numbers throw
	 * NumberFormatException and bad dates DateTimeParseException, which callers turn into REST
	 * errors; callers skip null values before calling this.
	 */
	protected Serializable parseValue(String value, DataSetLayout.ColumnMetadata columnMetadata) {
		switch (columnMetadata.getType()) {
		case BOOLEAN:
			return Boolean.parseBoolean(value);
		case DATE:
			return DATE_FORMATTER2.parse(value, Instant::from);
		case DECIMAL:
			return new BigDecimal(value);
		case LONG:
			return Long.parseLong(value);
		case STRING:
			return value;
		default:
			throw new IllegalArgumentException("unknown type: " + columnMetadata.getType().name());
		}
	}

	/**
	 * Checks the exception for known data set causes in a fixed order and wraps the first match,
	 * so if a disallowed modification and a missing row are both present the result is "Operation
	 * not allowed". With no match the original exception is returned unchanged for the caller to
	 * throw.
	 */
	protected RuntimeException mapException(CloverServerException exception) {
		Exception cause;

		cause = (Exception) ExceptionUtils.getCause(exception, DataSetRecordModificationNotAllowedException.class);
		if (cause != null) {
			return new MessageException("Operation not allowed", cause);
		}

		cause = (Exception) ExceptionUtils.getCause(exception, DataSetNotFoundException.class);
		if (cause != null) {
			return new ConflictException("Data Set not found", cause);
		}

		cause = (Exception) ExceptionUtils.getCause(exception, DataSetDisabledException.class);
		if (cause != null) {
			return new MessageException("Data Set disabled", cause);
		}

		cause = (Exception) ExceptionUtils.getCause(exception, DataSetRecordNotFoundException.class);
		if (cause != null) {
			return new ConflictException("Data Set row not found", cause);
		}

		cause = (Exception) ExceptionUtils.getCause(exception, DataSetSecurityException.class);
		if (cause != null) {
			return new ResourceException("Data Set access not allowed", cause);
		}

		cause = (Exception) ExceptionUtils.getCause(exception, SandboxItemNotFoundException.class);
		if (cause != null) {
			return new ConflictException("Item not found", cause);
		}

		return exception;
	}

}
