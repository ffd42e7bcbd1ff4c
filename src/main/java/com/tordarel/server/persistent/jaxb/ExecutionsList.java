package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.persistent.RunRecord;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML root of a list of executions (run records), as the simple HTTP API writes the execution
 * history.
 */
@XmlRootElement(name = "executions")
@XmlAccessorType(XmlAccessType.NONE)
public class ExecutionsList {

	/**
	 * Starts empty, so a root with no runRecord elements reads back as an empty list, not null.
	 */
	private List<RunRecord> executions = new ArrayList<>();

	public ExecutionsList() {
	}

	public ExecutionsList(List<RunRecord> executions) {
		// The given list is stored without copying, so later changes to it show in the marshalled
		// output.
		this.executions = executions;
	}

	/**
	 * With access type NONE only this annotated getter is bound, and each run record becomes one
	 * runRecord element.
	 */
	@XmlElement(name = "runRecord")
	public List<RunRecord> getExecutions() {
		return executions;
	}

	public void setExecutions(List<RunRecord> executions) {
		this.executions = executions;
	}
}
