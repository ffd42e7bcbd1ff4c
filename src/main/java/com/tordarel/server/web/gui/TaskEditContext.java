/*
 * Supplies task editors with the event source type, the task variables and whether job parameters
 * are passed.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.AbstractEventListener;

import java.util.List;

public interface TaskEditContext extends NewFormAware {

	AbstractEventListener.EventSourceType getEventSourceType();
	
	/**
	 * Retrieve list of task variables.
	 */
	List<ScriptVariable> getTaskVariables();

    boolean isPassingJobParameters();
}
