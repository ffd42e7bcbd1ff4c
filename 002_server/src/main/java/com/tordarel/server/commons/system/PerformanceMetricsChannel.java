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

}
