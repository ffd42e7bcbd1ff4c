package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.web.gui.ManualTaskProperties.Property;
import com.tordarel.server.web.gui.task.SandboxTaskEditorBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * Provides runtime properties of the task to detail.
 */
public class TaskPropertyDetailsBean implements Serializable {

	private static final long serialVersionUID = -8743596545202028213L;

	/**
	 * Cache to reduce unnecessary parsing of the graphs.
	 */
	private static class JobParameterCache extends LinkedHashMap<String, Map<String, JobParameter>> {
		private static final long serialVersionUID = 6342216772399635740L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Map<String, JobParameter>> eldest) {
	        // Runs after each put, and insertion order is kept, so reads do not refresh an entry.
	        // With >= 10, the tenth put evicts the eldest and leaves at most 9 entries.
	        return size() >= 10;
	     }
	}
	private Map<String, Map<String, JobParameter>> parameterCache = new JobParameterCache();
	
	/*
	 * injected
	 */
	private transient MessagesBean messagesBean;
	
	/*
	 * local tools
	 */
	private ManualTaskProperties propertyFactory = new ManualTaskProperties();
	
	/**
	 * Returns properties configured for the task, sorted.
	 */
	public List<Property> getPropertiesToDetail(Task task) {
		return getPropertiesToDetail(task, null);
	}
	
	/**
	 * Returns properties configured for the task, sorted.
	 * 
	 * If an editor is given, properties matching a parameter of the task's graph are created from that parameter.
	 */
	public List<Property> getPropertiesToDetail(Task task, SandboxTaskEditorBase<? extends TaskExecute> editor) {
		Task.TaskProperties props = task.getTaskProperties();
		// A task with no properties yields an immutable empty list.
		if (props == null || props.getProperties().isEmpty()) {
			return Collections.emptyList();
		}
		
		// Without an editor nothing is looked up, and every property is built from its name and
		// value alone.
		Map<String, JobParameter> availableParams = Collections.emptyMap();
		if (editor != null) {
			availableParams = getCachedJobParameters(task, editor);
		}
		
		List<Property> availableProps = new ArrayList<Property>(props.getProperties().size());
		for(Map.Entry<String,String> e : props.getProperties().entrySet()) {
			if (availableParams.containsKey(e.getKey())) {
				// The graph parameter supplies the definition, while the task's stored value wins.
				Property p = propertyFactory.newProperty(availableParams.get(e.getKey()));
				p.setValue(e.getValue()); // only the value is overridden
				availableProps.add(p);
			} else {
				availableProps.add(propertyFactory.newProperty(e.getKey(), e.getValue()));
			}
		}
		
		Collections.sort(availableProps);
		
		return availableProps;
	}
	
	/**
	 * Return corresponding jobFile property for provided task.
	 */
	private String getTaskJobFile(Task task) {
		if(task == null || ! (task instanceof TaskExecute)) {
			return null;
		}
		return ((TaskExecute)task).getJobFile();
	}
	
	/**
	 * Return corresponding sandboxCode property for provided task.
	 */
	private String getTaskSandboxCode(Task task) {
		if(task == null || ! (task instanceof TaskExecute)) {
			return null;
		}
		return ((TaskExecute)task).getSandboxCode();
	}

	/**
	 * Load (or retrieve from cache or create empty) job graph's parameters refered by given task. 
	 */
	private Map<String, JobParameter> getCachedJobParameters(Task task, SandboxTaskEditorBase<? extends TaskExecute> editor) {
		String sandboxCode = getTaskSandboxCode(task);
		String jobFile = getTaskJobFile(task);
		if (sandboxCode != null && jobFile != null) {
			// For example, sandbox "a" and job "g.grf" give the key "a//g.grf".
			String cacheKey = sandboxCode + "//" + jobFile;
			
			Map<String, JobParameter> parameters = new HashMap<String, JobParameter>();
			if (parameterCache.containsKey(cacheKey)) {
				parameters = parameterCache.get(cacheKey);
			} else {
				try {
					for(JobParameter p : editor.extractGraphParameters(sandboxCode, jobFile)) {
						parameters.put(p.getName(), p);
					}
					parameterCache.put(cacheKey, parameters);
				} catch (Exception ex) {
					messagesBean.addMessage(ex);
				}
			}
			return parameters;
		} else {
			// Tasks without a sandbox and job file, including non-execute tasks, get no
			// parameters.
			return Collections.emptyMap();
		}
	}
	
	@Resource
	public void setMessagesBean(MessagesBean bean) {
		this.messagesBean = bean;
	}
}
