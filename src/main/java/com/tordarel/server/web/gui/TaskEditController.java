/*
 * Routes task editing in the GUI to one of ten injected task editors, chosen by task type. Each
 * entry point that receives a type or a task first calls selectController, which swaps
 * currentController and records taskType. It then forwards the call (init, setTaskDataToModify,
 * setTaskDataToDetail, or preparation for persistence) to that editor. The controller context
 * passed with resetData or the two-argument setters is kept and reused by onTaskTypeChanged. The
 * inheritable parameters are kept the same way, and only sandbox-based editors accept them. Detail
 * views combine the chosen editor with the property details bean.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.Task.TaskType;
import com.tordarel.server.persistent.TaskKillJob;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.web.gui.ManualTaskProperties.Property;
import com.tordarel.server.web.gui.task.editor.ArchivatorTaskEditor;
import com.tordarel.server.web.gui.task.editor.DataManagerTaskEditor;
import com.tordarel.server.web.gui.task.ExecuteGraphTaskEditor;
import com.tordarel.server.web.gui.task.ExecuteJobflowTaskEditor;
import com.tordarel.server.web.gui.task.GroovyTaskEditor;
import com.tordarel.server.web.gui.task.HealthCheckTaskEditor;
import com.tordarel.server.web.gui.task.JmsMessageTaskController;
import com.tordarel.server.web.gui.task.KillJobTaskEditor;
import com.tordarel.server.web.gui.task.SandboxTaskEditorBase;
import com.tordarel.server.web.gui.task.SendEmailTaskEditor;
import com.tordarel.server.web.gui.task.ShellCommandTaskEditor;
import com.tordarel.server.web.gui.task.TaskEditor;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class TaskEditController extends AbstractBean {
	
	public static final String CONTROLLER_BEAN_NAME = "taskCtrl";
	private static final String MASTER_PASSWORD_KEY =  "MSG_LISTENER_VALIDATION_SPECIFY_MASTER_PASSWORD";
	/**
	 * Read by onTaskTypeChanged, which re-selects the editor from whatever value setTaskType or
	 * selectController last stored.
	 */
	private transient TaskType taskType;
	private transient Task taskDataToDetail;
	
	private transient TaskEditor<Task> currentController;
	/**
	 * Kept so that a later type change can hand the same list to a newly chosen sandbox editor.
	 */
	private transient List<String> inheritableParameters;
	private transient TaskPropertyDetailsBean taskPropertiesBean;

	/**
	 * Stored by resetData and the two-argument setters; onTaskTypeChanged re-initialises the new
	 * editor with it.
	 */
	private transient TaskEditContext controllerContext;

	private transient ArchivatorTaskEditor archivatorTaskController;
	private transient DataManagerTaskEditor dataManagerTaskController;
	private transient KillJobTaskEditor abortJobTaskController;
	private transient SendEmailTaskEditor emailTaskController;
	private transient ExecuteGraphTaskEditor graphTaskController;
	private transient HealthCheckTaskEditor healthCheckTaskController;
	private transient GroovyTaskEditor groovyTaskController;
	private transient JmsMessageTaskController jmsMessageTaskController;
	private transient ExecuteJobflowTaskEditor jobflowTaskController;
	private transient ShellCommandTaskEditor shellCommandTaskController;
	
	/**
	 * Re-selects the editor from the stored taskType and re-initialises it with the last
	 * controller context. resetChildTypes goes through Boolean.valueOf, so only "true" in any
	 * letter case turns the kill job's event source flag on; any other string, including null,
	 * turns it off.
	 */
	public void onTaskTypeChanged(String resetChildTypes) {
		selectController(taskType);
		
		if(currentController != null) {
			currentController.init(controllerContext);
			
			if(currentController.getTaskDataToModify() instanceof TaskKillJob) {
				((TaskKillJob)currentController.getTaskDataToModify()).setKillEventSource(Boolean.valueOf(resetChildTypes));
			}

			// Re-applies the remembered inheritable parameters, because the newly selected editor
			// may not have received them before.
			if(currentController instanceof SandboxTaskEditorBase) {
				((SandboxTaskEditorBase) currentController).setInheritableParameters(inheritableParameters);
			}
		}
	}

	/**
	 * Starts a new edit of the given type: selects its editor and initialises it with the context,
	 * which is kept for later type changes.
	 */
	public void resetData(TaskType taskType, TaskEditContext controllerContext) {
		selectController(taskType);
		this.controllerContext = controllerContext;
		
		if(currentController != null) {
			currentController.init(controllerContext);
		}
	}

	private void selectController(TaskType taskType) {
		// There is no default branch, so a type without a case leaves the previous editor in
		// place, while taskType is still updated below.
		switch(taskType) {
		case archivator: setCurrentController(archivatorTaskController); break;
		case data_manager_maintenance: setCurrentController(dataManagerTaskController); break;
		case kill_job: setCurrentController(abortJobTaskController); break;
		case email: setCurrentController(emailTaskController); break;
		case execute_graph: setCurrentController(graphTaskController); break;
		case groovy: setCurrentController(groovyTaskController); break;
		case jms_message: setCurrentController(jmsMessageTaskController); break;
		case execute_jobflow:setCurrentController(jobflowTaskController); break;		
		case shell_command: setCurrentController(shellCommandTaskController); break;
		case health_check: setCurrentController(healthCheckTaskController); break;
		
		}
		setTaskType(taskType);
	}
	
	public List<SelectItem> getTaskTypesList(String isSet) {
		// Example: "true" keeps every item. "false" or null drops the item whose value text equals
		// health_check, so a list of five types that includes health_check shrinks to four.
		boolean includeAll = Boolean.valueOf(isSet);
		return requestScopeController.getTaskTypesList().stream()
				.filter(n -> includeAll || !StringUtils.equals(TaskType.health_check.name(), n.getValue().toString()))
				.collect(Collectors.toList());
	}
	
	public TaskEditor<Task> getCurrentController() {
		return currentController;
	}
	
	/**
	 * The raw TaskEditor parameter lets any of the specifically typed editors be stored as
	 * TaskEditor<Task>.
	 */
	public void setCurrentController(TaskEditor currentController) {
		this.currentController = currentController;
	}
	
	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}
	
	public TaskType getTaskType() {
		return taskType;
	}
	
	/**
	 * Returns null until an editor has been selected.
	 */
	public Task getTaskDataToModify() {
		if (currentController != null) {
			return currentController.getTaskDataToModify();
		}
		
		return null;
	}
	
	/**
	 * Selects by the task's own type, so the task decides which editor receives it.
	 */
	public void setTaskDataToModify(Task taskData) {
		selectController(taskData.getTaskType());
		
		if (currentController != null) {
			currentController.setTaskDataToModify(taskData);
		}
	}
	
	public void setTaskDataToModify(Task taskData, TaskEditContext controllerContext) {
		selectController(taskData.getTaskType());
		this.controllerContext = controllerContext;
		
		if (currentController != null) {
			currentController.setTaskDataToModify(taskData, controllerContext);
		}
	}
	
	/**
	 * Without an editor, returns a response carrying an error message instead of throwing;
	 * otherwise it returns the editor's own response.
	 */
	public Response<Void> prepareTaskDataForPersistence() throws OperationSecurityException{
		
		if (currentController == null) {
			Response<Void> response = new Response<>();
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Controller not set"));
			return response;
		}
		return this.currentController.prepareTaskDataForPersistence();
	}
	
	public Task getTaskDataToDetail() {
		return taskDataToDetail;
	}

	/**
	 * The task is kept here as well as in the editor, because getPropertiesToDetail reads this
	 * field.
	 */
	public void setTaskDataToDetail(Task taskDataToDetail, TaskEditContext controllerContext) {
		selectController(taskDataToDetail.getTaskType());
		this.controllerContext = controllerContext;
		this.taskDataToDetail = taskDataToDetail;
		if (currentController != null) {
			currentController.setTaskDataToDetail(taskDataToDetail);
		}
	}

	/**
	 * Unlike the two-argument form, this keeps the previously stored controller context.
	 */
	public void setTaskDataToDetail(Task taskDataToDetail) {
		selectController(taskDataToDetail.getTaskType());
		this.taskDataToDetail = taskDataToDetail;
		if (currentController != null) {
			currentController.setTaskDataToDetail(taskDataToDetail);
		}
	}
	
	/**
	 * A sandbox-based editor is passed to the properties bean along with the task; any other
	 * editor passes the task only.
	 */
	public List<Property> getPropertiesToDetail() {
		if (currentController instanceof SandboxTaskEditorBase) {
			return taskPropertiesBean.getPropertiesToDetail(taskDataToDetail, (SandboxTaskEditorBase) currentController);
		}
		
		return taskPropertiesBean.getPropertiesToDetail(taskDataToDetail);
	}
	
	public void updateNodesList() {
		if (currentController != null) {
			currentController.updateNodesList();
		}
	}
	
	/**
	 * A non-sandbox editor, or no editor, gives an empty list; the value stored by the setter is
	 * not returned here.
	 */
	public List<String> getInheritableParameters() {
		if (currentController instanceof SandboxTaskEditorBase) {
			return ((SandboxTaskEditorBase) currentController).getInheritableParameters();
		}
		
		return Collections.emptyList();
	}

	/**
	 * Stored even when the current editor ignores it, so onTaskTypeChanged can apply it to a later
	 * sandbox editor.
	 */
	public void setInheritableParameters(List<String> inheritedParameters) {
		inheritableParameters = inheritedParameters;
		
		if (currentController instanceof SandboxTaskEditorBase) {
			((SandboxTaskEditorBase) currentController).setInheritableParameters(inheritedParameters);
		}
		
	}
	
	@Resource
	public void setTaskPropertiesBean(TaskPropertyDetailsBean taskPropertiesBean) {
		this.taskPropertiesBean = taskPropertiesBean;
	}
	
	/**
	 * Each injected editor is one target of selectController. If a setter is never called, that
	 * type has no editor, and selecting it sets currentController to null.
	 */
	@Resource
	public void setArchivatorTaskController(ArchivatorTaskEditor archivatorTaskController) {
		this.archivatorTaskController = archivatorTaskController;
	}

	@Resource
	public void setDataManagerTaskController(DataManagerTaskEditor dataManagerTaskController) {
		this.dataManagerTaskController = dataManagerTaskController;
	}

	@Resource
	public void setAbortJobTaskController(KillJobTaskEditor abortJobTaskController) {
		this.abortJobTaskController = abortJobTaskController;
	}

	@Resource
	public void setEmailTaskController(SendEmailTaskEditor emailTaskController) {
		this.emailTaskController = emailTaskController;
	}

	@Resource
	public void setGraphTaskController(ExecuteGraphTaskEditor graphTaskController) {
		this.graphTaskController = graphTaskController;
	}

	@Resource
	public void setGroovyTaskController(GroovyTaskEditor groovyTaskController) {
		this.groovyTaskController = groovyTaskController;
	}

	@Resource
	public void setJmsMessageTaskController(JmsMessageTaskController jmsMessageTaskController) {
		this.jmsMessageTaskController = jmsMessageTaskController;
	}

	@Resource
	public void setJobflowTaskController(ExecuteJobflowTaskEditor jobflowTaskController) {
		this.jobflowTaskController = jobflowTaskController;
	}

	@Resource
	public void setShellCommandTaskController(ShellCommandTaskEditor shellCommandTaskController) {
		this.shellCommandTaskController = shellCommandTaskController;
	}	
	
	@Resource
	public void setHealthCheckTaskController(HealthCheckTaskEditor healthCheckTaskController) {
		this.healthCheckTaskController = healthCheckTaskController;
	}

	/**
	 * Adds at most one warning, and needs a selected editor. When no master password is set and a
	 * table property is secure, it adds one warning naming the server product and stops the loop.
	 * Example: three properties with the second one secure give one message. With a master
	 * password set, the list is empty.
	 */
	public List<Message> getEditMessages() {
		List<Message> retval = new ArrayList<>();
		
		ManualTaskProperties taskProperties = getCurrentController().getTaskProperties();
		if (taskProperties != null && taskProperties.getTableProperties() != null) {
			for (Property property : taskProperties.getTableProperties()) {
				// The password check runs for each property, but a warning is added only when it
				// coincides with a secure property.
				if (!isMasterPasswordSet()) {
					if (property.isSecure()) {
						retval.add(Message.createKeyMsg(Response.MessageType.warn, MASTER_PASSWORD_KEY).addParam(BrandingSupport.getServerProductName()));
						break;
					}
				}	
			}
		}
	
		return retval;
	}
	
}
