/*
 * Backs the editing form for task event listeners whose trigger is another event listener, limited
 * to file, JMS and Groovy sources. The form state lives in the fields sourceType, sourceListener,
 * triggerLimit, sourceListenerDeleted and a cached list of candidate source listeners.
 * initModifyForm copies an existing trigger into these fields. onTypeChange resets them when the
 * user picks another source type. The create and update actions run validateAndApplyTrigger to
 * write them back into the listener before delegating to the superclass. Listener load, add and
 * remove callbacks clear the cache so the next read fetches it again.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.ListenerEventTrigger;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Controller for task event listener.
 */
public class TaskEventListenerController extends AbstractListenerBean {

	private static final long serialVersionUID = 2625274463782221255L;

	/** Bean name of this controller. */
	public static final String TASK_EVENT_LISTENER_CTRL_NAME = "taskEventListenerCtrl";

	/** Default name of a newly created listener. */
	private static final String TASK_FAILURE_LISTENER = "TaskFailureListener";

	/** Message key return when invalid triggerLimit value is entered. */
	private static final String TRIGGER_LIMIT_MSG_KEY = "MSG_EVENT_LISTENER_TRIGGER_LIMIT_POSITIVE_INTEGER";
	
	/** Message key returned when sourceListener does not exist anymore. */
	private static final String NO_SUCH_SOURCE_LISTENER_MSG_KEY = "MSG_EVENT_LISTENER_NO_SUCH_SOURCE_LISTENER_1";
	
	/** Label key of the "any type" option of the source listener type filter. */
	private static final String ANY_TASK_TYPE_LABEL_KEY = "label_event_listener_option_task_type_any";
	
	/** Label key of the option shown when the source listener was deleted. */
	private static final String SELECT_LISTENER_TYPE_LABEL_KEY = "label_event_listener_select_listener_type";

	/** Message key returned when the source listener was deleted and no new source type was chosen. */
	private static final String NO_LISTENER_TYPE_MSG_KEY = "MSG_EVENT_LISTENER_NO_LISTENER_TYPE";
	
	/** Source type value marking a deleted source listener. */
	private static final String SOURCE_LISTENER_DELETED = "source_listener_deleted";
	
	/** Supported source event types, used to limit the content of the source listener selector. */
	private static final Set<EventSourceType> SUPPORTED_SOURCE_TYPES = Collections.unmodifiableSet(
			new HashSet<EventSourceType>(Arrays.asList(new EventSourceType[] { EventSourceType.file, EventSourceType.jms, EventSourceType.groovy })));
	
	/*
	 * Work fields for editing.
	 */
	private boolean sourceListenerDeleted;
	/**
	 * Holds an EventSourceType name, null or blank for any type, or the SOURCE_LISTENER_DELETED
	 * marker.
	 */
	private String sourceType;
	/**
	 * Applied only when a specific source listener is chosen, and it must then be positive.
	 */
	private Integer triggerLimit;
	/**
	 * Null means stale; getSourceListenerList rebuilds it on the next read.
	 */
	private List<AbstractEventListener> sourceListenerCache;
	/**
	 * The specific listener that triggers the task; null means any listener of sourceType triggers
	 * it.
	 */
	private AbstractEventListener sourceListener;

	/**
	 * Creates a new task event listener with the default name.
	 */
	@Override
	AbstractEventListener createEventListener() {
		TaskEventListener listener = new TaskEventListener();
		initListener(listener, TASK_FAILURE_LISTENER);
		return listener;
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.task;
	}

	@Override
	public boolean isPassingJobParameters() {
		return false;
	}

	@Override
	public List<ScriptVariable> getTaskVariables() {
		// Appends the event variables to the list returned by the superclass and returns that same
		// list.
		List<ScriptVariable> taskVariables = super.getTaskVariables();
		taskVariables.addAll(getEventVariables());
		return taskVariables;
	}

	@Override
	public List<String> getEventProperties() {
		return ListenerTaskEvent.IMPLICIT_PROPERTIES;
	}
	
	public void onTypeChange(AjaxBehaviorEvent event) {
		// Picking the deleted marker keeps the flag set, and any real choice clears it so
		// validation can pass.
		sourceListenerDeleted = SOURCE_LISTENER_DELETED.equals(sourceType);
		// The chosen source listener and limit may not fit the new type, so they are dropped and
		// the candidates are reloaded at once.
		triggerLimit = null;
		sourceListener = null;
		sourceListenerCache = loadSourceListeners();
	}

	@SuppressWarnings("unchecked")
	private List<AbstractEventListener> loadSourceListeners() {
		EventListenerFilter filter = new EventListenerFilter();
		// The deleted marker is not an EventSourceType name and valueOf would throw
		// IllegalArgumentException, so that case, like a blank type, sends no type filter.
		if (!UnicodeBlanks.isBlank(sourceType) && !sourceListenerDeleted) {
			filter.setEventSourceType(EventSourceType.valueOf(sourceType));
		}
		// Candidates are requested sorted by name.
		Response response = serverFacade.findEventListeners(loginController.getSessionToken(), filter,
				new EventListenerOrder(EventListenerOrder.OrderBy.name, false), 0, -1);
		if (response.getType() != Response.ResponseType.ok) {
			messagesBean.addMessages(response.getMessages());
			// The empty list is non-null, so after an error getSourceListenerList returns it
			// without retrying until the cache is cleared.
			return Collections.emptyList();
		}
		// Even with no type filter, only file, JMS and Groovy listeners are offered.
		return filterBySupportedSourceTypes((List<AbstractEventListener>) response.getBean());
	}
	
	private List<AbstractEventListener> filterBySupportedSourceTypes(List<AbstractEventListener> list) {
		List<AbstractEventListener> filteredList = new ArrayList<AbstractEventListener>();
		for (AbstractEventListener listener : list) {
			if (SUPPORTED_SOURCE_TYPES.contains(listener.getEventSourceType())) {
				filteredList.add(listener);
			}
		}
		return filteredList;
	}
	
	@Override
	protected void onListenersLoaded(List<AbstractEventListener> listeners) {
		// Any change to the set of listeners may change the candidates, so the cache is cleared.
		sourceListenerCache = null;
		super.onListenersLoaded(listeners);
	}
	
	@Override
	protected void onListenerAdded(AbstractEventListener listener) {
		sourceListenerCache = null;
	}
	
	/**
	 * If the removed listener is the trigger source of the listener being edited, the form is
	 * hidden.
	 */
	protected void onSourceListenerRemoved(AbstractEventListener listener) {
		sourceListenerCache = null;
		if (currentListener instanceof TaskEventListener) {
			TaskEventListener currentListener = (TaskEventListener) this.currentListener;
			if (currentListener.getEventTrigger() instanceof ListenerEventTrigger &&
					listener.equals(((ListenerEventTrigger) currentListener.getEventTrigger()).getEventSourceListener())) {
				actionHideForm();
			}
		}
	}
	
	@Override
	protected void onListenerRemoved(AbstractEventListener listener) {
		sourceListenerCache = null;
	}
	
	@Override
	public String actionCreateEventListenerRecord() {
		// A null outcome keeps JSF on the current view so the validation messages are shown.
		if (currentListener instanceof TaskEventListener &&
				!validateAndApplyTrigger((TaskEventListener) currentListener)) {
			return null;
		}
		return super.actionCreateEventListenerRecord();
	}
	
	@Override
	public String actionUpdateEventListenerRecord() {
		if (currentListener instanceof TaskEventListener &&
				!validateAndApplyTrigger((TaskEventListener) currentListener)) {
			return null;
		}
		return super.actionUpdateEventListenerRecord();
	}
	
	private boolean validateAndApplyTrigger(TaskEventListener currentListener) {
		// After the source was deleted, the user must choose a real type before saving.
		if (sourceListenerDeleted) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, NO_LISTENER_TYPE_MSG_KEY));
			return false;
		}
		ListenerEventTrigger eventTrigger;
		// An existing trigger object is reused; otherwise a new one is attached when
		// setEventTrigger runs at the end.
		if (currentListener.getEventTrigger() instanceof ListenerEventTrigger) {
			eventTrigger = (ListenerEventTrigger) currentListener.getEventTrigger();
		} else {
			eventTrigger = new ListenerEventTrigger();
		}
		if (sourceListener != null) {
			// The source may have been deleted since the candidate list was loaded, so its
			// existence is checked again on the server.
			if (serverFacade.getEventListener(loginController.getSessionToken(), sourceListener.getId()) == null) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, NO_SUCH_SOURCE_LISTENER_MSG_KEY)
												.addParam(sourceListener.getName()));
				return false;
			}
			eventTrigger.setEventSourceListener(sourceListener);
		} else {
			// Without a specific source, the trigger fires on any listener of the chosen type, or
			// of any type when sourceType is blank.
			if (!UnicodeBlanks.isBlank(sourceType)) {
				eventTrigger.setEventSourceType(EventSourceType.valueOf(sourceType));
			} else {
				eventTrigger.setEventSourceType(null);
			}
			eventTrigger.setEventSourceListener(null);
		}
		// For example, limit 3 with a source listener is stored, limit 3 without one is stored as
		// null, and limit 0 with one gives an error and clears the field.
		if (this.triggerLimit != null && eventTrigger.getEventSourceListener() != null) {
			if (this.triggerLimit <= 0) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, TRIGGER_LIMIT_MSG_KEY));
				triggerLimit = null;
				return false;
			} else {
				currentListener.setTriggerLimit(this.triggerLimit);
			}
		} else {
			currentListener.setTriggerLimit(null);
		}
		currentListener.setEventTrigger(eventTrigger);
		return true;
	}
	
	@Override
	protected void initModifyForm() {
		// Fills the editing fields from the listener about to be shown.
		if (getEventListenerToDetail() instanceof TaskEventListener) {
			loadTriggerFromListener((TaskEventListener) getEventListenerToDetail());
		}
		// clear any editor state unless the same listener is being detailed
		if (currentListener instanceof TaskEventListener && !ObjectUtils.equals(currentListener, getEventListenerToDetail())) {
			sourceType = null;
			sourceListener = null;
			triggerLimit = null;
		}
	}

	private void loadTriggerFromListener(TaskEventListener listener) {
		// A non-null trigger of another kind leaves the source fields as they are, and only the
		// limit and the cache are refreshed.
		if (listener.getEventTrigger() instanceof ListenerEventTrigger) {
			sourceListenerDeleted = false;
			ListenerEventTrigger eventTrigger = (ListenerEventTrigger) listener.getEventTrigger();
			AbstractEventListener sourceListener = eventTrigger.getEventSourceListener();
			if (sourceListener != null) {
				// The type is taken from the source listener itself rather than from the type
				// stored on the trigger.
				this.sourceType = sourceListener.getEventSourceType().name();
				this.sourceListener = sourceListener;
			} else {
				if (eventTrigger.getEventSourceType() != null) {
					this.sourceType = eventTrigger.getEventSourceType().name();
				} else {
					this.sourceType = null;
				}
				this.sourceListener = null;
			}
		} else if (listener.getEventTrigger() == null) {
			// A null trigger is treated as a deleted source, so the marker is selected and
			// getTypeList offers its extra option.
			sourceListenerDeleted = true;
			sourceType = SOURCE_LISTENER_DELETED;
			sourceListener = null;
			triggerLimit = null;
		}
		// Runs in every branch, so the limit comes from the listener even where it was just
		// cleared.
		triggerLimit = listener.getTriggerLimit();
		sourceListenerCache = loadSourceListeners();
	}
	
	@Override
	public void actionDisplayNewForm() {
		super.actionDisplayNewForm();
		// Preselects an email task when SMTP is configured.
		resetEmailTaskIfConfigured();
		sourceType = null;
		sourceListener = null;
		sourceListenerCache = null;
		sourceListenerDeleted = false;
	}
	
	private void resetEmailTaskIfConfigured() {
		for (CategoryStatus status : requestScopeController.getConfigurationStatus()) {
			// Any SMTP status other than NOT_CONFIGURED counts, and the first match is enough.
			if (status.getCategoryType() == ConfigurationCategoryType.SMTP && status.getStatusType() != Status.StatusType.NOT_CONFIGURED) {
				taskEditController.resetData(Task.TaskType.email, this);
				break;
			}
		}
	}
	
	@Override
	public void onSectionActivated() {
		super.onSectionActivated();
		// Applies only while the new-listener form is open.
		if (isNewFormOpen()) {
			resetEmailTaskIfConfigured();
		}
	}

	public List<SelectItem> getTypeList() {
		List<SelectItem> result = new ArrayList<SelectItem>();
		// The marker option exists only while the source is deleted, so the select can show the
		// current value.
		if (sourceListenerDeleted) {
			result.add(new SelectItem(SOURCE_LISTENER_DELETED, formatMessage(SELECT_LISTENER_TYPE_LABEL_KEY)));
		}
		// A null value stands for any type and leaves sourceType blank.
		result.add(new SelectItem(null, formatMessage(ANY_TASK_TYPE_LABEL_KEY)));
		User user = loginController.getLoggedUser();
		for (EventSourceType sourceType : EventSourceType.values()) {
			// Each supported type also needs the user's list permission; its label key is built
			// from the name, e.g. label_event_listener_type_jms.
			if (SUPPORTED_SOURCE_TYPES.contains(sourceType) && user.hasPermission(sourceType.operationListLimited)) {
				result.add(new SelectItem(sourceType.name(), formatMessage("label_event_listener_type_" + sourceType.name())));
			}
		}
		return result;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public Integer getTriggerLimit() {
		return triggerLimit;
	}

	public boolean isSourceListenerDeleted() {
		return sourceListenerDeleted;
	}

	public void setTriggerLimit(Integer triggerLimit) {
		this.triggerLimit = triggerLimit;
	}

	public AbstractEventListener getSourceListener() {
		return sourceListener;
	}
	
	public void setSourceListener(AbstractEventListener listener) {
		sourceListener = listener;
	}
	
	public List<AbstractEventListener> getSourceListenerList() {
		// Loaded lazily after invalidation.
		if (sourceListenerCache == null) {
			sourceListenerCache = loadSourceListeners();
		}
		return sourceListenerCache;
	}
	
	public List<AbstractEventListener> sourceListenerAutoComplete(String query) {
		// A blank query offers every candidate.
		if (UnicodeBlanks.isBlank(query)) {
			return getSourceListenerList();
		}
		// Case-insensitive substring match on the trimmed query, so " Jms " matches
		// "MyJMSListener".
		String queryText = query.trim().toLowerCase();
		List<AbstractEventListener> result = new ArrayList<AbstractEventListener>();
		for (AbstractEventListener listener : getSourceListenerList()) {
			if (listener.getName().toLowerCase().contains(queryText)) {
				result.add(listener);
			}
		}
		return result;
	}
}
