/*
 * Edits shell-command tasks. It adds nothing to TaskEditor except supplying a new
 * TaskExecuteShellCommand from createTask through the overridable createShellCommand hook.
 */
package com.tordarel.server.web.gui.task;

import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecuteShellCommand;

public class ShellCommandTaskEditor extends TaskEditor {

	protected TaskExecuteShellCommand createShellCommand() {
		return new TaskExecuteShellCommand();
	}

	@Override
	protected Task createTask() {
		return createShellCommand();
	}

}
