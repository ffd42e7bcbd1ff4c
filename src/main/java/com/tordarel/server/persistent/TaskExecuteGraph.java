/*
 * Graph-running variant of TaskExecute, stored under the discriminator execute_graph. It adds no
 * fields; it only fixes its task type and narrows identity checks.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Task executing a graph of a sandbox.
 */
@Entity
@DiscriminatorValue("execute_graph")
@XmlType(name = "taskExecuteGraph")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskExecuteGraph extends TaskExecute {

	private static final long serialVersionUID = 1L;



	@Override
	public TaskType getTaskType() {
		return TaskType.execute_graph;
	}

	@Override
	protected boolean isIdenticTask(Task task) {
		// Without this check, a jobflow task with equal inherited fields could pass the shared
		// super comparison.
		if (!(task instanceof TaskExecuteGraph)) {
			return false;
		}
		return super.isIdenticTask(task);
	}
}
