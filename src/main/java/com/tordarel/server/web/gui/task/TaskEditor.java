package com.tordarel.server.web.gui.task;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.ManualTaskProperties;
import com.tordarel.server.web.gui.NodeSelectionModel;
import com.tordarel.server.web.gui.ScriptVariable;
import com.tordarel.server.web.gui.TaskEditContext;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base of the editors of one task type (execute a graph, send an e-mail, ...) that the
 * {@link com.tordarel.server.web.gui.TaskEditController} shows in the forms of schedules and event
 * listeners. The editor holds the task being created or modified ({@link #currentTask}) and the
 * task shown in detail; the schedule or listener form it works for is its
 * {@link #controllerContext}.
 *
 * @param <T> type of the edited task
 */
public abstract class TaskEditor<T extends Task> extends BaseController {

	private static final long serialVersionUID = 1L;

	private static final String NO_TASK_MSG = "Task is not set";

	/** the task being created or modified */
	protected T currentTask;
	/** the task shown in detail */
	protected T taskDataToDetail;
	/** the schedule or event listener form the task belongs to */
	protected transient TaskEditContext controllerContext;
	/** properties passed by the task to the job or script it runs */
	protected ManualTaskProperties taskProperties = new ManualTaskProperties();
	/** nodes the task runs on */
	protected NodeSelectionModel nodesBean = new NodeSelectionModel();

	/** the logged user's session, for the facade calls of the editors (sandbox files, parameters, patterns) */
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	/**
	 * @return a new task of the editor's type with its defaults
	 */
	protected abstract Task createTask();

	/**
	 * Starts editing a new task for the given form.
	 */
	@SuppressWarnings("unchecked")
	public void init(TaskEditContext controllerContext) {
		this.controllerContext = controllerContext;
		this.taskDataToDetail = null;
		// createTask runs before setTaskDataToModify, so the subclass can reset its own cached
		// state before files are loaded. The unchecked cast relies on createTask returning this
		// editor's T.
		setTaskDataToModify((T) createTask());
	}

	public T getTaskDataToModify() {
		return currentTask;
	}

	/**
	 * Starts editing the task (a copy made by the caller).
	 */
	public void setTaskDataToModify(T task) {
		this.currentTask = task;
		// currentTask must be set first, because the node model, the properties table and the
		// sandbox files are all built from it. A null task clears the properties table and skips
		// the sandbox load.
		initNodesBean();
		loadTaskProperties();
		if (task != null) {
			loadSandboxFiles();
		}
	}

	public void setTaskDataToModify(T task, TaskEditContext controllerContext) {
		this.controllerContext = controllerContext;
		setTaskDataToModify(task);
	}

	public T getTaskDataToDetail() {
		return taskDataToDetail;
	}

	public void setTaskDataToDetail(T task) {
		this.taskDataToDetail = task;
	}

	/**
	 * Loads what the editor offers for the sandbox of the task (e.g. the job files). Editors of
	 * tasks without a sandbox have nothing to load.
	 */
	protected void loadSandboxFiles() {
	}

	/**
	 * Checks the task before it is saved with its schedule or listener.
	 * 
	 * @return errors found; an ok response if the task can be saved
	 */
	public Response<Void> prepareTaskDataForPersistence() {
		Response<Void> response = new Response<Void>();
		if (currentTask == null) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, NO_TASK_MSG));
		} else if (currentTask.getTaskProperties() != null) {
			// LinkedHashMap keeps the rows in table order. Names are trimmed, rows with blank
			// names are dropped, and for a repeated name the later row wins. Example: rows " a
			// "=1, ""=2 and "a"=3 store {a=3}.
			java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
			for (ManualTaskProperties.Property property : taskProperties.getTableProperties()) {
				if (property.getName() != null && !property.getName().trim().isEmpty()) {
					properties.put(property.getName().trim(), property.getValue());
				}
			}
			currentTask.getTaskProperties().setProperties(properties);
		}
		return response;
	}

	/**
	 * Fills the properties table from the task.
	 */
	private void loadTaskProperties() {
		// Cleared first so that rows of the previous task never remain, even when the new task has
		// no properties.
		taskProperties.clear();
		if (currentTask != null && currentTask.getTaskProperties() != null && currentTask.getTaskProperties().getProperties() != null) {
			for (java.util.Map.Entry<String, String> entry : currentTask.getTaskProperties().getProperties().entrySet()) {
				taskProperties.loadProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * @return the properties the task passes to the job or script it runs
	 */
	public ManualTaskProperties getTaskProperties() {
		return taskProperties;
	}

	// ---------------------------------------------------------------- nodes

	private void initNodesBean() {
		// Without a local status, the node model keeps its previous state.
		if (currentTask != null && getLocalInternalStatus() != null) {
			nodesBean.init(currentTask.getNodeIds(), getLocalInternalStatus().getValidClusterNodeIds());
		}
	}

	/**
	 * Writes the nodes chosen in the form to the task; null means any node.
	 */
	public void updateNodesList() {
		if (currentTask != null) {
			currentTask.setNodeIds(nodesBean.getSelectedNodesAsString());
			// Re-initialised from the value just written, so the form shows what the task now
			// holds.
			initNodesBean();
		}
	}

	public NodeSelectionModel getNodesBean() {
		return nodesBean;
	}

	public void setNodesBean(NodeSelectionModel nodesBean) {
		this.nodesBean = nodesBean;
	}

	// ---------------------------------------------------------------- context

	/**
	 * @return variables the task's script or template can use, as the form defines them
	 */
	public List<ScriptVariable> getTaskVariables() {
		if (controllerContext == null) {
			return new ArrayList<>();
		}
		// A copy is returned, so callers such as the Groovy editor can add to it without changing
		// the context's list.
		return new ArrayList<>(controllerContext.getTaskVariables());
	}

	/**
	 * @return whether the form passes the parameters of the triggering job to the task
	 */
	public boolean isPassingJobParameters() {
		return controllerContext != null && controllerContext.isPassingJobParameters();
	}

	/**
	 * Tells whether a stored template (e-mail, JMS message) is offered for the event source of the
	 * form. Templates missing in the map are the users' own and fit every source; the listed ones
	 * fit the sources in their set only, so an empty set (the server's notification templates)
	 * keeps a template out of the task editors.
	 */
	protected static <S> boolean isEventSourceAllowed(java.util.Map<String, ? extends java.util.Set<S>> sourcesByTemplate, String templateName, S eventSource) {
		// Example: a name missing from the map gives true. A name mapped to {graph} gives true for
		// graph and false for task. An empty set or a null set gives false for every source.
		if (!sourcesByTemplate.containsKey(templateName)) {
			return true;
		}
		java.util.Set<S> sources = sourcesByTemplate.get(templateName);
		return sources != null && sources.contains(eventSource);
	}

	// ---------------------------------------------------------------- files

	/**
	 * @return paths of the files of the sandbox with one of the extensions (e.g. ".grf"),
	 *         sorted; empty for no sandbox or when the sandbox cannot be read (the messages are
	 *         shown)
	 */
	protected List<String> listSandboxFiles(Sandbox sandbox, String... extensions) {
		if (sandbox == null) {
			return new ArrayList<>();
		}
		Response<SandboxItem[]> response = serverFacade.getSandboxFiles(loginController.getSessionToken(), sandbox.getCode(), extensions);
		// A failed response or a null bean shows the response messages and yields an empty list,
		// never null.
		if (!response.isOk() || response.getBean() == null) {
			messagesBean.addMessages(response);
			return new ArrayList<>();
		}
		List<String> files = new ArrayList<>();
		for (SandboxItem item : response.getBean()) {
			// The extension is checked again here, ignoring case, so "A.GRF" matches ".grf".
			// Directories are skipped.
			if (!item.isDirectory() && hasExtension(item.getPath(), extensions)) {
				files.add(item.getPath());
			}
		}
		Collections.sort(files);
		return files;
	}

	private static boolean hasExtension(String path, String... extensions) {
		// No extensions means every file matches.
		if (extensions == null || extensions.length == 0) {
			return true;
		}
		// Locale.ENGLISH keeps the lowercasing independent of the server's default locale.
		String lower = path.toLowerCase(Locale.ENGLISH);
		return Arrays.stream(extensions).anyMatch(e -> lower.endsWith(e.toLowerCase(Locale.ENGLISH)));
	}

	/**
	 * @return the values containing the query (case insensitive); all values for a blank query
	 */
	protected List<String> autoComplete(List<String> values, String query) {
		if (values == null) {
			return new ArrayList<>();
		}
		if (query == null || query.trim().isEmpty()) {
			// A blank query returns the input list itself, not a copy.
			return values;
		}
		String q = query.trim().toLowerCase(Locale.ENGLISH);
		List<String> result = new ArrayList<>();
		for (String value : values) {
			// The match is on a substring, not a prefix: the query "load" matches
			// "graph/Load.grf".
			if (value.toLowerCase(Locale.ENGLISH).contains(q)) {
				result.add(value);
			}
		}
		return result;
	}

}
