package com.tordarel.server.web.gui.task.editor;

import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskDataManagerMaintenance;
import com.tordarel.server.web.gui.task.TaskEditor;

/**
 * Editor of the Data Manager maintenance task, which deletes the expired rows of the data sets.
 * The task has no settings of its own beyond those every task has (nodes).
 */
public class DataManagerTaskEditor extends TaskEditor<TaskDataManagerMaintenance> {

	private static final long serialVersionUID = 1L;

	/**
	 * The task has no defaults to set, so it is used as its constructor leaves it.
	 */
	@Override
	protected Task createTask() {
		return new TaskDataManagerMaintenance();
	}

}
