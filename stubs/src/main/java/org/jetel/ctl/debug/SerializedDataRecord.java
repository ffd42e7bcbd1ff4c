// Stand-in for the ETL engine's CTL debugger: record value of a CTL variable, sent to the debugger client.
package org.jetel.ctl.debug;

import java.io.Serializable;

import org.jetel.data.DataRecord;

public class SerializedDataRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final DataRecord dataRecord;

	public SerializedDataRecord(String id, DataRecord dataRecord) {
		this.id = id;
		this.dataRecord = dataRecord;
	}

	public String getId() {
		return id;
	}

	public DataRecord getDataRecord() {
		return dataRecord;
	}
}
