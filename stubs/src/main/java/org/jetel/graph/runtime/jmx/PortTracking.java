// Stand-in for the ETL engine's tracking of one port of a component: records and bytes that passed it.
package org.jetel.graph.runtime.jmx;

public interface PortTracking {

	enum PortType {
		INPUT("input"), OUTPUT("output");

		private final String id;

		PortType(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	PortType getType();

	int getIndex();

	NodeTracking getParentNodeTracking();

	int getByteFlow();

	int getRecordFlow();

	int getBytePeak();

	int getRecordPeak();

	long getTotalBytes();

	long getTotalRecords();

	int getWaitingRecords();

	int getAverageWaitingRecords();

	int getUsedMemory();

	long getRemoteRunId();
}
