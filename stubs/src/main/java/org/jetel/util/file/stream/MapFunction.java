/*
 * Stand-in for the ETL engine's MapFunction: maps one element of a directory stream to another.
 */
package org.jetel.util.file.stream;

public interface MapFunction<T, R> {

	R map(T input);
}
