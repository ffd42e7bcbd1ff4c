/*
 * Edits jobflow-execution tasks: each new task is a fresh TaskExecuteJobflow created after the
 * base editor is cleared.
 */
package com.tordarel.server.web.gui.task;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecuteJobflow;

public class ExecuteJobflowTaskEditor extends SandboxTaskEditorBase {
	
	@Override
	protected Task createTask() {
		return createJobflowTask();
	}
	
	protected TaskExecuteJobflow createJobflowTask() {
		super.clear();
	    return new TaskExecuteJobflow();
	}
    
	@Override
	protected String[] getFileExtensions() {
		// Only jobflow files are offered, not graphs or subgraphs.
		return new String[]{SandboxItem.FILE_EXTENSION_JOBFLOW};
	}
	
}
