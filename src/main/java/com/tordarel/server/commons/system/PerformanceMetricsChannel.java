package com.tordarel.server.commons.system;

import java.nio.file.Path;

/**
 * A sequence of performance records of a JVM, read one by one: {@link #loadNext()} makes the next
 * record current and the getters read the current record.
 */
public interface PerformanceMetricsChannel extends SystemPerformanceSource {

	/**
	 * @return the file the records are exchanged through, {@code null} when there is none
	 */
	Path getUnderlyingFilePath();

	/**
	 * Makes the next record current.
	 * 
	 * @return {@code false} when there is no next record
	 */
	boolean loadNext();

	/**
	 * @return {@code true} when a next record is available
	 */
	boolean hasNext();

	/**
	 * @return time of the current record in milliseconds since the epoch
	 */
	long getTimestamp();

	/**
	 * The value a figure takes when it could not be read.
	 */
	long ERROR_VALUE = -1L;

	/**
	 * The value a figure takes when it is not measured at all (no source for it); such figures are
	 * left out rather than shown as errors.
	 */
	long IGNORED_VALUE = Integer.MIN_VALUE;

	/**
	 * @return {@code true} when the figure could not be read
	 */
	default boolean isLongErrorValue(long value) {
		// -1 differs from IGNORED_VALUE, so a figure is never both an error and ignored.
		return value == ERROR_VALUE;
	}

	/**
	 * @return {@code true} when the fraction could not be read; valid fractions are never negative
	 */
	default boolean isDoubleErrorValue(double value) {
		// The NaN test is needed because NaN < 0 is false. Without it an unreadable fraction would
		// pass as valid.
		return value < 0 || Double.isNaN(value);
	}

	/**
	 * @return {@code true} when the figure is not measured
	 */
	default boolean isIgnoredValue(long value) {
		// Integer.MIN_VALUE widened to long is -2147483648. It also fits the int thread count, so
		// one marker serves both int and long figures.
		return value == IGNORED_VALUE;
	}

}
