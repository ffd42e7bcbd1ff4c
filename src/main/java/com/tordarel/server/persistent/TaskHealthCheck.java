/*
 * Persisted execute task stored under the discriminator "health_check", reporting the health_check
 * task type. It inherits job, sandbox and run-record handling and narrows identity checks to its
 * own class.
 */
package com.tordarel.server.persistent;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@Entity
@DiscriminatorValue("health_check")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "taskHealthCheck")
public class TaskHealthCheck extends TaskExecute {
	
	private static final long serialVersionUID = 20230817L;

	@Override
	public String toString() {
		return "TaskHealthCheck#" + getSandbox() + "#" + this.getJobFile();
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.health_check;
	}
	
	/**
	 * Requires the other task to be a TaskHealthCheck before the inherited field comparison runs.
	 */
	@Override
	protected boolean isIdenticTask(Task other) {
		if (!(other instanceof TaskHealthCheck)) {
			return false;
		}
		return super.isIdenticTask(other);
	}
}
