// Stand-in for the ETL engine's CTL debugger: field value of a CTL variable, sent to the debugger client.
package org.jetel.ctl.debug;

import java.io.Serializable;

import org.jetel.data.DataField;

public class SerializedDataField implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataField dataField;

	public SerializedDataField(DataField dataField) {
		this.dataField = dataField;
	}

	public DataField getDataField() {
		return dataField;
	}
}
