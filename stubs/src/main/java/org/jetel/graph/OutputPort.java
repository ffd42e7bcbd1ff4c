// Stand-in for the ETL engine's output port of a component: the writing end of an edge.
package org.jetel.graph;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;

public interface OutputPort {

	Edge getEdge();

	int getOutputPortNumber();

	DataRecordMetadata getMetadata();

	/** The component that reads from this port's edge. */
	Node getReader();

	void writeRecord(DataRecord record) throws java.io.IOException, InterruptedException;

	/** Marks the end of data on this port. */
	void eof() throws InterruptedException;
}
