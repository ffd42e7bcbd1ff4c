package com.tordarel.server.web.gui;

import com.tordarel.server.archivator.TaskProcessor;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.web.gui.listener.AbstractChangeListener;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

/**
 * Base of the beans editing one kind of event listener (graph, jobflow, file, JMS, Kafka, Groovy,
 * task failure) and of the manual Groovy task. The {@link EventListenerController} shows the list
 * and the detail and hands the listener of its kind to the bean; the bean holds the listener being
 * created or modified ({@link #currentListener}), lets the {@link TaskEditController} edit its task
 * and saves it through the server facade.
 */
public abstract class AbstractListenerBean extends BaseController implements TaskEditContext {

	private static final long serialVersionUID = 1L;

	/** message location of the new listener form */
	protected static final String NEW_LISTENER_MESSAGES = "newListenerMessages";
	/** message location of the listener detail */
	protected static final String DETAIL_LISTENER_MESSAGES = "listenerMessages";

	/** the listener being created (new form) or modified (edit form) */
	protected AbstractEventListener currentListener;

	/**
	 * The action methods keep at most one of the two flags true, because opening one form clears
	 * the other.
	 */
	protected boolean newFormOpen;
	protected boolean editFormOpen;

	/** the controller of the event listeners section, it holds the listener in detail */
	protected transient EventListenerController eventListenerController;
	/** edits the task of the listener */
	protected transient TaskEditController taskEditController;

	/**
	 * Guards against adding a second change listener when setEventListenerController is called
	 * more than once.
	 */
	private boolean changeListenerRegistered;

	/**
	 * @return a new listener of this bean's kind with its defaults
	 */
	abstract AbstractEventListener createEventListener();

	/**
	 * Sets what every new listener starts with: the name, the logged user as the owner, enabled.
	 */
	protected void initListener(AbstractEventListener listener, String name) {
		listener.setName(name);
		// The owner is the user logged in when the listener is created.
		listener.setOwner(loginController.getLoggedUser());
		listener.setEnabled(true);
	}

	// ---------------------------------------------------------------- wiring

	public void setEventListenerController(EventListenerController eventListenerController) {
		this.eventListenerController = eventListenerController;
		// Registration happens only here. If the controller event processor is still null now, no
		// change listener is added until this setter is called again.
		registerChangeListener();
	}

	@Resource
	public void setTaskEditController(TaskEditController taskEditController) {
		this.taskEditController = taskEditController;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	/**
	 * Listens to the listener changes made in this session (by the listener beans of all kinds),
	 * so that the hooks {@link #onListenersLoaded}, {@link #onListenerAdded} and
	 * {@link #onListenerRemoved} can keep what the bean derived from them up to date.
	 */
	private void registerChangeListener() {
		if (changeListenerRegistered || getControllerEventProcessor() == null) {
			return;
		}
		getControllerEventProcessor().addListener(new AbstractChangeListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEventListenersChanged(List<AbstractEventListener> oldEventListeners, List<AbstractEventListener> newEventListeners) {
				onListenersLoaded(newEventListeners);
			}

			@Override
			public void onEventListenerAdded(AbstractEventListener addedEventListener) {
				onListenerAdded(addedEventListener);
			}

			@Override
			public void onEventListenerDeleted(AbstractEventListener deletedEventListener) {
				onListenerRemoved(deletedEventListener);
			}
		});
		changeListenerRegistered = true;
	}

	/**
	 * Called when the listeners were loaded again. Nothing is derived from them here.
	 */
	protected void onListenersLoaded(List<AbstractEventListener> listeners) {
	}

	/**
	 * Called when a listener was created. Nothing is derived from it here.
	 */
	protected void onListenerAdded(AbstractEventListener listener) {
	}

	/**
	 * Called when a listener was deleted: the form of the deleted listener is closed.
	 */
	protected void onListenerRemoved(AbstractEventListener listener) {
		// Only an open edit form whose listener has the deleted listener's id is closed. An open
		// new form is left as it is.
		if (listener != null && editFormOpen && currentListener != null && currentListener.getId() == listener.getId()) {
			actionHideForm();
		}
	}

	// ---------------------------------------------------------------- listeners in the forms

	/**
	 * @return the listener shown in the detail of the event listeners section
	 */
	public AbstractEventListener getEventListenerToDetail() {
		// Null until an event listener controller is wired.
		return eventListenerController != null ? eventListenerController.getEventListenerToDetail() : null;
	}

	public AbstractEventListener getEventListenerToModify() {
		return currentListener;
	}

	/**
	 * A null value only clears the listener. initModifyForm runs only when a listener is given.
	 */
	public void setEventListenerToModify(AbstractEventListener eventListenerToModify) {
		this.currentListener = eventListenerToModify;
		if (eventListenerToModify != null) {
			initModifyForm();
		}
	}

	/**
	 * Prepares the form for the listener set to be modified (lists, inherited parameters, nodes).
	 * Nothing to prepare here.
	 */
	protected void initModifyForm() {
	}

	/**
	 * Writes the nodes chosen in the form to the listener before it is saved. Listeners not bound
	 * to nodes have none.
	 */
	protected void updateNodesList() {
	}

	// ---------------------------------------------------------------- task edit context

	/**
	 * @return the variables the task of the listener can use: the ones of every task and the ones
	 *         of the event ({@link #getEventVariables()}) are added by the kinds that have them
	 */
	@Override
	public List<ScriptVariable> getTaskVariables() {
		// A new list is returned on each call, so overriding kinds can add their own variables to
		// it.
		return new ArrayList<>(ScriptVariableUtils.createScriptVariables(TaskProcessor.baseReservedKeys));
	}

	/**
	 * @return the properties of the event that fires the listener, as variables
	 */
	public List<ScriptVariable> getEventVariables() {
		return new ArrayList<>(ScriptVariableUtils.createParameters(getEventProperties()));
	}

	/**
	 * @return names of the properties of the event that fires the listener; kinds whose events
	 *         carry properties override this
	 */
	public List<String> getEventProperties() {
		// The empty list is immutable; a caller that needs to add must copy it first.
		return Collections.emptyList();
	}

	/**
	 * @return names of the dictionary entries the event passes to the job it starts; kinds whose
	 *         events pass entries override this
	 */
	public List<String> getEventDictionaryEntries() {
		return Collections.emptyList();
	}

	/**
	 * Tells the views whether the file listener form is to be shown.
	 */
	public boolean isFileEventListenerController() {
		return false;
	}

	// ---------------------------------------------------------------- new form

	@Override
	public void actionDisplayNewForm() {
		newFormOpen = true;
		editFormOpen = false;
		currentListener = createEventListener();
		taskEditController.resetData(getDefaultTaskType(), this);
		// initModifyForm runs last because subclasses read currentListener there, and it must
		// already hold the new listener.
		initModifyForm();
	}

	/**
	 * @return the task type preselected in the new form
	 */
	protected Task.TaskType getDefaultTaskType() {
		return Task.TaskType.execute_jobflow;
	}

	@Override
	public void actionCloseNewForm() {
		// Only the new form is closed; the edit form flag is left as it is.
		newFormOpen = false;
		currentListener = null;
	}

	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	/**
	 * Saves the listener of the new form with its task. On success the created listener becomes
	 * the detail of the event listeners section and the other beans are told about it.
	 * 
	 * @return "success" if the listener was created, null otherwise (the form stays open)
	 */
	public String actionCreateEventListenerRecord() {
		try {
			// The task is validated before anything goes to the server. On failure the form stays
			// open with its data.
			if (!prepareListenerForPersistence(NEW_LISTENER_MESSAGES)) {
				return null;
			}
			Response<AbstractEventListener> response = serverFacade.createEventListener(loginController.getSessionToken(), currentListener);
			// The response messages are shown on success as well as on failure.
			messagesBean.addMessages(response);
			if (!response.isOk()) {
				messagesBean.setMessageLocation(NEW_LISTENER_MESSAGES);
				return null;
			}
			AbstractEventListener created = response.getBean();
			// The detail is set first. Other beans are notified last, after the form state is
			// cleared.
			showInDetail(created);
			newFormOpen = false;
			editFormOpen = false;
			currentListener = null;
			// Without an operation handler, no other bean is told about the created listener.
			if (getOperationHandler() != null) {
				getOperationHandler().onEventListenerAdded(created);
			}
			return SUCCESS_OUTCOME;
		} catch (Exception e) {
			messagesBean.addMessage(e);
			messagesBean.setMessageLocation(NEW_LISTENER_MESSAGES);
			return null;
		}
	}

	// ---------------------------------------------------------------- edit form

	/**
	 * Opens the edit form with a copy of the listener in detail, so that nothing changes until it
	 * is saved.
	 */
	public String actionEditEventListener() {
		AbstractEventListener listener = getEventListenerToDetail();
		if (listener == null) {
			return null;
		}
		editFormOpen = true;
		newFormOpen = false;
		currentListener = listener.createCopy();
		// The task editor works on the copy's task. prepareListenerForPersistence sets the edited
		// task back on the copy before saving.
		taskEditController.setTaskDataToModify(currentListener.getTask(), this);
		initModifyForm();
		return null;
	}

	/**
	 * Saves the modified listener with its task.
	 * 
	 * @return "success" if the listener was saved, null otherwise (the form stays open)
	 */
	public String actionUpdateEventListenerRecord() {
		try {
			if (!prepareListenerForPersistence(DETAIL_LISTENER_MESSAGES)) {
				return null;
			}
			Response<AbstractEventListener> response = serverFacade.updateEventListener(loginController.getSessionToken(), currentListener);
			messagesBean.addMessages(response);
			if (!response.isOk()) {
				messagesBean.setMessageLocation(DETAIL_LISTENER_MESSAGES);
				return null;
			}
			AbstractEventListener updated = response.getBean();
			showInDetail(updated);
			editFormOpen = false;
			currentListener = null;
			if (getOperationHandler() != null) {
				getOperationHandler().onEventListenerUpdated(updated);
			}
			return SUCCESS_OUTCOME;
		} catch (Exception e) {
			messagesBean.addMessage(e);
			messagesBean.setMessageLocation(DETAIL_LISTENER_MESSAGES);
			return null;
		}
	}

	/**
	 * Takes the task from the task editor and the nodes from the form.
	 * 
	 * @return false if the task is not valid (the messages are shown)
	 */
	private boolean prepareListenerForPersistence(String messageLocation) throws Exception {
		Response<Void> taskResponse = taskEditController.prepareTaskDataForPersistence();
		if (!taskResponse.isOk()) {
			messagesBean.addMessages(taskResponse);
			messagesBean.setMessageLocation(messageLocation);
			return false;
		}
		// The task is set before updateNodesList, which subclasses use to write the node selection
		// into the same listener.
		currentListener.setTask(taskEditController.getTaskDataToModify());
		updateNodesList();
		return true;
	}

	/**
	 * Makes the listener the detail of the event listeners section.
	 */
	private void showInDetail(AbstractEventListener listener) {
		if (eventListenerController == null || listener == null) {
			return;
		}
		EventListenerFilter filter = new EventListenerFilter();
		filter.setIds(Long.valueOf(listener.getId()));
		// Asks for the first page of one result, filtered by this id.
		Response<List<EventListenerDetail>> details = serverFacade.findEventListenersDetail(loginController.getSessionToken(), filter, null, 0, 1);
		if (details.isOk() && details.getBean() != null && !details.getBean().isEmpty()) {
			eventListenerController.setEventListenerDetail(details.getBean().get(0));
		} else {
			// If the lookup fails or finds nothing, the bare listener returned by the save is
			// shown instead.
			eventListenerController.setEventListenerToDetail(listener);
		}
	}

	// ---------------------------------------------------------------- detail

	/**
	 * Shows the listener in detail: its task goes to the task editor.
	 */
	public String actionDetailEventListener() {
		AbstractEventListener listener = getEventListenerToDetail();
		// Showing the detail closes an edit form but not a new form, and currentListener is kept.
		editFormOpen = false;
		if (listener != null) {
			taskEditController.setTaskDataToDetail(listener.getTask(), this);
		}
		return null;
	}

	/**
	 * Hides the forms of the bean and forgets the listener being edited.
	 */
	public String actionHideForm() {
		newFormOpen = false;
		editFormOpen = false;
		currentListener = null;
		return null;
	}

}
