/*
 * Edits health-check tasks. The sandbox combo is built from server libraries instead of all
 * sandboxes. Picking a sandbox looks its library up again by sandbox code to set the task's job
 * file and the label shown. Graph, subgraph and jobflow files are all valid job extensions.
 */
package com.tordarel.server.web.gui.task;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.library.Library;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskHealthCheck;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;

public class HealthCheckTaskEditor extends SandboxTaskEditorBase {
	
	@Override
	protected Task createTask() {
		return createHealthCheckTask();
	}
	
	protected TaskHealthCheck createHealthCheckTask() {
		super.clear();
	    return new TaskHealthCheck();
	}
	
	@Override
	protected String[] getFileExtensions() {
		return new String[]{SandboxItem.FILE_EXTENSION_GRAPH, SandboxItem.FILE_EXTENSION_SUBGRAPH, SandboxItem.FILE_EXTENSION_JOBFLOW};
	}
	
	/**
	 * A response that is not OK, or any exception, yields an empty list; the exception is also
	 * logged.
	 */
	private List<Library> getLibraries() {
		List<Library> libraries;
		try {
			Response<List<Library>> response = serverFacade.getLibraries(loginController.getSessionToken());
			if (response.isOk()) {
				libraries = response.getBean();
			} else {
				libraries = Collections.emptyList();
			}
		} catch (Exception e) {
			LOG.error("Cannot load libraries.", e);
			libraries = Collections.emptyList();
		}
		return libraries;
	}
	
	@Override
	public List<SelectItem> getSandboxesList() {
		List<SelectItem> sandboxItems = new ArrayList<SelectItem>();
		
		for (Library library : getLibraries()) {
			// Only libraries with a health-check job and no health-check schedule are offered, and
			// each item's value is the library's sandbox.
			if (library.hasHealthCheckJob() && ! library.hasHealthCheckSchedule()) {
				sandboxItems.add(new SelectItem(library.getSandbox(), library.getLongLabel()));
			}
		}
		
		return sandboxItems;
	}
	
	@Override
	public void sandboxChangeListener(AjaxBehaviorEvent ae) {
		// set job file corresponding to the sandbox
		Library library = findLibrary((TaskHealthCheck) currentTask);
		// The event is not read, and if no library matches the task's sandbox the earlier job file
		// stays.
		if (library != null) {
			((TaskHealthCheck) currentTask).setJobFile(library.getHealthCheck().getPath());
		}
	}
	
	public String getLibraryLabel() {
		Library library = findLibrary((TaskHealthCheck) currentTask);
		return (library == null) ? null : library.getLongLabel();
	}
	
	/**
	 * Returns null for a missing task, a missing sandbox or a response that is not OK; exceptions
	 * from the lookup are not caught here, unlike in getLibraries.
	 */
	private Library findLibrary(TaskHealthCheck check) {
		if (check == null) {
			return null;
		}
		
		Sandbox sandbox = check.getSandbox();
		if (sandbox == null) {
			return null;
		}
		
		Response<Library> response = serverFacade.getLibraryBySandboxCode(loginController.getSessionToken(), sandbox.getCode());
		if (! response.isOk()) {
			return null;
		}
		
		Library library = response.getBean();
		
		return library;
	}
}
