package com.tordarel.server.worker.commons.debug;

import java.util.concurrent.TimeoutException;

import org.jetel.data.DataRecord;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;

/**
 * The end of a mini graph the viewed records are read from.
 */
public interface ViewReader {

	/**
	 * @return metadata of the records read
	 */
	DataRecordMetadata getMetadata();

	/**
	 * Waits for the next record at most the given time.
	 * 
	 * @return the record, or {@code null} when the graph has finished and no record remains
	 * @throws TimeoutException when no record arrived in time while the graph still runs
	 */
	DataRecord pollRecord(long wait) throws InterruptedException, TimeoutException;

	/**
	 * @return the result of the reader component so far
	 */
	Result getRunResult();

	/**
	 * @return the graph the reader belongs to
	 */
	TransformationGraph getTransformationGraph();

	/**
	 * @return {@code true} once the reader is initialized and records can be polled
	 */
	boolean isFinished();

	/**
	 * Waits at most the given time (ms) for {@link #isFinished()}.
	 * 
	 * @return {@code true} when the state was reached in time
	 */
	boolean awaitFinished(long timeout) throws InterruptedException;

}
