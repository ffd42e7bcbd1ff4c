/*
 * Backs the event listener screen: a lazily paged table of listeners plus detail, edit, create and
 * manual execution views. Each view is handed to one sub-controller picked by the listener's
 * EventSourceType. Selecting a row sets eventListenerDetail and then openDetailController, which
 * picks and activates the matching sub-controller. The render phase listener reloads that detail
 * before each render unless a form is open. The selected id, sort order and fulltext filter are
 * mirrored into the URL through PrettyUrlHandler and restored from it by actionUrl and
 * actionDetailUrl. The table queries use appliedFilter, a snapshot of the editable filter taken
 * when a filter is applied, so typing alone does not change the rows.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.listing.EventListenerDetailOrder;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.login.AbstractPhaseListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CloseEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;
import org.springframework.beans.factory.InitializingBean;

/**
 * This controller is responsible for displaying the list of event listeners
 * and their detail, create and edit forms.
 */
public class EventListenerController extends BaseController implements ActionFilterable, FormActions, Cleanable, UrlActionHandler, NewFormAware, InitializingBean {

	public static final String CONTROLLER_NAME = "eventListenerCtrl";
	/**
	 * Used both as a warning key and as the key matched against server error messages in
	 * actionResetState.
	 */
	private static final String LISTENERS_NOT_FOUND_KEY = "MSG_EVENT_LISTENERS_NOT_FOUND";
	private static final String ID_NOT_NUMBER_KEY = "MSG_EVENT_LISTENERS_ID_NOT_NUMBER";
	private AbstractListenerBean currentController;
	/**
	 * Sub-controller driving the create form; set from currentListener in actionDisplayNewForm and
	 * cleared when the form closes, is discarded or the record is created.
	 */
	private AbstractListenerBean newListenerController;

	private static final String ALREADY_DELETED_KEY = "MSG_EVENT_LISTENER_ALREADY_DELETED";
	/**
	 * Resolved through Msg.getMsg with the listener name before being wrapped in a key message,
	 * unlike ALREADY_DELETED_KEY, which is passed as is.
	 */
	private static final String ALREADY_DELETED_NAMED_KEY = "MSG_EVENT_LISTENER_ALREADY_DELETED_1";
	
	private static final String RESET_HEALTH_SUCCESS_KEY = "MSG_EVENT_LISTENER_RESET_HEALTH_SUCCESS";
	/**
	 * Query parameter that carries the fulltext filter in the URL; clean clears the filter's
	 * fulltext when the parameter is absent.
	 */
	private static final String FULLTEXT_PARAM = "filterFulltext";

	private transient GraphEventListenerController graphController;
	private transient JobflowEventListenerBean jobflowController;
	private transient FileEventListenerController fileController;
	private transient GroovyEventEditor groovyController;
	private transient JmsEventListenerBean jmsController;
	private transient KafkaEventListenerBean kafkaController;
	private transient TaskEventListenerController taskController;
	private transient ManualGroovyTaskController manualExecutionController;
	/**
	 * Listener currently selected or shown; read by the render listener, the detail and alert
	 * actions and the toggle and reset actions.
	 */
	private transient EventListenerDetail eventListenerDetail;
	/**
	 * Injected under the bean name serverFacade; used for the row index lookup and the health
	 * reset, while other calls go through the inherited serverFacade.
	 */
	private transient ServerFacadeInternal facadeInternal;

	private EventListenerAlertController alertsController;

	private EventListenerDataModel listenerDataModel = new EventListenerDataModel();
	private int pageSize = DEFAULT_PAGE_SIZE;

	/** type of listener to be created*/
	private String currentListener;
	private boolean detailOpen;
	private boolean editFormOpen;
	private boolean newFormOpen;
	private boolean manualExecution;


	private RenderResponseListener renderListener = new RenderResponseListener();
	/**
	 * Script variables offered by the create form; reset to an empty list whenever the create form
	 * is closed or discarded.
	 */
	private List<ScriptVariable> newListenerVariables = Collections.emptyList();
		
	/**
	 * Editable filter bound to the UI and URL; the table only sees it through the copy held in
	 * appliedFilter.
	 */
	private final EventListenerFilter filter = new EventListenerFilter();
	private EventListenerFilter appliedFilter;
	/**
	 * Text typed into the search box; copied into filter only by applyFulltextFilter.
	 */
	private String filterExpression;

	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();
	
	public EventListenerController() {
		// Registers this controller with the URL handler as a Cleanable, so the handler can call
		// clean with the request parameters.
		prettyUrlHandler.addCleanListener(this);
	}
	
	private class EventListenerDataModel extends PagedLazyDataModel<EventListenerDetail> {

		private static final long serialVersionUID = 1L;

		@Override
		public String getRowKey(EventListenerDetail detail) {
			// Rows are keyed by the listener id as a string, so getRowData must build the same
			// string to match.
			return String.valueOf(detail.getEventListener().getId());
		}
		
		@Override
		public EventListenerDetail getRowData(String rowKey) {
			// Only the loaded page is searched, so a key from another page yields null.
			for (EventListenerDetail detail : getCurrentPage()) {
				if (Objects.equals(rowKey, String.valueOf(detail.getEventListener().getId()))) {
					return detail;
				}
			}
			return null;
		}

		@Override
		protected int count() {
			try {
				// Counts with the same applied filter that loadPage uses, so the paginator matches
				// the rows.
				return serverFacade.findEventListenersCount(loginController.getSessionToken(), getAppliedFilter());
			} catch (Exception e) {
				// On failure the error is shown and the count is 0, so the table renders as empty
				// instead of failing the request.
				messagesBean.addMessage(e);
				LOG.error("Unable to get count of listeners", e);
				return 0;
			}
		}

		@Override
		protected List<EventListenerDetail> loadPage(int first, int pageSize,
				String sortField, boolean descending) {
			try {
				// Defaults to name ascending; when the sort field is blank the requested
				// descending flag is ignored.
				EventListenerDetailOrder order = new EventListenerDetailOrder(EventListenerDetailOrder.OrderBy.name, false);
				if (!UnicodeBlanks.isBlank(sortField)) {
					order.setOrderByString(sortField);
					order.setDescending(descending);
				}
				List<EventListenerDetail> ret = serverFacade.findEventListenersDetail(loginController.getSessionToken(), getAppliedFilter(), order, first, pageSize).getBean();
				// After every load the URL is rewritten to reflect the table's current sort and
				// fulltext filter.
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				updateUrlParams();
				return ret;
			} catch (Exception e) {
				messagesBean.addMessage(e);
				LOG.error("Listeners cannot be loaded", e);
				// A failed load shows the error and yields an empty page.
				return Collections.emptyList();
			}
		}
	}
	
	/**
	 * Phase listener reloading the selected event listener before the response is rendered.
	 */
	private class RenderResponseListener extends AbstractPhaseListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void beforePhase(PhaseEvent event) {
			// Runs before every render response phase, so the shown detail reflects server state
			// changed since the last request.
			refreshSelectedDetail();
		}

		@Override
		public PhaseId getPhaseId() {
			return PhaseId.RENDER_RESPONSE;
		}
	}

	@Override
	public void onSectionActivated() {
		// Only the sub-controller of the open detail is notified; with no detail open, nothing
		// happens.
		if(currentController != null) {
			currentController.onSectionActivated();
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// All eight injected sub-controllers must be present before this runs; a missing one makes
		// the loop throw NullPointerException and bean initialisation fail.
		AbstractListenerBean[] subControllers = new AbstractListenerBean[] {graphController,
				jobflowController,
				fileController,
				groovyController,
				jmsController,
				kafkaController,
				taskController,
				manualExecutionController };
		
		for (AbstractListenerBean c : subControllers) {
			c.setEventListenerController(this);
		}
	}
	
	/**
	 * Leaves eventListenerDetail and detailOpen untouched; callers that also want to hide the
	 * detail use closeDetailForm.
	 */
	private void resetDetailState() {
		setCurrentController(null);
		manualExecution = false;
	}

	/**
	 * Makes action after the listener is selected via UI table.
	 */
	public void rowSelectListener(SelectEvent<EventListenerDetail> event) {
		if (event == null) {
			return;
		}
		// Must be set before actionDetailEventListener, which reads it to choose the
		// sub-controller and load alerts.
		eventListenerDetail = event.getObject();
		actionDetailEventListener();
		// The id is pushed into the URL only after the detail opened, so a reload of the page
		// reopens the same listener.
		prettyUrlHandler.setId(eventListenerDetail.getEventListener().getId());
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		updateUrlParams();
	}
	
	public void rowUnselectListener(UnselectEvent<EventListenerDetail> event) {
		actionCloseDetail();
		prettyUrlHandler.setId(null);
		prettyUrlHandler.changeUrl();
	}
	
	private void updateUrlParams() {
		// Removed first so a stale value leaves the URL when the filter no longer has fulltext.
		prettyUrlHandler.getUrlQueryParams().remove(FULLTEXT_PARAM);
		if (filter.getFullText() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FULLTEXT_PARAM, filter.getFullText());
		}
		prettyUrlHandler.changeUrl();
	}
	
	private void refreshSelectedDetail() {
		// Skipped while a create or edit form is open, because the reload goes through
		// openDetailController, which resets and re-drives the current sub-controller and would
		// replace the form state.
		if (eventListenerDetail != null && !newFormOpen && !editFormOpen) {
			try {
				// Local filter shadowing the field; it selects just this id and asks for at most
				// one row starting at 0.
				EventListenerFilter filter = new EventListenerFilter();
				filter.setIds(eventListenerDetail.getEventListener().getId());
				Response<List<EventListenerDetail>> response = serverFacade.findEventListenersDetail(
						loginController.getSessionToken(), filter, null, 0, 1
				);
				// Server messages are shown whether or not the lookup succeeded.
				messagesBean.addMessages(response);
				if (response.isOk()) {
					// If the listener no longer exists the result is empty and the previous detail
					// stays in place.
					if (response.getBean() != null && response.getBean().size() > 0) {
						setEventListenerDetail(response.getBean().get(0));
						openDetailController();
					}
				}
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		}
	}

	/**
	 * Makes action after the edit button in the event listener table is clicked.
	 * @param eventListenerDetail the listener to edit
	 */
	public void actionEditEventListenerFromTable(EventListenerDetail eventListenerDetail) {
		// An open create form is closed first so only one form is active.
		discardNewForm();
		
		this.eventListenerDetail = eventListenerDetail;
		// Set before openDetailController so the render listener stops refreshing the detail while
		// it is being edited.
		this.editFormOpen = true;

		openDetailController();
		
		// Null when the listener's source type matched no case in openDetailController.
		if(currentController != null) {
			currentController.actionEditEventListener();
		}
	}

	public void dialogClosed(CloseEvent event) {
		if (newFormOpen) {
			actionCloseNewForm();
		}
	}
	
	/**
	 * Performs the action of saving a newly created event listener and opens its detail.
	 * @return a JSF navigation keyword.
	 */
	public String actionCreateListener() {
		// The create sub-controller reports "success"; at that point eventListenerDetail must
		// already hold the created listener, since its id and alerts are read below.
		if (newListenerController != null && "success".equals(newListenerController.actionCreateEventListenerRecord())) {
			newFormOpen = false;
			detailOpen = true;
			// The create sub-controller becomes the detail controller, so the saved listener is
			// shown by the same bean that created it.
			currentController = newListenerController;
			alertsController.actionDetail(eventListenerDetail.getEventListener());
			newListenerController = null;
			newListenerVariables = Collections.emptyList();

			prettyUrlHandler.setId(eventListenerDetail.getEventListener().getId());
			prettyUrlHandler.changeUrl();
		}
		// Always null, so JSF stays on the current view.
		return null;
	}

	@Override
	public void actionCloseDetail() {
		// Just hide detail form - the object needs to stay for next usage
		closeDetailForm();
		
		// This clears table selection so if the user clicks the same listener again, it is re-displayed
		// (otherwise he would have to click ESC key first)
		clearDataTableSelection();
	}
	
	@Override
	public void actionCloseNewForm() {
		// Unlike discardNewForm, the flag is cleared before the sub-controller is told to close.
		newFormOpen = false;
		if (newListenerController != null) {
			newListenerController.actionCloseNewForm();
			newListenerController = null;
		}
		newListenerVariables = Collections.emptyList();
	}
				
	@Override
	public void actionDisplayNewForm() {
		newFormOpen = true;
		editFormOpen = false;
		manualExecution = false;
		
		// currentListener names an EventSourceType constant; an unknown name is only logged and no
		// controller is chosen from it.
		AbstractEventListener.EventSourceType type = null;
		try {
			type = AbstractEventListener.EventSourceType.valueOf(currentListener);
		} catch(IllegalArgumentException e) {
			LOG.error("enum " + AbstractEventListener.EventSourceType.class + " doesn't contain value:" + currentListener);
		}
		// Each of the seven listener source types maps to its own sub-controller; any other value
		// leaves newListenerController unchanged.
		switch (type) {
		case jobflow: setNewListenerController(jobflowController); break;
		case graph: setNewListenerController(graphController); break;
		case file:setNewListenerController(fileController); break;
		case jms: setNewListenerController(jmsController); break;
		case kafka: setNewListenerController(kafkaController); break;
		case groovy: setNewListenerController(groovyController); break;
		case task: setNewListenerController(taskController); break;
		default: break;
		}
		
		if(newListenerController != null) {
			newListenerController.actionDisplayNewForm();
			// Variables are taken after actionDisplayNewForm so they reflect the freshly prepared
			// form.
			newListenerVariables = newListenerController.getEventVariables();
		} 
	}

	public String actionDisplayManualExecution() {
		// Manual execution replaces every other view: detail, selection, create form and edit form
		// are all cleared.
		resetDetailState();
		setCurrentListener(null);
		eventListenerDetail = null;
		manualExecution = true;
		detailOpen = false;
		newFormOpen = false;
		newListenerVariables = Collections.emptyList();
		editFormOpen = false;
		manualExecutionController.onSectionActivated();
		return null;
	}
	
	/**
	 * Performs the action of toggling {@link AbstractEventListener} enablement, using the "id" and "enabled" request parameters.
	 */
	public String actionToggleEventListenerEnablement() {		
		try {
			// Reads raw request parameters instead of method arguments; a missing or non-numeric
			// id throws in Long.valueOf and is reported by the catch below.
			Map<String, String> requestParams = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			String id = requestParams.get("id");
			// Boolean.valueOf yields false for a missing value or anything other than "true" in
			// any letter case.
			boolean enabled = Boolean.valueOf(requestParams.get("enabled"));
			
			EventListenerFilter filter = new EventListenerFilter();
			filter.setIds(Long.valueOf(id));

			Response<List<AbstractEventListener>> response = serverFacade.findEventListeners(loginController.getSessionToken(), filter, null, 0, -1);

			if (!response.isOk()) {
				messagesBean.addMessages(response);
				return null;
			}

			// Anything other than exactly one match is treated as an already deleted listener.
			if (response.getBean().size() == 1) {
				AbstractEventListener listener = response.getBean().get(0);
				// The fetched listener is changed in place and sent back as a whole update.
				listener.setEnabled(enabled);
				
				Response<AbstractEventListener> updateResponse = serverFacade.updateEventListener(loginController.getSessionToken(), listener);

				if (updateResponse.getType() == Response.ResponseType.ok) {
					// The shown detail is only replaced when it is the listener just toggled.
					if (eventListenerDetail != null && eventListenerDetail.getEventListener() != null && eventListenerDetail.getEventListener().equals(listener)) {
						// set the updated listener to the detailed listener 
						// only if the updated listener was previously set to the detail
						eventListenerDetail.setEventListener(updateResponse.getBean());
						// The sub-controller receives createCopy of the updated bean, not the
						// object held by the detail.
						currentController.setEventListenerToModify(updateResponse.getBean().createCopy());
					}
				}
				// Replaces the current messages with the update's messages instead of appending.
				messagesBean.setMessages(updateResponse.getMessages());
			} else {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, ALREADY_DELETED_KEY));
				return null;
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		
		return null;
	}
	
	/**
	 * Deletes the given event listener.
	 */
	public String actionDeleteEventListener(AbstractEventListener listener) {
		try {
			// Existence is checked first; a null listener or one the server no longer returns gets
			// an info message and no delete call.
			if (listener == null || serverFacade.getEventListener(loginController.getSessionToken(), listener.getId()) == null) {
				if(listener != null) {
					// Closes the detail only if it shows the listener with the same id.
					clearIfSelected(listener);
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, 
									Msg.getMsg(ALREADY_DELETED_NAMED_KEY, listener.getName())));
					return null;
				} else {
					closeDetailForm();
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, ALREADY_DELETED_KEY));
					return null;
				}
			}
			Response<?> response = serverFacade.deleteServerEventListener(loginController.getSessionToken(), listener);

			if (response.getType() == Response.ResponseType.ok) {
				clearIfSelected(listener);
				// Other parts of the screen are told about the deletion only when the server
				// reported success.
				getOperationHandler().onEventListenerDeleted(listener);
			}
			messagesBean.setMessages(response.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	@Override
	public void actionUrl() {
		try {
			// Restores view state from the URL on a page request.
			prettyUrlHandler.clearUnusedParams();
			
			DataTable dataTable = requestScopeController.getDataTable();
			if (dataTable == null) {
				// A DataTable is created when none is in request scope so sortTable below has a
				// target.
				dataTable = new DataTable();
				requestScopeController.setDataTable(dataTable);
			}
			
			// An explicit id filter wins over the id in the URL: the detail is closed instead of
			// opened.
			if (filter.getIds() != null) {
				actionCloseDetail();
			} else if (prettyUrlHandler.getId() != null) {
				try {
					final long id = Long.parseLong(prettyUrlHandler.getId().toString());
					actionDetail(id);
				} catch (NumberFormatException e) {
					LOG.error("Could not parse task ID", e);
				}
			} else {
				// With no id in the URL, the detail is dropped.
				setEventListenerDetail(null);
			}

			prettyUrlHandler.sortTable(dataTable);
			updateUrlParams();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		
		// getAppliedFilter creates the snapshot when missing, so only the fulltext check decides;
		// the URL fulltext then reaches both the table query and the search box.
		if (getAppliedFilter() != null && filter.getFullText() != null) {
			appliedFilter.setFullText(filter.getFullText());
			filterExpression = filter.getFullText();
		}
	}
	
	/**
	 * Loads one listener by id and its alerts but opens no sub-controller; if nothing is found,
	 * the current detail stays as it was.
	 */
	public String actionDetail(long id) {
		try {
			EventListenerFilter filter = new EventListenerFilter();
			filter.setIds(id);
			List<EventListenerDetail> details = serverFacade.findEventListenersDetail(loginController.getSessionToken(), filter, null, 0, 1).getBean();
			if (details != null && !details.isEmpty()) {
				eventListenerDetail = details.get(0);
				alertsController.actionDetail(eventListenerDetail.getEventListener());
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}
	
	@Override
	public void actionDetailUrl() {
		try {
			// actionUrl runs first so the filter and sort from the URL are in place before the row
			// index is computed.
			actionUrl();
			
			DataTable dataTable = requestScopeController.getDataTable();
			if (dataTable == null) {
				dataTable = new DataTable();
				requestScopeController.setDataTable(dataTable);
			}
			
			Long id = Long.parseLong(prettyUrlHandler.getId().toString());
			// Position of the listener in the filtered list under the URL sort order; -1 when the
			// filter excludes it or it does not exist.
			int row = facadeInternal.findEventListenerIndex(
					loginController.getSessionToken(), copyFilter(), createOrder(prettyUrlHandler.getSortField(), prettyUrlHandler.getSortOrder().isDescending()), id
			);
			if (row == -1) {
				// The unknown id is removed from the URL and a warning carries the id.
				prettyUrlHandler.setId(null);
				prettyUrlHandler.changeUrl();
				messagesBean.addMessage(
						Message.createKeyMsg(Response.MessageType.warn, LISTENERS_NOT_FOUND_KEY)
							.addParam(id.toString())
				);
			} else {
				// Rounds down to the first row of the page holding the listener; with a page size
				// of 20, row 57 gives first row 40.
				dataTable.setFirst((row / DEFAULT_PAGE_SIZE) * DEFAULT_PAGE_SIZE);
				actionDetail(id);
				detailOpen = true;
				openDetailController();
			}
		} catch (NumberFormatException e) {
			// Reached when the URL id is not numeric; the raw id text is put into the warning.
			messagesBean.addMessage(
					Message.createKeyMsg(Response.MessageType.warn, ID_NOT_NUMBER_KEY)
					.addParam(prettyUrlHandler.getId().toString())
				);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}
	
	public String actionApplyAlert() {
		return alertsController.actionApply();
	}
	
	public String actionSendTestEmail() {
		// The detail is closed when the alert controller returns a non-null result.
		if (alertsController.actionSendTestEmail(eventListenerDetail.getEventListener()) != null) {
			closeDetailForm();
		}
		
		return null;
	}
	
	/**
	 * Resets the health state of the event listener with the given id.
	 */
	public String actionResetState(long id) {
		try {
			// Health state is kept per trigger; TriggerKey.createListener builds the key for this
			// listener id.
			Response<?> response = facadeInternal.resetHealthState(loginController.getSessionToken(), TriggerKey.createListener(id));
			
			if (response.isOk()) {
				// A fresh Response carries only the success message so it is shown through the
				// same addMessages path as server responses.
				Response<?> successResponse = new Response<Object>();
				successResponse.addMessage(Message.createKeyMsg(Response.MessageType.info, RESET_HEALTH_SUCCESS_KEY));
				messagesBean.addMessages(successResponse);
				
				AbstractEventListener listener = serverFacade.getEventListener(loginController.getSessionToken(), id);
				if (listener != null) {
					if (eventListenerDetail != null && eventListenerDetail.getEventListener().equals(listener)) {
						// The shown detail is updated only when it is the listener that was reset.
						eventListenerDetail.setEventListener(listener);
					}
				} else {
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, LISTENERS_NOT_FOUND_KEY));
				}
			} else {
				for (Message msg : response.getErrorMessages()) {
					// A not-found error means the listener is gone, so the detail showing it is
					// closed before the messages are shown.
					if (Objects.equals(msg.getMessageKey(), LISTENERS_NOT_FOUND_KEY)) {
						closeDetailForm();
						break;
					}
				}
				messagesBean.addMessages(response);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}
	
	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}

	private void clearIfSelected(AbstractEventListener listener) {
		if (eventListenerDetail != null 
				&& eventListenerDetail.getEventListener() != null 
				&& eventListenerDetail.getEventListener().getId() == listener.getId()) {
			closeDetailForm();
		}
	}
	
	/**
	 * Makes action after the listener delivered by a backend call or after the listener is selected from the table.
	 */
	public String actionDetailEventListener() {
		discardNewForm();
		detailOpen = true;

		openDetailController();
		alertsController.actionDetail(eventListenerDetail.getEventListener());
		
		// refresh the listener menu
		PrimeFaces.current().ajax().update("menuForm:listenerMenu");
		
		return null;
	}

	public void setCurrentListener(String currentListener) {
		this.currentListener = currentListener;
	}

	public String getCurrentListener() {
		return currentListener;
	}

	public AbstractListenerBean  getCurrentController() {
		return currentController;
	}

	public void setCurrentController(AbstractListenerBean  currentController) {
		this.currentController = currentController;
	}

	public AbstractEventListener getEventListenerToDetail() {
		if (eventListenerDetail != null) {
			return eventListenerDetail.getEventListener();
		} else {
			return null;
		}
	}

	public EventListenerDetail getEventListenerDetail() {
		return eventListenerDetail;
	}

	public void setEventListenerDetail(EventListenerDetail eventListenerDetail) {
		this.eventListenerDetail = eventListenerDetail;
	}

	/**
	 * Ignored when no detail is selected.
	 */
	public void setEventListenerToDetail(AbstractEventListener eventListenerToDetail) {
		if (eventListenerDetail != null) {
			eventListenerDetail.setEventListener(eventListenerToDetail);
		}
	}


	public RenderResponseListener getRenderListener() {
		return renderListener;
	}

	@Override
	public int getNumberOfMenuErrors() {
		// The menu error badge shows the count of failing listeners from the request scope
		// controller.
		return requestScopeController.getFailingListenerCount();
	}

	public void resetCurrentController() {
		currentController = null;
	}

	/**
	 * Same result as actionCloseNewForm but resets the state before telling the sub-controller to
	 * close.
	 */
	private void discardNewForm() {
		newFormOpen = false;
		newListenerVariables = Collections.emptyList();
		if (newListenerController != null) {
			newListenerController.actionCloseNewForm();
			newListenerController = null;
		}
	}
	
	private EventListenerOrder createOrder(String sortField, boolean descending) {
		EventListenerOrder.OrderBy orderBy;
		// A blank field falls back to name ascending and overrides the requested direction.
		if (UnicodeBlanks.isBlank(sortField)) {
			orderBy = EventListenerOrder.OrderBy.name;
			descending = false;
		} else {
			// A non-blank field must equal an OrderBy constant name, otherwise valueOf throws
			// IllegalArgumentException.
			orderBy = EventListenerOrder.OrderBy.valueOf(sortField);
		}
		
		return new EventListenerOrder(orderBy, descending);
	}
	
	private EventListenerFilter copyFilter() {
		return filter.createCopy();
	}
	
	public void resetEventListenerDetail() {
		this.eventListenerDetail = null;
	}
	
	public boolean isManualExecution() {
		return manualExecution;
	}
	
	public void setManualExecution(boolean manualExecution) {
		this.manualExecution = manualExecution;
	}
	
	public EventListenerDataModel getListenerDataModel() {
		return listenerDataModel;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public boolean isDetailOpen() {
		return detailOpen;
	}
	
	public void setDetailOpen(boolean detailOpen) {
		this.detailOpen = detailOpen;
	}
	
	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}
	
	public void setNewFormOpen(boolean newFormOpen) {
		this.newFormOpen = newFormOpen;
	}

	public AbstractListenerBean getNewListenerController() {
		return newListenerController;
	}
	
	public List<ScriptVariable> getNewListenerVariables() {
		return newListenerVariables;
	}
	
	public void setNewListenerController(AbstractListenerBean newListenerController) {
		this.newListenerController = newListenerController;
	}
	
	public boolean isEditFormOpen() {
		return editFormOpen;
	}
	
	public void setEditFormOpen(boolean editFormOpen) {
		this.editFormOpen = editFormOpen;
	}
	
	private void openDetailController() {
		// Reset first so a stale controller is not kept when the detail is empty or its type
		// matches no case.
		resetDetailState();

		if (eventListenerDetail == null || eventListenerDetail.getEventListener() == null) {
			return;
		}

	    switch(eventListenerDetail.getEventListener().getEventSourceType()) {
		case jobflow: setCurrentController(jobflowController); break;
		case graph: setCurrentController(graphController); break;
		case file: setCurrentController(fileController); break;
		case jms: setCurrentController(jmsController); break;
		case kafka: setCurrentController(kafkaController); break;
		case groovy: setCurrentController(groovyController); break;
		case task: setCurrentController(taskController); break;
		default: break;
	    }
	    
	    if(currentController != null) {
	    	// Lets the chosen sub-controller load its own view of the selected listener.
	    	currentController.actionDetailEventListener();
	    }
	}
	
	/**
	 * Filters entities by fulltext filter entered by user.
	 */
	@Override
	public String actionFilter() {
		try {
			// Takes a new filter snapshot, then closes any open detail.
			applyFulltextFilter();
			closeDetailForm();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	/**
	 * Resets the current table filter.
	 */
	public String actionResetFilter() {
		setFilterExpression(null);
		// With the expression cleared, the snapshot holds no fulltext and the table shows all
		// listeners again.
		applyFulltextFilter();
		return "";
	}
	
	public String getFilterExpression() {
		return filterExpression;
	}
	
	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}
	
	public EventListenerFilter getFilter() {
		return filter;
	}
	/**
	 * This method returns TRUE if given listener is allowed to be toggled (enabled/disabled). Otherwise it returns FALSE.
	 * Decision is based on {@link User} permissions and {@link Operation} related to given {@link AbstractEventListener}.
	 */
	public boolean isToggleSwitchEnabled(@Nonnull AbstractEventListener listener) {
		// The user is fetched on each call; each of the seven source types maps to its own edit
		// permission, and any other type throws.
		User user = serverFacade.getUser(loginController.getSessionToken());
		switch(listener.getEventSourceType()) {
		case jobflow: return user.hasPermission(Operation.jobflow_listener_edit);
		case graph: return user.hasPermission(Operation.graph_listener_edit);
		case file: return user.hasPermission(Operation.file_listener_edit);
		case jms: return user.hasPermission(Operation.jms_listener_edit);
		case kafka: return user.hasPermission(Operation.kafka_listener_edit);
		case groovy: return user.hasPermission(Operation.groovy_listener_edit);
		case task: return user.hasPermission(Operation.task_listener_edit);
		default: throw new IllegalArgumentException("Unsupported listener type");
		}
	}

	@Override
	public void clean(Map<String, String[]> params) {
		// A URL without the fulltext parameter clears the fulltext of the editable filter.
		if (!params.containsKey(FULLTEXT_PARAM)) {
			filter.setFullText(null);
		}
	}
	
	private void applyFulltextFilter() {
		filter.setFullText(filterExpression);
		// The copy is what count and loadPage use, so later edits to filter do not affect the
		// table until applied again.
		appliedFilter = filter.createCopy();
	}
	
	private EventListenerFilter getAppliedFilter() {
		if (appliedFilter == null) {
			appliedFilter = filter.createCopy();
		}
		return appliedFilter;
	}

	private void closeDetailForm() {
		manualExecution = false;
		detailOpen = false;
		editFormOpen = false;

		// The sub-controller's form is hidden before resetDetailState drops the reference to it;
		// the selected detail object itself is kept.
		if (currentController != null) {
			currentController.actionHideForm();
		}
		resetDetailState();
		// Only the handler's id is cleared; the URL is rewritten by whichever call next runs
		// changeUrl.
		prettyUrlHandler.setId(null);
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		// Sets the inherited loginController field, whose session token is passed to every facade
		// call.
		this.loginController = loginController;
	}

	@Resource
	public void setJobflowEventListenerController(JobflowEventListenerBean jobflowController) {
		this.jobflowController = jobflowController;
	}

	@Resource
	public void setGraphEventListenerController(GraphEventListenerController graphController) {
		this.graphController = graphController;
	}
	
	@Resource
	public void setFileEventListenerController(FileEventListenerController fileController) {
		this.fileController = fileController;
	}

	@Resource
	public void setJmsEventListenerController(JmsEventListenerBean jmsController) {
		this.jmsController = jmsController;
	}
	
	@Resource
	public void setKafkaEventListenerController(KafkaEventListenerBean kafkaController) {
		this.kafkaController = kafkaController;
	}
	
	@Resource
	public void setGroovyEventListenerController(GroovyEventEditor groovyController) {
		this.groovyController = groovyController;
	}
	
	@Resource
	public void setTaskEventListenerController(TaskEventListenerController taskController) {
		this.taskController = taskController;
	}
	
	@Resource
	public void setManualTaskExecutionController(ManualGroovyTaskController manualExecutionController) {
		this.manualExecutionController = manualExecutionController;
	}
	
	@Resource(name="serverFacade")
	@Override
	public void setServerFacadeInternal(ServerFacadeInternal facadeInternal) {
		this.facadeInternal = facadeInternal;
	}
	
	@Resource
	public void setEventListenerAlertsController(EventListenerAlertController alertsController) {
		this.alertsController = alertsController;
	}
}
