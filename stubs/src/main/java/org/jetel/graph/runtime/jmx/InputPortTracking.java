// Stand-in for the ETL engine's tracking of an input port.
package org.jetel.graph.runtime.jmx;

public interface InputPortTracking extends PortTracking {

	/** Milliseconds the reader waited for data. */
	long getReaderWaitingTime();
}
