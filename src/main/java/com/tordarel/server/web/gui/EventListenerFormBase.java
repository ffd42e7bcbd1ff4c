/*
 * Backs an event-listener edit form whose listener runs a job file from a sandbox; subclasses
 * supply the file type to list and the event types to offer. Choosing a sandbox or opening a
 * listener detail fills the shared jobFiles list with sorted item paths, which the getter and the
 * autocomplete then read. Choosing a job file, or initialising the modify form, loads that job's
 * parameter names into the task editor. The script-variable methods build prefixed message keys
 * through ScriptVariableUtils.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.archivator.TaskProcessor;
import com.tordarel.server.utils.SandboxUtils;
import com.tordarel.server.web.gui.ScriptVariable;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public abstract class EventListenerFormBase extends AbstractListenerBean {

	private static final long serialVersionUID = 3684200595340982166L;
	
	/**
	 * Sorted sandbox item paths; transient, so the sandbox-change and detail actions rebuild it,
	 * and the getter substitutes an empty list when it is null.
	 */
	private transient List<String> jobFiles;
	
	abstract String getSandboxFileType();
	abstract List<JobEventType> getEventTypes();
	
	/**
	 * A null sandbox empties the list; a library sandbox is listed through the internal facade's
	 * public-library call, any other through the ordinary sandbox-files call. Either way the job
	 * file is cleared afterwards, since a file chosen in the old sandbox does not belong to the
	 * new one.
	 */
	public void actionSandboxChanged(ValueChangeEvent event) {
		Sandbox sandbox = (Sandbox) event.getNewValue();
		if (sandbox == null) {
			jobFiles = Collections.emptyList();
		} else {
			Response response;
			if (sandbox.isLibrary()) {
				response = serverFacadeInternal.getPublicLibraryFiles(loginController.getSessionToken(), sandbox.getCode(), getSandboxFileType());
			} else {
				response = serverFacade.getSandboxFiles(loginController.getSessionToken(), sandbox.getCode(), getSandboxFileType());
			}
			SandboxItem[] items = (SandboxItem[]) response.getBean();
			Arrays.sort(items, SandboxUtils.SANDBOX_ITEM_COMPARATOR);
			jobFiles = new ArrayList<String>(items.length);
			for (SandboxItem item: items) {
				jobFiles.add(item.getPath());
			}
			addResponseMessages(response);
		}
		getEventListenerToModify().setJobFile(null);
	}
	
	@Override
	public String actionDetailEventListener() {
		try {
			super.actionDetailEventListener();
			if (!(eventListenerController.getEventListenerToDetail() instanceof AbstractJobEventListener)) {
				return null;
			}
			AbstractJobEventListener jobEventListener = (AbstractJobEventListener) eventListenerController.getEventListenerToDetail();
			// Files are listed only when the sandbox is set and the session may read it; otherwise
			// the list is emptied so no files from an earlier listener remain.
			if (jobEventListener.getSandbox() != null
					&& serverFacade.isReadPermission(loginController.getSessionToken(), jobEventListener.getSandbox())) {
				Response response = serverFacade.getSandboxFiles(loginController.getSessionToken(),
						jobEventListener.getSandbox().getCode(), getSandboxFileType());
				SandboxItem[] items = (SandboxItem[]) response.getBean();
				Arrays.sort(items, SandboxUtils.SANDBOX_ITEM_COMPARATOR);
				jobFiles = new ArrayList<String>(items.length);
				for (SandboxItem item: items) {
					jobFiles.add(item.getPath());
				}
				addResponseMessages(response);
			} else {
				jobFiles = Collections.emptyList();
			}
		} catch (SandboxItemException e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	public void onJobFileChanged(AjaxBehaviorEvent event) {
		loadInheritableParameters(getEventListenerToModify());
	}

	@Override
	protected void initModifyForm() {
		loadInheritableParameters(getEventListenerToModify());
	}
	
	/**
	 * Without a sandbox or with a blank job file the editor's inheritable parameters are cleared;
	 * otherwise the job's parameter names are sorted alphabetically and handed over, and a failed
	 * fetch becomes a user message.
	 */
	private void loadInheritableParameters(AbstractJobEventListener eventListenerHolder) {
		if (eventListenerHolder.getSandbox() == null || UnicodeBlanks.isBlank(eventListenerHolder.getJobFile())) {
			taskEditController.setInheritableParameters(null);
		} else {
			try {
				List<JobParameter> parameters = serverFacade.getGraphParameters(loginController.getSessionToken(),
						eventListenerHolder.getSandbox().getCode(), eventListenerHolder.getJobFile());
				List<String> parameterKeys = new ArrayList<String>(parameters.size());
				for (JobParameter parameter: parameters) {
					parameterKeys.add(parameter.getName());
				}
				Collections.sort(parameterKeys);
				taskEditController.setInheritableParameters(parameterKeys);
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		}
	}

	private void addResponseMessages(Response<?> response) {
		if (response.getMessages() != null && !response.getMessages().isEmpty()) {
			messagesBean.addMessages(response.getMessages());
		}
	}
	
	public List<String> getJobFilesList() {
		// A listener without a sandbox drops any earlier list; the null check below then returns a
		// fresh empty one.
		if (((AbstractJobEventListener) currentListener).getSandbox() == null) {
			jobFiles = null;
		}
		if (jobFiles == null) {
			jobFiles = new ArrayList<String>();
		}
		return jobFiles;
	}
	
	/**
	 * Case-insensitive substring match on the trimmed query: " Load " becomes "load" and matches
	 * "graph/LoadData.grf".
	 */
	public List<String> jobFilesAutoComplete(String query) {
		if (UnicodeBlanks.isBlank(query)) {
			return jobFiles; 
		}
		String queryLowCase = query.trim().toLowerCase();
		List<String> autoComplete = new ArrayList<String>();
		for (String jobFile : jobFiles) {
			if (jobFile.toLowerCase().contains(queryLowCase)) {
				autoComplete.add(jobFile);
			}
		}
		return autoComplete;
	}
	
	public List<SelectItem> getEventTypesList() {
		List<SelectItem> eventTypes = new ArrayList<SelectItem>();
		for (JobEventType eventType: getEventTypes()) {
			eventTypes.add(new SelectItem(eventType, formatMessage("select_option_" + eventType.name())));
		}
		return eventTypes;
	}
	
	@Override
	public List<ScriptVariable> getTaskVariables() {
		Map<String, String> variablePrefix = new HashMap<String, String>();
		// The key is upper-cased because ScriptVariableUtils matches keys by their upper-case
		// form, so the reserved key "user" gets "job_" in front of its message keys.
		variablePrefix.put("user".toUpperCase(), "job_");
		List<ScriptVariable> variables = ScriptVariableUtils.createScriptVariables(TaskProcessor.runReservedKeys, variablePrefix);
		variables.addAll(getEventVariables());
		return variables;
	}
	
	@Override
	public List<ScriptVariable> getEventVariables() {
		Map<String, String> variablePrefix = new HashMap<String, String>();
		// Each of these five event keys gets the event source type plus an underscore as prefix;
		// other property keys keep unprefixed message keys.
		variablePrefix.put("event_run_sandbox".toUpperCase(), getEventSourceType() + "_");
		variablePrefix.put("event_run_job_file".toUpperCase(), getEventSourceType() + "_");
		variablePrefix.put("event_run_result".toUpperCase(), getEventSourceType() + "_");
		variablePrefix.put("event_run_id".toUpperCase(), getEventSourceType() + "_");
		variablePrefix.put("event_job_event_type".toUpperCase(), getEventSourceType() + "_");
		return ScriptVariableUtils.createParameters(getEventProperties(), variablePrefix);
	}
	
	@Override
	public boolean isPassingJobParameters() {
		return true;
	}
	
	@Override
	public AbstractJobEventListener getEventListenerToModify() {
		return (AbstractJobEventListener) super.getEventListenerToModify();
	}
	
	@Override
	public List<String> getEventProperties() {
		return JobServerEvent.JOB_EVENT_PROPERTIES;
	}
	
}
