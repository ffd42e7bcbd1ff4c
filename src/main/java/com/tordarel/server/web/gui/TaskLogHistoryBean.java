package com.tordarel.server.web.gui;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.apache.commons.lang.time.DateUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.LazyDataModel;

/**
 * Backing bean for the task history tab. It keeps the filter being edited, the opened detail
 * record and the loaded schedule or listener, and it keeps the page URL in step with the filter.
 */
public class TaskLogHistoryBean extends BaseController implements ActionFilterable, Cleanable, UrlActionHandler, Serializable {

	/** serialVersionUID  */
	private static final long serialVersionUID = 3487144679593685493L;
	private static final String filterEventSourceParam = "filterEventSource";
	private static final String filterStatusParam = "filterStatus";
	private static final String filterDateFromParam = "filterDateFrom";
	private static final String filterDateToParam = "filterDateTo";
	private static final String filterTaskTypeParam = "filterTaskType";
	private static final String filterTaskResultParam = "filterTaskResult";
	private static final String filterTaskUserParam = "filterTaskUser";
	private static final String filterScheduleIdParam = "filterScheduleId";
	private static final String filterEventListenerIdParam = "filterEventListenerId";
	
	private static final String taskHistoryNotFoundMsg = "MSG_TASK_HISTORY_NOT_FOUND";
	private static final String taskHistoryIdNotNumberMsg = "MSG_TASK_HISTORY_ID_NOT_NUMBER";
	
	/**
	 * Filter the user is editing. All data queries read from this field, so edits take effect on
	 * the next table load even before actionFilter.
	 */
	private transient TaskLogFilter taskLogFilter = new TaskLogFilter();
	
	/**
	 * Only set by actionFilter and cleared by actionResetFilter. In this class it is read only by
	 * isActiveFilter.
	 */
	private transient TaskLogFilter appliedFilter = null;
	
	private transient TaskLog detailRecord = null;
	
	/** List of all task statuses for list picker. */
	private transient List<SelectItem> statusList = null;
	
	private transient AbstractEventListener eventListener;
	
	/** Order by particular columns of task log history. */
	private TaskLogOrder orderBy = new TaskLogOrder(TaskLogOrder.OrderBy.started, true);
	private LazyDataModel<TaskLog> tableModel;
	
	/** Number of rows per page in history table. */
	private int pageSize = DEFAULT_PAGE_SIZE;
	
	private boolean filterExpanded = true;
	
	/** Handler for changing URL of history tab. */
	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();
	
	
	/**
	 * Default constructor.
	 */
	public TaskLogHistoryBean() {
		super();
		tableModel = new TaskLogLazyModel();
		// The bean registers itself so that clean() runs with the URL query parameters.
		prettyUrlHandler.addCleanListener(this);
	}

	private transient Schedule schedule;
	

	private class TaskLogLazyModel extends PagedLazyDataModel<TaskLog> {

		/** serialVersionUID  */
		private static final long serialVersionUID = 1L;

		/**
		 * Obtains number of logs satisfying actual filter.
		 */
		@Override
		protected int count() {
			// On failure the error is reported and 0 is returned, so the table shows as empty
			// instead of failing the request.
			int count = 0;
			try {
				count = serverFacade.findTaskLogsCount(loginController.getSessionToken(), copyFilter());
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			return count;
		}

		/**
		 * Called if current page of data is required.
		 * 
		 * @param first First row.
		 * @param pageSize Requested amount of data rows.
		 * @param sortField Field used for sorting or NULL.
		 * @param sortDescending True to sort descending.
		 */
		@Override
		protected List<TaskLog> loadPage(int first, int pageSize, String sortField, boolean sortDescending) {
			List<TaskLog> records = null;
			try {
				// After each page load the URL is rewritten from the table sort and the filter, so
				// the address always matches what is shown.
				records = serverFacade.findTaskLogs(loginController.getSessionToken(), copyFilter(), buildTaskLogOrder(sortField, sortDescending), first, pageSize);
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				updateUrlFromFilter();
			} catch (Exception e) {
				messagesBean.addMessage(e);
				// A failed load gives an empty page, never null.
				records = Collections.emptyList();
			}
			return records;
		}
		
		@Override
		public String getRowKey(TaskLog tl) {
			// The row key is the numeric id as text, and getRowData parses it back.
			return String.valueOf(tl.getId());
		}

		@Override
		public TaskLog getRowData(String rowKey) {
			// Only the current page is searched, so a key from another page gives null. A
			// non-numeric key throws NumberFormatException.
			for (TaskLog t : getCurrentPage()) {
				if (Long.valueOf(rowKey).equals(t.getId())) return t;
			}
			return null;
		}
		
	}
	
	
	public boolean isRenderDetail() {
		return (detailRecord != null);
	}

	/**
	 * Shows detail of specified task history record.
	 * 
	 * @param logId ID of task history record.
	 */
	public String actionDetail(long logId) {
		try {
			TaskLog taskLog = serverFacade.findTaskLogById(
					loginController.getSessionToken(), logId);
			this.detailRecord = taskLog;
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	/**
	 * Clears selection of task history record.
	 */
	@Override
	public void actionCloseDetail() {
		clearDetailSelection();
		clearDataTableSelection();
	}
	
	@Override
	public void actionUrl() {
		try {
			// Unused parameters are cleared first, so filter values missing from the URL are reset
			// before the schedule and listener are loaded from the filter.
			prettyUrlHandler.clearUnusedParams();
			
			/*
			 * Load schedule and listener.
			 */
			loadScheduleFromFilter();
			loadListenerFromFilter();
			/*
			 * Load tab. Update data table - sort and page. Show RUN id detail if is specified.
			 */
			DataTable dataTable = requestScopeController.getDataTable();
			// The request may have no table yet. A new one is registered so that sortTable below
			// always has a target.
			if (dataTable == null) {
				dataTable = new DataTable();
				requestScopeController.setDataTable(dataTable);
			}
			
			// A run id in the filter takes priority over a history id and closes any open detail.
			if (taskLogFilter.getRunId() != null) {
				/*
				 * Show run details.
				 */
				actionCloseDetail();
				
			} else if (prettyUrlHandler.getId() != null) {
				/*
				 * Show task history detail of specified ID.
				 */
				try {
					actionDetail(Long.parseLong(prettyUrlHandler.getId().toString()));
				} catch (NumberFormatException e) {
					// An id that is not a number is only logged, and the previous detail record
					// stays shown.
					LOG.error("Could not parse task ID", e);
				}
			} else {
				/*
				 * Show standard content of task history tab.
				 */
				setDetailRecord(null);
			}
			
			prettyUrlHandler.sortTable(dataTable);
			updateUrlFromFilter();
			
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * Load {@link #schedule} from {@link #taskLogFilter} field if possible.
	 */
	private void loadScheduleFromFilter() {
		// With no schedule id this returns early and leaves any earlier schedule in place.
		if (taskLogFilter == null || taskLogFilter.getScheduleId() == null) {
			return;
		}
		
		Response response = serverFacade.findScheduleDetail(loginController.getSessionToken(), taskLogFilter.getScheduleId());
		if (!response.isOk()) {
			messagesBean.addMessages(response);
			return;
		}
		
		ScheduleDetail scheduleDetail = (ScheduleDetail) response.getBean();
		if (scheduleDetail != null) {
			schedule = scheduleDetail.getSchedule();
		} else {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_SCHEDULE_NOT_FOUND").addParam("ID=" + taskLogFilter.getScheduleId()));
		}
	}
	
	/**
	 * Load {@link #eventListener} from {@link #taskLogFilter} field if possible.
	 */
	private void loadListenerFromFilter() {
		if (taskLogFilter == null || taskLogFilter.getListenerId() == null) {
			return;
		}
		
		EventListenerFilter filter = new EventListenerFilter();
		filter.setIds(taskLogFilter.getListenerId());
		
		Response response = serverFacade.findEventListeners(loginController.getSessionToken(), filter, null, 0, -1);
		// Exactly one listener must come back. Zero or several matches just pass the response
		// messages on, and the current listener is kept.
		if (!response.isOk() || response.getBean() == null || ((List<?>) response.getBean()).size() != 1) {
			messagesBean.addMessages(response);
			return;
		}
		
		AbstractEventListener listener = (AbstractEventListener) ((List<?>) response.getBean()).get(0);
		if (listener != null) {
			eventListener = listener;
		} else {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_EVENT_LISTENER_NOT_FOUND").addParam("ID=" + taskLogFilter.getListenerId()));
		}
	}
	
	/**
	 * Select detail view for the result of a task log.
	 */
	@Override
	public void actionDetailUrl() {
		try {
			actionUrl();
			DataTable dataTable = requestScopeController.getDataTable();
			if (dataTable == null) {
				dataTable = new DataTable();
				requestScopeController.setDataTable(dataTable);
			}
			
			// A missing id in the URL makes getId() return null and fails here with a
			// NullPointerException, which the general catch reports.
			Long id = Long.parseLong(prettyUrlHandler.getId().toString());
			int index = serverFacade.findTaskLogIndex(loginController.getSessionToken(), copyFilter(), 
					buildTaskLogOrder(prettyUrlHandler.getSortField(), prettyUrlHandler.getSortOrder().isDescending()), id);
			
			// An index of -1 means the record is not in the result under the current filter and
			// order.
			if (index == -1) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, taskHistoryNotFoundMsg).addParam(id.toString()));
				return;
			}
			detailRecord = serverFacade.findTaskLogById(loginController.getSessionToken(), detailRecord.getId());
			// The page is counted in fixed rows of 25, e.g. index 60 gives page 2 and first row
			// 50.
			int page = index / DEFAULT_PAGE_SIZE;
			dataTable.setFirst(page * DEFAULT_PAGE_SIZE);
			
			actionDetail(detailRecord.getId());
		
		} catch (NumberFormatException e) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, taskHistoryIdNotNumberMsg).addParam(prettyUrlHandler.getId().toString()));
			return;
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	@Override
	public void clean(Map<String, String[]> urlQueryParams) {
		// Any filter field whose parameter is missing from the URL is cleared. Fields whose
		// parameter is present keep their current value, since nothing is parsed here.
		if (!urlQueryParams.containsKey(filterEventSourceParam)) {
			taskLogFilter.setSource(null);
		}
		if (!urlQueryParams.containsKey(filterStatusParam)) {
			taskLogFilter.setStatuses(null);
		}
		if (!urlQueryParams.containsKey(filterDateFromParam)) {
			taskLogFilter.setDateFrom(null);
		}
		if (!urlQueryParams.containsKey(filterDateToParam)) {
			taskLogFilter.setDateTo(null);
		}
		if (!urlQueryParams.containsKey(filterTaskTypeParam)) {
			taskLogFilter.setTaskType((Task.TaskType) null);
		}
		if (!urlQueryParams.containsKey(filterTaskResultParam)) {
			taskLogFilter.setResult(null);
		}
		if (!urlQueryParams.containsKey(filterTaskUserParam)) {
			taskLogFilter.setExecutedBy(null);
		}
		if (!urlQueryParams.containsKey(filterScheduleIdParam)) {
			taskLogFilter.setScheduleId(null);
		}
		if (!urlQueryParams.containsKey(filterEventListenerIdParam)) {
			taskLogFilter.setListenerId(null);
		}

	}

	@Override
	public String actionFilter() {
		// A snapshot is taken so that isActiveFilter reports true. Any open detail is closed
		// because it may not match the new filter.
		appliedFilter = copyFilter();
		clearDetailSelection();

		return null;
	}
	
	/**
	 * Resets filter panel elements to default values and reloads data table.
	 */
	public String actionResetFilter() {
		// A new filter object is used, and appliedFilter is cleared so that isActiveFilter turns
		// false again.
		taskLogFilter = new TaskLogFilter();
		appliedFilter = null;
		eventListener = null;
		schedule = null;
		requestScopeController.setTableFirstPage(0);
		return null;
	}
	
	/**
	 * Called when user select a row in dataTable.
	 * PrimeFaces update detail panel automatically.
	 * @param event
	 */
	public void rowSelectListener(SelectEvent<TaskLog> event) {
		// Acts only when a detail record is set. The URL id then follows that record.
		if (detailRecord != null) {
			prettyUrlHandler.setId(detailRecord.getId());
			prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
			updateUrlFromFilter();
		}
	}
	
	/**
	 * Called when user unselect a table selection.
	 */
	public void rowUnselectListener(UnselectEvent<TaskLog> event) {
		setDetailRecord(null);
		prettyUrlHandler.setId(null);
		prettyUrlHandler.changeUrl();
	}

	/**
	 * Listener that hides (if expanded) or displays (if hidden) filter panel on Task history tab.
	 */
	public void actionToggleFilterPanel() {
		setFilterExpanded(!isFilterExpanded());
	}

	/**
	 * Displays failed runs of the given event listener in task history tab.
	 * 
	 * @param eventListenerId
	 */
	public String actionDisplayFailureTaskLog(long eventListenerId) {
		try {
			AbstractEventListener listener = serverFacade.getEventListener(loginController.getSessionToken(), eventListenerId);
			// An unknown listener still runs actionFilter, but with whatever filter is current.
			if (listener != null) {
				setFilterFailure(listener.getTask().getId());
				setEventListener(listener);
			}
			actionFilter();
		} catch (Exception e) {
			messagesBean.addMessage(e);
			// On failure the view stays as it is and the URL is not changed.
			return "stay";
		}
		prettyUrlHandler.changeUrl();
		return MenuController.Section.tasksHistory.getViewIdWithRedirect();
	}
	
	/**
	 * Displays successful runs of the given event listener in task history tab.
	 * 
	 * @param eventListenerId
	 */
	public String actionDisplaySuccessTaskLog(long eventListenerId) {
		try {
			AbstractEventListener listener = serverFacade.getEventListener(loginController.getSessionToken(), eventListenerId);
			if (listener != null) {
				setFilterSuccess(listener.getTask().getId());
				setEventListener(listener);
			}
			actionFilter();
		} catch (Exception e) {
			messagesBean.addMessage(e);
			return "stay";
		}
		prettyUrlHandler.changeUrl();
		return MenuController.Section.tasksHistory.getViewIdWithRedirect();
	}
	
	/**
	 * Sets a filter for all failed (ERROR and UNKNOWN) tasks log.
	 * 
	 * @param taskId
	 */
	public void setFilterFailure(Long taskId) {
		applyTaskIdFilter(taskId);
		taskLogFilter.setStatuses(new TaskLog.Status[]{TaskLog.Status.ERROR, TaskLog.Status.UNKNOWN});
		// Both presets look back one calendar day from now, with no upper date.
		Date dateFrom = DateUtils.addDays(new Date(), -1);
		taskLogFilter.setDateFrom(dateFrom);
	}
	
	/**
	 * Sets a filter for successful tasks log. 
	 * 
	 * @param taskId
	 */
	public void setFilterSuccess(Long taskId) {
		applyTaskIdFilter(taskId);
		// RUNNING counts as success here, so runs still in progress are listed too.
		taskLogFilter.setStatuses(new TaskLog.Status[]{TaskLog.Status.FINISHED_OK, TaskLog.Status.RUNNING});
		Date dateFrom = DateUtils.addDays(new Date(), -1);
		taskLogFilter.setDateFrom(dateFrom);
	}

	/**
	 * @return Task history filter bean.
	 */
	public TaskLogFilter getFilter() {
		return taskLogFilter;
	}

	/**
	 * @return Pretty URL handler for task history filter panel.
	 */
	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}
	
	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}
	
	/**
	 * @return the detail information about executed task
	 */
	public TaskLog getDetailRecord() {
		return detailRecord;
	}
	
	public void setDetailRecord(TaskLog detailRecord) {
		this.detailRecord = detailRecord;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	public void setTableModel(LazyDataModel<TaskLog> model) {
		this.tableModel = model;
	}

	/**
	 * @see TaskLogLazyModel
	 */
	public LazyDataModel<TaskLog> getTableModel() {
		return tableModel;
	}
	
	/**
	 * @see RequestScopeController#getUsersList()
	 */
	public List<User> getUsersList() {
		return requestScopeController.getUsersList();
	}
	
	/**
	 * Set user to filter from string username. 
	 * @param username Parameter of user from url
	 */
	public void setUserFromUrl(String username) {
		try {
			if (UnicodeBlanks.isBlank(username)) return;
			taskLogFilter.setExecutedBy(serverFacade.getUserByUsername(loginController.getSessionToken(), username));
		} catch (Exception e) {
			messagesBean.addMessage("Failed to set user from filter", e);
		}
	}
	
	/**
	 * @see RequestScopeController#getTaskTypesList()
	 */
	public List<SelectItem> getTaskTypesList() {
		return requestScopeController.getTaskTypesList();
	}
	
	/**
	 * @return List of statuses for list picker.
	 */
	public List<SelectItem> getStatusList() {
		// Rebuilt on every call, in the declaration order of TaskLog.Status.
		statusList = new ArrayList<>();
		for (TaskLog.Status s : TaskLog.Status.values()) {
			statusList.add(new SelectItem(s, s.getLabel()));
		}
		return statusList;
	}

	private static final int maxStatusLabelsLength = 16;
	private static final String numberSelectedResultsMsg = "MSG_NUMBER_SELECTED_RESULTS";
	
	/**
	 * Provides status labels of selected statuses for status list picker in filter.
	 * If no statuses are selected, an empty string is returned.
	 * If the labels of the selected statuses are longer than {@link #maxStatusLabelsLength} characters in total,
	 * a message with the number of selected statuses is created.<br/>
	 * Otherwise the comma separated list of their labels is created.
	 * 
	 * When user selects the particular task statuses from the result list picker, the status list label should be
	 * a summary of selected statuses, the comma separated list should be shown in the tooltip.
	 * 
	 * @return Status labels summary of selected statuses.
	 */
	public String getStatusListLabel() {
		if (taskLogFilter == null || taskLogFilter.getStatuses() == null || taskLogFilter.getStatuses().length == 0) {
			return "";
		}
		
		// Only label lengths are summed, not the ", " separators. E.g. three 6-character labels
		// give 18, which is over 16, so the count message is shown.
		boolean showNumberOfStatuses = true;
		int labelsLength = Stream.of(taskLogFilter.getStatuses())
				.map(status -> status.getLabel())
				.mapToInt(label -> label.length())
				.sum();
		if (labelsLength <= maxStatusLabelsLength) {
			showNumberOfStatuses = false;
		}
		
		if (showNumberOfStatuses) {
			// labels are too long, show the number of selected statuses in the label
			return Msg.getMsg(numberSelectedResultsMsg, Integer.valueOf(taskLogFilter.getStatuses().length));
			
		} else {
			// show comma separated list of selected statuses in the label
			return Stream.of(taskLogFilter.getStatuses())
					.map(status -> status.getLabel())
					.collect(Collectors.joining(", "));
		}
	}
	
	/**
	 * Provides tooltip on status list picker.
	 * 
	 * When user selects the particular task statuses from the status list picker, the status list label should be
	 * a summary of selected statuses, the comma separated list should be shown in the tooltip.
	 * 
	 * @return tooltip text or NULL
	 */
	public String getStatusListToolTip() {
		if (taskLogFilter == null || taskLogFilter.getStatuses() == null || taskLogFilter.getStatuses().length == 0) {
			return null;
		}
		// The tooltip uses the enum names, while the label above uses getLabel().
		return Stream.of(taskLogFilter.getStatuses())
				.map(status -> status.name())
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * @return "true" if any filter is applied, "false" otherwise.
	 */
	public boolean isActiveFilter() {
		// True once actionFilter has run, even if the filter it copied was empty.
		if (appliedFilter != null)  return true;
		return false;
	}
	
	public AbstractEventListener getEventListener() {
		return eventListener;
	}
	
	public void setEventListener(AbstractEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	/**
	 * @return schedule filtered in the filter panel
	 */
	public Schedule getSchedule() {
		return schedule;
	}
	
	public TaskLogOrder getOrderBy() {
		return orderBy;
	}
	
	public void setOrderBy(TaskLogOrder taskLogOrder) {
		this.orderBy = taskLogOrder;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Clears the history detail attributes (single task detail and corresponding URL id).
	 */
	private void clearDetailSelection() {
		setDetailRecord(null);
		prettyUrlHandler.setId(null);
	}
	
	/**
	 * Creates a copy of actual task history filter.
	 */
	private TaskLogFilter copyFilter() {
		return taskLogFilter.createCopy();
	}
	
	/**
	 * Builds an instance of {@link TaskLogOrder} used for ordering data table in task history tab.
	 * In the case of specified orderBy by a field other than {@link TaskLogOrder.OrderBy#id}, a next order
	 * by {@link TaskLogOrder.OrderBy#id} is also created, in order to make data table sorting unambiguous.
	 * 
	 * If specified field is NULL or blank, the default order (started descending) is used.
	 */
	private TaskLogOrder buildTaskLogOrder(String orderByField, boolean isDescendingOrder) {
		
		TaskLogOrder.OrderBy _orderBy;
		// A blank field also forces descending order, whatever the caller passed.
		if (UnicodeBlanks.isBlank(orderByField)) {
			_orderBy = TaskLogOrder.OrderBy.started;
			isDescendingOrder = true;
		} else {
			// A name that is not a TaskLogOrder.OrderBy constant throws IllegalArgumentException.
			_orderBy = TaskLogOrder.OrderBy.valueOf(orderByField);
		}
		
		TaskLogOrder _taskLogOrder = new TaskLogOrder(_orderBy, isDescendingOrder);
		
		// Ascending id is the tie-breaker, so rows with equal sort values keep a stable order
		// across pages.
		if (_taskLogOrder.getOrderBy() != TaskLogOrder.OrderBy.id) {
			// create default order by id column
			_taskLogOrder.setNextOrder(new TaskLogOrder(TaskLogOrder.OrderBy.id, false));
		}
		
		return _taskLogOrder;
	}
	
	/**
	 * Displays task logs of a particular task general identifier specified in the filter panel.
	 * 
	 * @param taskId
	 */
	private void applyTaskIdFilter(Long taskId) {
		// A null taskId throws NullPointerException on unboxing. A non-positive id skips the
		// reset, so the caller's status and date are added to the current filter.
		if (taskId > 0L) {
			actionResetFilter();
			taskLogFilter.setTaskIds(Arrays.asList(taskId));
		}
	}
	
	/**
	 * Builds and sets Pretty URL from filter attributes.
	 */
	private void updateUrlFromFilter() {
		DateFormat df = new SimpleDateFormat("yyyy-dd-MM-HH-mm-ss");
		// Each parameter is removed before it is put back, so filter fields that are now empty
		// also leave the URL.
		prettyUrlHandler.getUrlQueryParams().remove(filterEventSourceParam);
		if (!UnicodeBlanks.isBlank(taskLogFilter.getSource())) {
			prettyUrlHandler.getUrlQueryParams().put(filterEventSourceParam, taskLogFilter.getSource());
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterStatusParam);
		if (taskLogFilter.getStatuses() != null && taskLogFilter.getStatuses().length > 0) {
			prettyUrlHandler.getUrlQueryParams().put(filterStatusParam, taskLogFilter.getStatusesString());
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterDateFromParam);
		if (taskLogFilter.getDateFrom() != null) {
			prettyUrlHandler.getUrlQueryParams().put(filterDateFromParam, df.format(taskLogFilter.getDateFrom()));
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterDateToParam);
		if (taskLogFilter.getDateTo() != null) {
			prettyUrlHandler.getUrlQueryParams().put(filterDateToParam, df.format(taskLogFilter.getDateTo()));
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterTaskTypeParam);
		if (taskLogFilter.getTaskType() != null) {
			prettyUrlHandler.getUrlQueryParams().put(filterTaskTypeParam, taskLogFilter.getTaskType());
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterTaskResultParam);
		if (!UnicodeBlanks.isBlank(taskLogFilter.getResult())) {
			prettyUrlHandler.getUrlQueryParams().put(filterTaskResultParam, taskLogFilter.getResult());
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterTaskUserParam);
		if (taskLogFilter.getExecutedBy() != null) {
			// The user is stored by username, and setUserFromUrl turns it back into a User.
			prettyUrlHandler.getUrlQueryParams().put(filterTaskUserParam, taskLogFilter.getExecutedBy().getUsername());
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterScheduleIdParam);
		if (taskLogFilter.getScheduleId() != null) {
			prettyUrlHandler.getUrlQueryParams().put(filterScheduleIdParam, taskLogFilter.getScheduleId());
		}
		prettyUrlHandler.getUrlQueryParams().remove(filterEventListenerIdParam);
		if (taskLogFilter.getListenerId() != null) {
			prettyUrlHandler.getUrlQueryParams().put(filterEventListenerIdParam, taskLogFilter.getListenerId());
		}
		prettyUrlHandler.changeUrl();
	}
	
	public boolean isFilterExpanded() {
		return filterExpanded;
	}
	
	public void setFilterExpanded(boolean filterExpanded) {
		this.filterExpanded = filterExpanded;
	}
}
