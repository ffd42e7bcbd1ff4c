package com.tordarel.server.web.gui.task;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.ScriptVariableUtils;
import com.tordarel.server.web.gui.ScriptVariable;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.selectonemenu.SelectOneMenu;

public class GroovyTaskEditor extends TaskEditor {

	/**
	 * Used both as the new task's file encoding and to read the example script, so the two always
	 * agree.
	 */
	private static final String ENCODING_UTF8 = "UTF-8";
	
	/**
	 * Creates new task (Execute Groovy code).
	 */
	@Override
	protected Task createTask() {
		return createGroovyTask();
	}
	
	/**
	 * Creates new task (Execute Groovy code) prefilled with the example script.
	 */
	protected TaskExecuteGroovyCode createGroovyTask() {
	    TaskExecuteGroovyCode task = new TaskExecuteGroovyCode();
	    task.setFileEncoding(ENCODING_UTF8);
	    // New tasks start with the bundled example script as their source code.
	    task.setSourceCode(groovyHelper.getResourceAsString("/WEB-INF/groovy_examples/task_example.groovy", Charset.forName(ENCODING_UTF8)));
	    return task;
	}

	// ------------------------- SPRING INJECTION --------------------------------
	private transient GroovyHelper groovyHelper;
	
	/**
	 * This listener is called when a sandbox is selected from the combo.
	 */
	public void sandboxChangeListener(AjaxBehaviorEvent ae) {
		// Any change coming from the combo clears the file path, even when the new value is not a
		// Sandbox, because the old path refers to the previous sandbox.
		if (ae.getSource() instanceof SelectOneMenu) {
			Object value = ((SelectOneMenu) ae.getSource()).getValue();
			if (value instanceof Sandbox) {
				refreshFileList((Sandbox) value);
			}
			TaskExecuteGroovyCode task = (TaskExecuteGroovyCode) currentTask;
			task.setFilePath(null);
		}
	}

	@Override
	protected void loadSandboxFiles() {
		TaskExecuteGroovyCode task = (TaskExecuteGroovyCode) currentTask;
		refreshFileList(task.getSandbox());
	}
	
	/**
	 * This method lists files from the current sandbox and sub-directories and pre-loads them into the array
	 * for auto-completion.
	 */
	private void refreshFileList(Sandbox sandbox) {
		// load files from the whole sandbox
		groovyFiles = listSandboxFiles(sandbox, ".groovy");
	}
	
	@Override
	public Response<Void> prepareTaskDataForPersistence() {
		Response<Void> response = super.prepareTaskDataForPersistence();

		TaskExecuteGroovyCode task = (TaskExecuteGroovyCode) currentTask;
		// Blank source code is stored as null, not as whitespace.
		if (UnicodeBlanks.isBlank(task.getSourceCode())) {
			task.setSourceCode(null);
		}
		
		return response;
	}
	
	@Override
	public List<ScriptVariable> getTaskVariables() {
		List<ScriptVariable> variables = new ArrayList<ScriptVariable>();
		// The implicit Groovy properties come first, followed by the variables from the base
		// editor.
		variables.addAll(ScriptVariableUtils.createScriptVariables(GroovyHelper.IMPLICIT_PROPERTIES));
		variables.addAll(super.getTaskVariables());
		return variables;
	}
	
	//----------------------------- PERSISTED STATE -------------------------
	
	/*
	 * The following properties belong to the persisted state of the backing bean.
	 * They are preserved in JSF session between requests.
	 * All other fields must not be set during handler method calls.
	 * All private fields NOT belonging to the persisted state must be transient.
	 */
	
	/**
	 * List of .groovy files available in selected sandbox.
	 */
	private transient List<String> groovyFiles;

	/**
	 * The list of supported encoding.
	 */
	private transient List<SelectItem> encodingItems;
	
	//-----------------------------------------------------------------------
	
	/**
	 * Provides list object for automatic refresh.
	 */
	public List<String> getGroovyFileList() {
		TaskExecuteGroovyCode task = (TaskExecuteGroovyCode) currentTask;
		// initialize file list during call from UI
		if (task.getSandbox() == null) {
			// With no sandbox selected, any cached file list is dropped. The method never returns
			// null.
			groovyFiles = null;
		}

		if (groovyFiles == null) {
			groovyFiles = new ArrayList<String>();
		}

		return groovyFiles;
	}

	/**
	 * Provides list of supported encodings for automatic ui refresh.
	 */
    public List<SelectItem> getEncodingList() {
    	// The charset list is built once per bean instance. Being transient, it is rebuilt after
    	// deserialization.
    	if(encodingItems == null) {
        	List<Charset> charsets = new ArrayList<Charset>(Charset.availableCharsets().values());
        	encodingItems = GuiUtils.getCharsetItems(charsets);
    	}
    	
        return encodingItems;
    }
    
	/**
	 * Returns groovy files of the current sandbox matching the given prefix.
	 */
	public List<String> filesAutoComplete(String prefix) {
		return autoComplete(groovyFiles, prefix);
	}
    
	//-----------------------------------------------------------------------
	
	@Resource
	public void setGroovyHelper(GroovyHelper groovyHelper) {
		this.groovyHelper = groovyHelper;
	}
	
}
