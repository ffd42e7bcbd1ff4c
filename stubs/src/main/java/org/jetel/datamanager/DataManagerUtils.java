/*
 * Stand-in for the ETL engine's DataManagerUtils: conversion of data set cell values to and from
 * text by the engine type of their column. Dates are instants written in ISO-8601, decimals are
 * written without exponent, booleans as true/false.
 */
package org.jetel.datamanager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.jetel.metadata.DataFieldType;

public final class DataManagerUtils {

	private DataManagerUtils() {
	}

	/**
	 * Decimals in a canonical form (trailing zeros removed, no negative scale), so that equal
	 * numbers compare equal; other values are returned as they are.
	 */
	public static Serializable normalizeDecimal(Serializable value) {
		if (value instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0) : d;
		}
		return value;
	}

	/** The text form of a value of the type; null stays null. */
	public static String valueToString(Serializable value, DataFieldType type) {
		if (value == null) {
			return null;
		}
		switch (type) {
		case DATE:
			if (value instanceof Date) {
				return ((Date) value).toInstant().toString();
			}
			return value.toString();
		case DECIMAL:
			if (value instanceof BigDecimal) {
				return ((BigDecimal) normalizeDecimal(value)).toPlainString();
			}
			return new BigDecimal(value.toString()).toPlainString();
		default:
			return value.toString();
		}
	}

	/**
	 * The value of the type written in the text; null stays null. Text that is not a value of
	 * the type is an IllegalArgumentException.
	 */
	public static Serializable stringToValue(String text, DataFieldType type) {
		if (text == null) {
			return null;
		}
		try {
			switch (type) {
			case DATE:
				try {
					return Instant.parse(text.trim());
				} catch (DateTimeParseException e) {
					return OffsetDateTime.parse(text.trim()).toInstant();
				}
			case DECIMAL:
				return normalizeDecimal(new BigDecimal(text.trim()));
			case LONG:
				return Long.valueOf(text.trim());
			case INTEGER:
				return Integer.valueOf(text.trim());
			case NUMBER:
				return Double.valueOf(text.trim());
			case BOOLEAN:
				if ("true".equalsIgnoreCase(text.trim())) {
					return Boolean.TRUE;
				} else if ("false".equalsIgnoreCase(text.trim())) {
					return Boolean.FALSE;
				}
				throw new IllegalArgumentException("Not a boolean value: " + text);
			case STRING:
				return text;
			default:
				throw new IllegalArgumentException("Values of type " + type + " are not supported in data sets");
			}
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new IllegalArgumentException("Not a " + type.getName() + " value: " + text, e);
		}
	}
}
