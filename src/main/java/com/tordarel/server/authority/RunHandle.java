package com.tordarel.server.authority;

import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.GraphTracking;

/**
 * Handle for a graph run.
 * 
 *
 */
public interface RunHandle {

	/**
	 * Returns GraphTracking of the run.
	 * 
	 * @return graph tracking
	 */
	GraphTracking getGraphTracking();

	/**
	 * Aborts the run.
	 */
	void abort();

	/**
	 * Release the run.
	 */
	void release();
	
	/**
	 * set approved phase number and dictionary values
	 */
	void setApprovedPhase(int approvedPhase, DictionaryValuesContainer dictionaryValues);
	
	/**
	 * Returns status of the run.
	 * 
	 * @return result of the run
	 */
	Result getStatus();

	/**
	 * @return true if the graph is still running.
	 */
	boolean isRunning();
}
