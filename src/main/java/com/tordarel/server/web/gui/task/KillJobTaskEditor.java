/*
 * Edits a kill-job task. It keeps the list of graph, jobflow and wrangler files in the task's
 * sandbox and clears the chosen job file whenever the sandbox changes. loadJobFiles fills the
 * list, called either by the base class through loadSandboxFiles or by the sandbox menu's Ajax
 * event. getJobsList and jobFilesAutoComplete read it. Every cast assumes currentTask is a
 * TaskKillJob, which createTask supplies.
 */
package com.tordarel.server.web.gui.task;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskKillJob;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.AjaxBehaviorEvent;

import org.primefaces.component.selectonemenu.SelectOneMenu;

public class KillJobTaskEditor extends TaskEditor {
	
	/**
	 * Being transient, this list is not serialized with the editor and is null after
	 * deserialization until it is loaded again.
	 */
	private transient List<String> jobFiles;
	
	protected TaskKillJob createKillJob() {
		return new TaskKillJob();
	}
	
	public void actionSandboxChanged(AjaxBehaviorEvent e) {
		// Reacts only when the event comes from a SelectOneMenu whose value is a Sandbox, so a
		// cleared selection leaves the list and the job file as they are.
		if (e.getSource() instanceof SelectOneMenu) {
			Object sandbox = ((SelectOneMenu) e.getSource()).getValue();
			if (sandbox instanceof Sandbox) {
				loadJobFiles((Sandbox) sandbox);
				((TaskKillJob) currentTask).setJobFile(null);
			}
		}
	}
	
	@Override
	protected void loadSandboxFiles() {
		loadJobFiles(((TaskKillJob) currentTask).getSandbox());
	}
	
	private void loadJobFiles(Sandbox sandbox) {
		jobFiles = listSandboxFiles(sandbox, SandboxItem.FILE_EXTENSION_GRAPH, SandboxItem.FILE_EXTENSION_JOBFLOW, SandboxItem.FILE_EXTENSION_WRANGLER_JOB);
	}
	
    public List<String> getJobsList() {
    	//if sandbox is not selected, jobs list shouldn't contain jobs of last selected sandbox 
    	if (((TaskKillJob) currentTask).getSandbox() == null) {
    		jobFiles = null;
    	}
    	// Always hands the page a list, which stays empty until files are loaded.
    	if (jobFiles == null) {
    		jobFiles = new ArrayList<String>();
    	}
	    return jobFiles;
    }
	
    public List<String> jobFilesAutoComplete(String input) {
    	// Reads jobFiles directly, without getJobsList's null guard, so before any load
    	// autoComplete receives null.
    	return autoComplete(jobFiles, input);
    }

	@Override
	protected Task createTask() {
		return createKillJob();
	}
    
}
