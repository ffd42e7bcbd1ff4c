/*
 * Edits graph-execution tasks: each new task is a fresh TaskExecuteGraph created after the base
 * editor is cleared.
 */
package com.tordarel.server.web.gui.task;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecuteGraph;

public class ExecuteGraphTaskEditor extends SandboxTaskEditorBase {

	/**
	 * Creates new task (Execute graph).
	 */
	@Override
	protected Task createTask() {
		return createGraphTask();
	}
	
	/**
	 * Creates new task (Execute graph).
	 */
	protected TaskExecuteGraph createGraphTask() {
		super.clear();
	    return new TaskExecuteGraph();
	}
	
	@Override
	protected String[] getFileExtensions() {
		// Subgraph files are offered alongside graphs as selectable job files.
		return new String[]{SandboxItem.FILE_EXTENSION_GRAPH, SandboxItem.FILE_EXTENSION_SUBGRAPH};
	}
	
}
