// Stand-in for the ETL engine's input port of a component: the reading end of an edge.
package org.jetel.graph;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;

public interface InputPort {

	Edge getEdge();

	int getInputPortNumber();

	DataRecordMetadata getMetadata();

	/** The component that writes into this port's edge. */
	Node getWriter();

	/**
	 * Reads the next record into the given one; returns it, or null at the end of data.
	 */
	DataRecord readRecord(DataRecord record) throws java.io.IOException, InterruptedException;

	boolean isEOF();
}
