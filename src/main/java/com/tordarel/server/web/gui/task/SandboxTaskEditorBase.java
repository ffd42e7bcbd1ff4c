package com.tordarel.server.web.gui.task;

import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.TaskExecute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.component.UIInput;
import javax.faces.event.AjaxBehaviorEvent;

/**
 * Base of the editors of tasks that run a job of a sandbox (execute a graph or jobflow, library
 * health check): the sandbox and job file pickers, and the parameters the job inherits.
 *
 * @param <T> type of the edited task
 */
public abstract class SandboxTaskEditorBase<T extends TaskExecute> extends TaskEditor<T> {

	private static final long serialVersionUID = 1L;

	/** job files of the sandbox of the task */
	private transient List<String> jobFiles;
	/** names of the parameters the job inherits from the triggering job */
	private List<String> inheritableParameters = Collections.emptyList();

	/**
	 * @return extensions of the job files the task can run
	 */
	protected abstract String[] getFileExtensions();

	/**
	 * Forgets what was derived from the previous task.
	 */
	protected void clear() {
		jobFiles = null;
	}

	@Override
	protected void loadSandboxFiles() {
		jobFiles = currentTask != null ? listSandboxFiles(currentTask.getSandbox(), getFileExtensions()) : null;
	}

	/**
	 * Called when a sandbox is picked: the job files of the new sandbox are listed and the job
	 * file, which belonged to the old sandbox, is cleared.
	 */
	public void sandboxChangeListener(AjaxBehaviorEvent ae) {
		// The value on the firing input is preferred. Any other source, or a value that is not a
		// Sandbox, falls back to the task's own sandbox. With neither, the list is empty.
		Object value = ae.getSource() instanceof UIInput ? ((UIInput) ae.getSource()).getValue() : null;
		Sandbox sandbox = value instanceof Sandbox ? (Sandbox) value : (currentTask != null ? currentTask.getSandbox() : null);
		jobFiles = listSandboxFiles(sandbox, getFileExtensions());
		if (currentTask != null) {
			// The job file is cleared even when the same sandbox is picked again.
			currentTask.setJobFile(null);
		}
	}

	/**
	 * @return job files of the sandbox of the task; never null
	 */
	public List<String> getJobFilesList() {
		if (currentTask == null || currentTask.getSandbox() == null) {
			jobFiles = null;
		}
		if (jobFiles == null) {
			jobFiles = new ArrayList<>();
		}
		return jobFiles;
	}

	public List<String> jobFilesAutoComplete(String query) {
		// Goes through getJobFilesList so that a task without a sandbox never offers the files of
		// an earlier one.
		return autoComplete(getJobFilesList(), query);
	}

	public List<String> getInheritableParameters() {
		return inheritableParameters;
	}

	public void setInheritableParameters(List<String> inheritableParameters) {
		// Null is stored as an empty list, so the getter never returns null.
		this.inheritableParameters = inheritableParameters != null ? inheritableParameters : Collections.<String>emptyList();
	}

	/**
	 * @return the parameters the job declares
	 */
	public List<JobParameter> extractGraphParameters(String sandboxCode, String jobFile) throws Exception {
		return serverFacade.getGraphParameters(loginController.getSessionToken(), sandboxCode, jobFile);
	}

}
