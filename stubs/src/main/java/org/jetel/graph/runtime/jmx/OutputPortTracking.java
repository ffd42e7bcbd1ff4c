// Stand-in for the ETL engine's tracking of an output port.
package org.jetel.graph.runtime.jmx;

public interface OutputPortTracking extends PortTracking {

	/** Milliseconds the writer waited for room. */
	long getWriterWaitingTime();
}
