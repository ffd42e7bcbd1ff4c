/*
 * Runs a Groovy task once, on demand, from the event-listener UI. Activating the section resets
 * the shared task editor to the groovy type and clears the manual properties and the node
 * selection. actionExecuteTask asks the editor to prepare its data, warns when both inline code
 * and a file path are set, and wraps the manual properties in a ManualTaskEvent. It then sends the
 * task and event to the server facade with the session token, and every step reports to
 * messagesBean.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.events.types.ManualTaskEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.web.gui.ScriptVariable;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

public class ManualGroovyTaskController extends AbstractListenerBean {

	private static final long serialVersionUID = 3339878987135694517L;
	private static final String VALIDATION_MSG_KEY = "MSG_GROOVY_VALIDATION_FILE_AND_CODE_MANUAL";
	
	/**
	 * Its suspended-node confirmation is copied onto each fired event, and it is reset whenever
	 * the section is activated.
	 */
	private NodeSelectionBean nodeAllocationController;
	
	/**
	 * Replaced with a fresh instance on each section activation, so values from an earlier run do
	 * not carry over.
	 */
	private ManualTaskProperties properties = new ManualTaskProperties();

	@Override
	public boolean isPassingJobParameters() {
		return false;
	}
	
	/**
	 * Fire event
	 */
	public String actionExecuteTask() {
		try {
			Response response = taskEditController.prepareTaskDataForPersistence();
			// Stops before validation and execution when the prepared data is not ok, showing the
			// editor's messages instead.
			if (!response.isOk()) {
				messagesBean.addMessages(response);
				return null;
			}
			Task task = taskEditController.getTaskDataToModify();
			
			// Only adds a warning; execution continues either way.
			validateGroovyTask(task);
			
			Properties properties = this.properties.getProperties(); 
			// The description holds the properties, or nothing when null, e.g. "synchronous task
			// execution parameters={a=1}".
			ManualTaskEvent event = new ManualTaskEvent(properties, "synchronous task execution " + (properties == null ? "" : "parameters=" + properties));
			event.setAllowSuspendedNode(nodeAllocationController.isConfirmWantSuspended());
			response = serverFacade.processTask(loginController.getSessionToken(), task, event);
			messagesBean.addMessages(response.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	
	/**
	 * Validate given task and append messages if it has invalid property values.
	 * <ul>
	 * <li>Executing manual Groovy task with code and file Groovy would show warning.</li>
	 * </ul>
	 * 
	 * @param task
	 */
	private void validateGroovyTask(Task task) {
		if (task instanceof TaskExecuteGroovyCode) {
			TaskExecuteGroovyCode executeGroovyTask = (TaskExecuteGroovyCode) task;
			// Warns only when both are non-blank; if either one is blank, nothing is reported.
			if (!UnicodeBlanks.isBlank(executeGroovyTask.getSourceCode()) && !UnicodeBlanks.isBlank(executeGroovyTask.getFilePath())) {
				messagesBean.addMessage(Response.MessageType.warn, VALIDATION_MSG_KEY);
			}
		}
	}
	
	@Override
	public String actionHideForm() {
		super.actionHideForm();
		// Also clears the manual-execution flag on the shared event listener controller.
		eventListenerController.setManualExecution(false);
		
		return null;
	}
	
	public ManualTaskProperties getProperties() {
		return properties;
	}

	@Override
	public AbstractEventListener.EventSourceType getEventSourceType() {
		return null;
	}
	
	@Override
	AbstractEventListener createEventListener() {
		return new GroovyEventListener();
	}
	
	@Override
	public void onSectionActivated() {
		taskEditController.resetData(Task.TaskType.groovy, this);
		properties = new ManualTaskProperties();
		nodeAllocationController.reset();
	}

	@Override
	public List<ScriptVariable> getTaskVariables() {
		// The base variables are extended with "parameters", which exposes the manual properties,
		// and then with the event variables.
		List<ScriptVariable> variables = super.getTaskVariables();
		
		ScriptVariable parameters = new ScriptVariable("parameters");
		parameters.setDescMsgKey("script_var_desc_manual_parameters");
		parameters.setTypeMsgKey("script_var_type_manual_parameters");
		variables.add(parameters);
		
		variables.addAll(getEventVariables());
		
		return variables;
	}
	
	public NodeSelectionBean getNodeAllocationController() {
		return nodeAllocationController;
	}

	@Resource
	public void setNodeAllocationController(NodeSelectionBean nodeAllocationController) {
		this.nodeAllocationController = nodeAllocationController;
	}

    
}
