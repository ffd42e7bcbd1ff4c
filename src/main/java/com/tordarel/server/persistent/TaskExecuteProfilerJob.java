/*
 * Deprecated concrete execute task whose task type is execute_profiler. Its identity check accepts
 * only other instances of this class and then defers to the shared job, sandbox and flag
 * comparison.
 */
package com.tordarel.server.persistent;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@Deprecated
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "taskExecuteProfilerJob")
public class TaskExecuteProfilerJob extends TaskExecute {

	private static final long serialVersionUID = 46714460201172509L;

	@Override
	public String toString() {
		return "TaskExecuteProfilerJob#"+getSandbox()+"#"+this.getJobFile();
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.execute_profiler;
	}
	
	/**
	 * The class check keeps tasks of other execute subclasses with the same job and sandbox from
	 * counting as identical.
	 */
	@Override
	protected boolean isIdenticTask(Task other) {
		if (!(other instanceof TaskExecuteProfilerJob)) {
			return false;
		}
		return super.isIdenticTask(other);
	}
}
