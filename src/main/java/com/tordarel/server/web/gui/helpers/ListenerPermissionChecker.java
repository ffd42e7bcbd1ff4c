/*
 * Decides whether a user may receive events from a listener by asking the server facade about the
 * sandbox it is bound to. isPermittedForListener first checks the sandbox of a job event listener,
 * then hands over to isPermittedForTask. That method finds the sandbox of the four task kinds that
 * carry one. The facade can be replaced after construction through the setter.
 */
package com.tordarel.server.web.gui.helpers;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskKillJob;

/**
 * Helper class for checking permission for receive listener events and
 * messages.
 * 
 */
public class ListenerPermissionChecker {

	private ServerFacade serverFacade;

	public ListenerPermissionChecker(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	/**
	 * Returns true if listener is permitted for user
	 */
	public boolean isPermittedForListener(String userName, AbstractEventListener listener, PermissionType permissionType) {
		// A null listener yields false, unlike a null task in isPermittedForTask, which yields
		// true.
		boolean isGranted = false;
		if (listener != null) {

			// Only job event listeners carry their own sandbox. A denial here ends the check
			// before the task is looked at, while a null sandbox skips this step.
			if (listener instanceof AbstractJobEventListener) {
				final AbstractJobEventListener jobEventListener = (AbstractJobEventListener) listener;
				//1.check sandbox permission
				if (jobEventListener.getSandbox() != null && !isPermission(userName, jobEventListener.getSandbox().getCode(), permissionType)) {
					return false;
				}
			}
			
			//2.check task
			isGranted = isPermittedForTask(userName, listener.getTask(), permissionType);
		}

		return isGranted;
	}

	/**
	 *
	 * Returns true if sandbox for specific task is permitted for user
	 * @return true - if permitted, otherwise false
	 */
	public boolean isPermittedForTask(String userName, Task task, PermissionType permissionType) {
		if (task != null) {
			Sandbox sandbox = null;
			// Each of these four task types exposes its sandbox separately, so another task type
			// is not matched here and falls through to the permitted result below.
			if (task instanceof TaskExecute) {
				sandbox = ((TaskExecute) task).getSandbox();
			} else if (task instanceof TaskKillJob) {
				sandbox = ((TaskKillJob) task).getSandbox();
			} else if (task instanceof TaskArchivator) {
				sandbox = ((TaskArchivator) task).getSandbox();
			} else if (task instanceof TaskExecuteGroovyCode) {
				sandbox = ((TaskExecuteGroovyCode) task).getSandbox();
			}
			if (sandbox != null) {
				return isPermission(userName, sandbox.getCode(), permissionType);
			}
		}
		// A null task, a task with no sandbox and a task of any other type are all permitted.
		return true;
	}
	
	private boolean isPermission(String userName, String sandboxCode, PermissionType permissionType) {
		return serverFacade.isPermission(userName, sandboxCode, permissionType);
	}

	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}
}
