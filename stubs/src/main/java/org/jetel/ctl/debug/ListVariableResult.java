// Stand-in for the ETL engine's CTL debugger: variables visible in a frame of a CTL thread, with the records of its ports.
package org.jetel.ctl.debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListVariableResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Variable> globalVariables;
	private final List<Variable> localVariables;
	private final List<SerializedDataRecord> inputRecords = new ArrayList<>();
	private final List<SerializedDataRecord> outputRecords = new ArrayList<>();

	public ListVariableResult(List<Variable> globalVariables, List<Variable> localVariables) {
		this.globalVariables = globalVariables == null ? new ArrayList<>() : globalVariables;
		this.localVariables = localVariables == null ? new ArrayList<>() : localVariables;
	}

	public List<Variable> getGlobalVariables() {
		return globalVariables;
	}

	public List<Variable> getLocalVariables() {
		return localVariables;
	}

	public List<SerializedDataRecord> getInputRecords() {
		return inputRecords;
	}

	public List<SerializedDataRecord> getOutputRecords() {
		return outputRecords;
	}
}
