/*
 * Backs the schedule page: a lazily paged table of schedules, a detail view of the selected one,
 * and forms for creating and editing schedules. The table model asks serverFacade for counts and
 * pages, using the applied filter snapshot and a sort built by createOrder. Row selection, URL
 * handling and the change listener set selectedSchedule, and actionDetail then loads its
 * ScheduleDetail into detailSchedule and the task controller. Before each render the detail is
 * fetched again, except while the new or edit form is open, and the forms work on
 * updatableSchedule, a separate copy, while the pretty URL handler mirrors the description, sort
 * and filter text.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.archivator.TaskProcessor;
import com.tordarel.server.events.types.ScheduleServerEvent;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.ScheduleOrder;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.listener.AbstractChangeListener;
import com.tordarel.server.web.gui.login.AbstractPhaseListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.LazyDataModel;

@SuppressWarnings("unused")
public class ScheduleController extends BaseController implements ActionFilterable, DetailActionHandler, SectionActivationListener, UrlActionHandler, NewFormAware, TabViewHandler {

	private static final long serialVersionUID = -9025521404674041244L;

	public static final String CONTROLLER_NAME = "scheduleCtrl";

	/**
	 * Label keys are built from the TimeUnit constant names, so the seconds key is
	 * "schedule_unit_SECONDS"; getIntervalUnitItems resolves them through formatMessage.
	 */
	private final static String UNIT_LABEL_SECONDS = "schedule_unit_" + TimeUnit.SECONDS;
	private final static String UNIT_LABEL_MINUTES = "schedule_unit_" + TimeUnit.MINUTES;
	private final static String UNIT_LABEL_HOURS = "schedule_unit_" + TimeUnit.HOURS;
	/**
	 * Navigation outcome returned by the display-tab actions; the faces-redirect parameter makes
	 * JSF answer with a redirect to the schedule page instead of a forward.
	 */
	private static final String SCHEDULE_PAGE_URL = "/gui/schedule.xml?faces-redirect=true";

	/**
	 * Id of the tab opened by actionDetail and actionEdit; its position is resolved from the tab
	 * view each time rather than stored as a fixed index.
	 */
	private static final String DETAIL_TAB_ID = "scheduleDetailTab";
	private static final String SCHEDULE_STARTED_MSG = "MSG_SCHEDULE_STARTED";

	/**
	 * URL query parameter that carries the full-text filter; syncFilterToUrl removes it and writes
	 * it back only when the filter has text.
	 */
	private static final String FILTER_EXPRESSION_PARAM = "filterExpression";

	/**
	 * Both fields are written together by setActiveTab and openDetailTab; the public setters
	 * ignore the values the view sends back.
	 */
	private int activeTabIndex;
	private String activeTabId;

	/**
	 * Compared against error messages in actionResetState to tell a vanished schedule apart from
	 * other failures, and raised as a warning when a lookup finds no schedule.
	 */
	private static final String SCHEDULE_NOT_FOUND_MSG = "MSG_SCHEDULE_NOT_FOUND";
	private static final String RESET_HEALTH_SUCCESS_MSG = "MSG_SCHEDULE_RESET_HEALTH_SUCCESS";

	private TaskEditController taskController;
	private CronExpressionController cronExpressionController;
	private NodeSelectionBean nodeAllocationController;

	/**
	 * Choice offered in the form for how a schedule repeats; each constant carries the message key
	 * of its label, resolved by getPeriodicityItems.
	 */
	public static enum Periodicity {

		onetime("label_schedule_onetime"),
		interval("label_schedule_interval_periodicity"),
		timetable("label_schedule_timetable_periodicity");

		private final String label;

		private Periodicity(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * Parts of the detail timeline in the order getTimelineElements may add them; some, such as
	 * DISABLED, can appear more than once.
	 */
	private static enum TimelineElement {
		ACTIVE_FROM,
		SUCCESS,
		FAILING,
		RUNNING_NEXT_EVENT,
		ACTIVE_TO,
		DISABLED
	}

	/**
	 * filter is the one the form edits; appliedFilter is a copy taken by applyFilter, or on first
	 * use by currentFilter, and every server query reads the copy, so form edits have no effect
	 * until a filter action runs.
	 */
	private ScheduleFilter filter = new ScheduleFilter();
	private ScheduleFilter appliedFilter;

	private int pageSize = DEFAULT_PAGE_SIZE;

	//description of the current schedule, used as the pretty URL id
	private String description;

	/**
	 * Holds the id (the schedule description), sort and filter mirrored in the page URL; loadPage,
	 * rowSelectListener and the create and update actions push state into it.
	 */
	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();

	/**
	 * Exposed through getRenderListener; it reloads the detail before every render response it is
	 * registered for.
	 */
	private RenderPhaseListener renderListener = new RenderPhaseListener();

	private ScheduleAlertController scheduleAlertsController;
	
	/**
	 * Two-step run with confirmation: actionRunNowWithConfirm remembers the schedule, then
	 * actionRunNow fires the remembered one or actionCancelRunNow forgets it. The field stays set
	 * after a run.
	 */
	public class RunControl {

		private Schedule scheduleToRun;

		public Schedule getScheduleToRun() {
			return scheduleToRun;
		}

		public String actionRunNowWithConfirm(Schedule scheduleToRun) {
			this.scheduleToRun = scheduleToRun;
			return null;
		}

		public String actionCancelRunNow() {
			this.scheduleToRun = null;
			return null;
		}

		public String actionRunNow() {
			ScheduleController.this.actionRunNow(scheduleToRun);
			return null;
		}

	}
	
	/**
	 * A blank sort falls back to ascending description and ignores descending; otherwise the field
	 * must match an OrderBy constant name exactly. An unknown name makes valueOf throw
	 * IllegalArgumentException, which loadPage turns into a message and an empty page.
	 */
	private ScheduleOrder createOrder(String sortField, boolean descending) {
		if (UnicodeBlanks.isBlank(sortField)) {
			return new ScheduleOrder(ScheduleOrder.OrderBy.description, false);
		} else {
			return new ScheduleOrder(ScheduleOrder.OrderBy.valueOf(sortField), descending);
		}
	}
	
	/**
	 * Registers the change listener that keeps updatableSchedule and selectedSchedule in step with
	 * schedule changes reported by the controller event processor.
	 */
	public void init() {
		getControllerEventProcessor().addListener(new AbstractChangeListener() {
			
			@Override
			public void onSchedulesChanged(List<Schedule> addedSchedules, List<Schedule> updatedSchedules) {
				handleSchedulesChanged(addedSchedules, updatedSchedules);
			}
			
			@Override
			public void onScheduleUpdated(Schedule schedule) {
				handleScheduleUpdated(schedule);
			}
		});
	}

	/**
	 * The flags are tested in order, so a schedule marked onetime counts as onetime whatever its
	 * interval flag, and one with neither flag set is timetable. Returns null when no form
	 * schedule exists.
	 */
	public Periodicity getPeriodicity() {
		if (updatableSchedule == null) {
			return null;
		} else if (updatableSchedule.isOnetime()) {
			return Periodicity.onetime;
		} else if (updatableSchedule.isIntervalPeriodicity()) {
			return Periodicity.interval;
		} else {
			return Periodicity.timetable;
		}
	}

	/**
	 * Writes both flags so the getter reads back the same choice; for example timetable clears
	 * onetime and interval. Needs a form schedule and a non-null value, since a switch on null
	 * throws NullPointerException.
	 */
	public void setPeriodicity(Periodicity periodicity) {
		switch (periodicity) {
		case onetime:
			updatableSchedule.setOnetime(true);
			break;
		case interval:
			updatableSchedule.setOnetime(false);
			updatableSchedule.setIntervalPeriodicity(true);
			break;
		case timetable:
			updatableSchedule.setOnetime(false);
			updatableSchedule.setIntervalPeriodicity(false);
			break;
		}
	}

	/**
	 * One item per Periodicity constant in declaration order, each labelled by resolving the
	 * constant's message key.
	 */
	public List<SelectItem> getPeriodicityItems() {
		List<SelectItem> items = new ArrayList<>();
		for (Periodicity periodicity : Periodicity.values()) {
			items.add(new SelectItem(periodicity, formatMessage(periodicity.getLabel())));
		}
		return items;
	}

	@Override
	public boolean isPassingJobParameters() {
		return false;
	}

	/**
	 * Clears the detail, form flags, selection and URL id, then also clears the row selection held
	 * by the table.
	 */
	@Override
	public void actionCloseDetail() {
		resetDetailState();
		clearDataTableSelection();
	}

//	data fields

	//schedule selected in the table
	private transient Schedule selectedSchedule;

	//schedule requested for updating
	private transient Schedule updatableSchedule;

	//schedule selected in the tabView
	private transient ScheduleDetail detailSchedule;

	/**
	 * Created once by getScheduleTableModel and reused for every page load.
	 */
	private PagedLazyDataModel<Schedule> scheduleTableModel;

	//control fields

	private transient boolean newFormOpen;
	/**
	 * newFormOpen and editFormOpen are not both set by any of the form actions; while either is
	 * true reloadDetail skips its server fetch, so an open form is not disturbed by render-time
	 * reloads.
	 */
	private transient boolean editFormOpen;

	/**
	 * Text typed by the user; it reaches queries only after applyFilter copies it into filter and
	 * snapshots it.
	 */
	private String filterExpression;
	private int totalCount;
	private int filteredCount;

	private RunControl runCtrl = new RunControl();

	/**
	 * Row keys are schedule ids as strings, so id 42 gives "42"; getRowData searches only the
	 * current page, so a key from another page resolves to null.
	 */
	private class ScheduleTableModel extends PagedLazyDataModel<Schedule> {

		private static final long serialVersionUID = 1L;

		@Override
		public String getRowKey(Schedule schedule) {
			return String.valueOf(schedule.getId());
		}

		@Override
		public Schedule getRowData(String rowKey) {
			for (Schedule schedule : getCurrentPage()) {
				if (Objects.equals(rowKey, String.valueOf(schedule.getId()))) {
					return schedule;
				}
			}
			return null;
		}

		/**
		 * Count of schedules matching the applied filter; any failure is reported as a message and
		 * counted as 0.
		 */
		@Override
		protected int count() {
			try {
				return serverFacade.findSchedulesCount(loginController.getSessionToken(), currentFilter());
			} catch (Exception e) {
				messagesBean.addMessage(e);
				return 0;
			}
		}

		/**
		 * Fetches one page with the applied filter and the sort from createOrder, then writes the
		 * table's sort and the filter into the URL. On any exception the error is shown and an
		 * empty page is returned.
		 */
		@Override
		protected List<Schedule> loadPage(int first, int pageSize, String sortBy, boolean sortDescending) {
			List<Schedule> schedules;

			try {
				Response<List<Schedule>> response = serverFacade.findScheduleList(loginController.getSessionToken(), currentFilter(), createOrder(sortBy, sortDescending),
						first, pageSize);
				schedules = response.getBean();
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				prettyUrlHandler.changeUrlByFilter();
			} catch (Exception e) {
				messagesBean.addMessage(e);
				schedules = Collections.emptyList();
			}

			return schedules;
		}
	}

	private class RenderPhaseListener extends AbstractPhaseListener {

		private static final long serialVersionUID = 1L;

		@Override
		public void beforePhase(PhaseEvent event) {
			reloadDetail();
		}

		@Override
		public PhaseId getPhaseId() {
			return PhaseId.RENDER_RESPONSE;
		}
	}

	/**
	 * The row menu shows if the user may run or edit schedules, or may open the run history: jobs
	 * that save run records need run_record_list_limited and all other tasks need task_log_all,
	 * both only once the schedule has a status. Reset rights count only for a failing schedule,
	 * delete rights always. The TaskExecute cast is reached only for jobs, because the isJob test
	 * short-circuits first. Example: a user holding only task_log_all sees the menu for a non-job
	 * task with a status but not for one without a status.
	 */
	public boolean isMenuInTableVisible(Schedule schedule) {
		User loggedUser = loginController.getLoggedUser();
		Task task = schedule.getTask();
		return loggedUser.hasPermission(Operation.manual_task_execution) ||
				loggedUser.hasPermission(Operation.scheduling_edit) ||
				(task.getTaskType().isJob() && ((TaskExecute) task).getSaveRunRecord() && schedule.getStatus() != null && loggedUser.hasPermission(Operation.run_record_list_limited)) ||
				(!task.getTaskType().isJob() || !((TaskExecute) task).getSaveRunRecord()) && schedule.getStatus() != null && loggedUser.hasPermission(Operation.task_log_all) ||
				schedule.isFailing() && loggedUser.hasPermission(Operation.reset_error_state) ||
				loggedUser.hasPermission(Operation.scheduling_delete);
	}

	/**
	 * Same rules as isMenuInTableVisible without the manual_task_execution and scheduling_edit
	 * checks.
	 */
	public boolean isMenuInDetailVisible(Schedule schedule) {
		User loggedUser = loginController.getLoggedUser();
		Task task = schedule.getTask();
		return (task.getTaskType().isJob() && ((TaskExecute) task).getSaveRunRecord() && schedule.getStatus() != null && loggedUser.hasPermission(Operation.run_record_list_limited)) ||
				(!task.getTaskType().isJob() || !((TaskExecute) task).getSaveRunRecord()) && schedule.getStatus() != null && loggedUser.hasPermission(Operation.task_log_all) ||
				schedule.isFailing() && loggedUser.hasPermission(Operation.reset_error_state) ||
				loggedUser.hasPermission(Operation.scheduling_delete);
	}

	/**
	 * Loads the detail of selectedSchedule, binds its task into the task controller, closes both
	 * forms, switches to the detail tab and hands the schedule to the alerts controller. Does
	 * nothing without a selection; an exception stops the remaining steps, leaves the ones already
	 * done in place and is shown as a message.
	 */
	public String actionDetail() {
		if (selectedSchedule == null)
			return null;

		try {
			detailSchedule = serverFacade.findScheduleDetail(loginController.getSessionToken(), selectedSchedule.getId()).getBean();
			taskController.setTaskDataToDetail(selectedSchedule.getTask(), this);

			newFormOpen = false;
			editFormOpen = false;

			setActiveTab(requestScopeController.getScheduleTabPanel(), DETAIL_TAB_ID);
			
			scheduleAlertsController.actionDetail(detailSchedule.getSchedule());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}
	
	/**
	 * Delegates to the alerts controller and returns its outcome unchanged.
	 */
	public String actionApplyAlert() {
		return scheduleAlertsController.actionApply();
	}

	/**
	 * Sends test email.
	 * @return null
	 */
	public String actionSendTestEmail() {
		// A non-null result from the alerts controller closes the detail and clears the selection
		// and the URL id.
		if (scheduleAlertsController.actionSendTestEmail(detailSchedule) != null) {
			resetDetailState();
		}
		return null;
	}

	/**
	 * Finds the schedule with the given description.
	 * @param scheduleDescription the description
	 * @return <tt>Schedule</tt>.
	 */
	private Schedule findScheduleByDescription(String scheduleDescription) {
		//create Data table if null
		if (requestScopeController.getDataTable() == null) {
			DataTable dt = new DataTable();
			requestScopeController.setDataTable(dt);
		}

		// Loads schedules matching the applied filter from index 0 with page size -1 and the sort
		// held by the URL handler, then scans for an exact, case-sensitive description match. The
		// first match is returned; null comes back when nothing matches or the response is not ok,
		// and in that case its messages are shown.
		Response<List<Schedule>> response = serverFacade.findScheduleList(loginController.getSessionToken(), currentFilter(),
				createOrder(prettyUrlHandler.getSortField(), prettyUrlHandler.getSortOrder().isDescending()), 0, -1);

		List<Schedule> schedules;
		if (response.isOk()) {
			schedules = response.getBean();
			for (Schedule schedule : schedules) {
				if (schedule.getDescription().equals(scheduleDescription)) {
					return schedule;
				}
			}
		} else {
			messagesBean.addMessages(response);
		}

		return null;
	}

	/**
	 * Task data is validated first, and its errors go to the newScheduleMessages area without any
	 * server call. Otherwise the form schedule gets the prepared task and is sent for creation,
	 * and the response messages are shown whatever its type.
	 */
	public String actionCreateSchedule() {
		Response response;
		try {
			Response taskResponse = taskController.prepareTaskDataForPersistence();
			if (!taskResponse.isOk()) {
				messagesBean.addMessages(taskResponse);
				messagesBean.setMessageLocation("newScheduleMessages");
				return null;
			}

			updatableSchedule.setTask(taskController.getTaskDataToModify());
			response = serverFacade.createSchedule(loginController.getSessionToken(), updatableSchedule);
			messagesBean.addMessages(response.getMessages());
			// On success the new description becomes the URL id, both forms close and the task
			// editor is reset to a jobflow task. The created object becomes the selection with a
			// provisional detail, updatableSchedule is swapped for an empty Schedule, and
			// actionDetail then replaces that detail with the server's copy.
			if (response.getType() == Response.ResponseType.ok) {
				// newly created schedule was just added to DB

				description = updatableSchedule.getDescription();

				//puts the description to the prettyUrlHandler and looks the schedule up
				prettyUrlHandler.setId(description);
				prettyUrlHandler.changeUrl();
				findScheduleByDescription(description);

				newFormOpen = false;
				editFormOpen = false;
				
				taskController.resetData(Task.TaskType.execute_jobflow, this);

				selectedSchedule = updatableSchedule;
				detailSchedule = new ScheduleDetail();
				detailSchedule.setSchedule(updatableSchedule);
				updatableSchedule = new Schedule();
				actionDetail();

				// the value of formValid must be set in all success ending paths
				addCallbackParam("formValid", true);
				return null;
			} else {
				// creation was not successful, cleaning IDs
				clearIds(updatableSchedule);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			// creation was not successful, cleaning IDs
			clearIds(updatableSchedule);
		}

		// here we end with a failure
		messagesBean.setMessageLocation("newScheduleMessages");
		// Every failure, a rejected response or an exception, ends here with messages directed to
		// newScheduleMessages and without the formValid callback parameter.
		return null;
	}

	/**
	 * Resets the schedule and task ids to 0 after a failed create, so a retry of the same form
	 * object starts again from id 0.
	 */
	private void clearIds(Schedule schedule) {
		schedule.setId(0L);
		schedule.getTask().setId(0L);
	}

	/**
	 * Prepares the task like the create action, but its errors keep the default message location.
	 * A change of task type clears the last event before the update is sent.
	 */
	public String actionUpdateSchedule() {
		try {
			Response taskResponse = taskController.prepareTaskDataForPersistence();
			if (!taskResponse.isOk()) {
				messagesBean.addMessages(taskResponse);
				return null;
			}
			Task task = taskController.getTaskDataToModify();
			if (task.getTaskType() != updatableSchedule.getTask().getTaskType()) {
				updatableSchedule.setLastEvent(null);
			}
			updatableSchedule.setTask(task);

			Response response = serverFacade.updateSchedule(loginController.getSessionToken(), updatableSchedule);
			messagesBean.addMessages(response);
			// After a successful update the URL follows the possibly renamed description, the
			// forms close, the detail is fetched if none was open, and its schedule is replaced by
			// the one the server returned. updatableSchedule then becomes a copy of that schedule,
			// so later form edits do not alter the detail object.
			if (response.isOk()) {
				description = updatableSchedule.getDescription();

				//puts the description to the prettyUrlHandler and looks the schedule up
				prettyUrlHandler.setId(description);
				prettyUrlHandler.changeUrl();
				findScheduleByDescription(description);

				newFormOpen = false;
				editFormOpen = false;

				if (detailSchedule == null) {
					detailSchedule = serverFacade.findScheduleDetail(loginController.getSessionToken(), updatableSchedule.getId()).getBean();
				}

				detailSchedule.setSchedule((Schedule)response.getBean());

				taskController.setTaskDataToDetail(detailSchedule.getSchedule().getTask());

				updatableSchedule = detailSchedule.getSchedule().createCopy();
				taskController.setTaskDataToModify(updatableSchedule.getTask());
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Shows the delete response; the form and detail are dropped only when the deletion succeeded
	 * and the deleted schedule is the one in the detail, so deleting another row leaves the open
	 * detail alone.
	 */
	public String actionDelete(Schedule schedule) {
		try {
			Response response = serverFacade.deleteSchedule(loginController.getSessionToken(), schedule);
			messagesBean.addMessages(response);
			if (response.getType() == Response.ResponseType.ok && detailSchedule != null && detailSchedule.getSchedule() != null &&
					detailSchedule.getSchedule().getId() == schedule.getId()) {
				updatableSchedule = null;
				detailSchedule = null;
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Resets the health state of the schedule.
	 * @param scheduleId id of the schedule
	 * @return null
	 */
	public String actionResetState(long scheduleId) {
		// The reset goes through the internal facade with a trigger key built from the schedule
		// id.
		try {
			Response<?> response = serverFacadeInternal.resetHealthState(loginController.getSessionToken(), TriggerKey.createSchedule(scheduleId));
			if (!response.isOk()) {
				// The first SCHEDULE_NOT_FOUND error closes the detail and ends the loop; all
				// error messages are still shown afterwards.
				for (Message message : response.getErrorMessages()) {
					if (Objects.equals(message.getMessageKey(), SCHEDULE_NOT_FOUND_MSG)) {
						// the schedule no longer exists: refresh
						resetDetailState();
						break;
					}
				}
				messagesBean.addMessages(response);
				return null;
			}
			// The success message is built here because this path does not add the reset
			// response's own messages.
			Response infoMsgResponse = new Response();
			infoMsgResponse.addMessage(Message.createKeyMsg(Response.MessageType.info, RESET_HEALTH_SUCCESS_MSG));
			messagesBean.addMessages(infoMsgResponse);

			// The detail is fetched again to learn whether the schedule still exists. When it does
			// and the open detail matches, the detail takes the refreshed schedule and the form
			// copy's status is cleared; when it doesn't, a not-found warning is added.
			Response<ScheduleDetail> scheduleDetailResponse = serverFacade.findScheduleDetail(loginController.getSessionToken(), scheduleId);
			if (scheduleDetailResponse.isOk()) {
				if (detailSchedule != null && detailSchedule.getSchedule().equals(response.getBean())) {
					detailSchedule.setSchedule((scheduleDetailResponse.<ScheduleDetail>getBean()).getSchedule());

					if (updatableSchedule != null) {
						updatableSchedule.setStatus(null);
					}
				}
			} else {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, SCHEDULE_NOT_FOUND_MSG));
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Enables or disables the schedule given by the request parameters.
	 * @return null
	 */
	public String actionToggleScheduleEnablement() {
		try {
			// Reads "id" and "enabled" from the request. A missing or non-numeric id makes
			// Long.valueOf throw, which becomes a message; Boolean.valueOf gives true only for
			// "true" in any case, so "yes" or a missing value disables.
			Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			Long scheduleId = Long.valueOf(params.get("id"));
			boolean enabled = Boolean.valueOf(params.get("enabled"));

			// A local filter by id, separate from the page filter, must return exactly one
			// schedule; zero or several give a not-found warning and nothing is updated.
			ScheduleFilter filter = new ScheduleFilter();
			filter.setId(scheduleId);
			Response<List<Schedule>> response = serverFacade.findScheduleList(loginController.getSessionToken(), filter, null);
			if (response.<List<Schedule>>getBean().size() != 1) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, SCHEDULE_NOT_FOUND_MSG));
			} else {
				Schedule schedule = response.<List<Schedule>>getBean().get(0);
				schedule.setEnabled(enabled);

				Response<Schedule> updateResponse = serverFacade.updateSchedule(loginController.getSessionToken(), schedule);
				// The open detail and the form copy are refreshed only when the update succeeded
				// and the toggled schedule equals the one in the detail.
				if (updateResponse.getType() == Response.ResponseType.ok && detailSchedule != null &&
						detailSchedule.getSchedule().equals(schedule)) {
					detailSchedule.setSchedule(updateResponse.<Schedule>getBean());
					updatableSchedule = updateResponse.<Schedule>getBean().createCopy();
				}
				messagesBean.setMessages(updateResponse.getMessages());
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Works on a copy, so form edits don't touch the row object before saving, and the copy also
	 * becomes the selection. Setting editFormOpen keeps reloadDetail from refetching during
	 * render, and the task and cron editors are loaded from the copy before the detail tab opens.
	 */
	public String actionEdit(Schedule schedule) {
		newFormOpen = false;
		editFormOpen = true;
		updatableSchedule = schedule.createCopy();
		selectedSchedule = updatableSchedule;

		taskController.setTaskDataToModify(updatableSchedule.getTask(), this);
		cronExpressionController.updateCronExpression(updatableSchedule.getCronExpression(), true);
		openDetailTab(DETAIL_TAB_ID);

		return null;
	}

	/**
	 * Order matters: the empty Schedule must exist before setPeriodicity writes to it, and the
	 * task editor must be reset before its task is attached. New schedules start as interval
	 * schedules owned by the logged user, with a jobflow task, and the cron editor is marked as
	 * holding the default expression.
	 */
	@Override
	public void actionDisplayNewForm() {
		updatableSchedule = new Schedule();
		setPeriodicity(Periodicity.interval);
		updatableSchedule.setOwner(loginController.getLoggedUser());
		newFormOpen = true;
		editFormOpen = false;

		taskController.resetData(Task.TaskType.execute_jobflow, this);

		updatableSchedule.setTask(taskController.getTaskDataToModify());
		updatableSchedule.setCronExpression("0 0 1 * * ?"); // every day at 1:00 AM
		cronExpressionController.setDefaultExpression(true);
		cronExpressionController.updateCronExpression(updatableSchedule.getCronExpression(), true);
	}

	/**
	 * With a detail open, actionDetail reloads it for selectedSchedule and closes the forms while
	 * leaving updatableSchedule as it was; without one, the form schedule is dropped.
	 */
	public String actionCancelEdit() {
		// go to detail
		if (detailSchedule != null) {
			actionDetail();
		} else {
			updatableSchedule = null;
			newFormOpen = false;
			editFormOpen = false;
		}

		return null;
	}
	
	/**
	 * Relies on Schedule.equals to find the form schedule among the updated ones; the server copy
	 * is loaded by id and, when exactly one is found, replaces the form schedule and is bound as
	 * task detail. Added schedules are not examined.
	 */
	private void handleSchedulesChanged(List<Schedule> addedSchedules, List<Schedule> updatedSchedules) {
		if (updatableSchedule != null && updatedSchedules.contains(updatableSchedule)) {
			// the updatable schedule has been changed on the server - get the up-to-date version
			Schedule schedule = findSchedule(updatableSchedule.getId());
			if (schedule != null) {
				updatableSchedule = schedule;
				taskController.setTaskDataToDetail(updatableSchedule.getTask(), this);
			}
		}
	}
	
	/**
	 * Matches by id and stores copies made with createCopy rather than the event's object, for the
	 * form schedule and the selection independently.
	 */
	private void handleScheduleUpdated(Schedule schedule) {
        if (updatableSchedule != null && Objects.equals(updatableSchedule.getId(), schedule.getId())) {
        	updatableSchedule = schedule.createCopy();
        }
        if (selectedSchedule != null && Objects.equals(selectedSchedule.getId(), schedule.getId())) {
        	selectedSchedule = schedule.createCopy();
        }
	}
	
	/**
	 * Returns the single schedule with this id, or null when the response has no list or the list
	 * size is not exactly 1.
	 */
	private Schedule findSchedule(long scheduleId) {
		ScheduleFilter filter = new ScheduleFilter();
		filter.setId(scheduleId);
		Response<List<Schedule>> response = serverFacade.findScheduleList(loginController.getSessionToken(), filter, null);
		if (response.getBean() != null && response.<List<Schedule>>getBean().size() == 1) {
			return response.<List<Schedule>>getBean().get(0);
		} else {
			return null;
		}
	}

	/**
	 * Runs the specified schedule as soon as possible.
	 * @return null
	 */
	public String actionRunNow(Schedule schedule) {
		// A null schedule, such as RunControl with nothing remembered, does nothing.
		if (schedule == null) {
			return null;
		}
		try {
			// Fires the schedule event with the node selection's suspended confirmation flag and
			// shows the messages. When the schedule is the one in the detail, the detail is
			// reloaded whether or not the fire succeeded.
			Response response = serverFacade.fireScheduleEventAndSaveScheduleState(loginController.getSessionToken(), schedule.getId(),nodeAllocationController.isConfirmWantSuspended());
			messagesBean.addMessages(response);
			if (detailSchedule != null && schedule.getId() == detailSchedule.getSchedule().getId()) {
				Response<ScheduleDetail> detailResponse = serverFacade.findScheduleDetail(loginController.getSessionToken(), schedule.getId());
				if (detailResponse.isOk()) {
					detailSchedule = detailResponse.getBean();
				} else {
					messagesBean.addMessages(detailResponse);
				}
			}
			// The started message names the schedule by the description in the response bean,
			// added only for an ok response.
			if (response.isOk()) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, SCHEDULE_STARTED_MSG).addParam(((Schedule)response.getBean()).getDescription()));
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Handles tab view change events.
	 * @param event containing the tabview and inside which tab it is used
	 */
	public void onDetailTabChange(TabChangeEvent<TabView> event) {
		// Records the tab and its index, then asks PrimeFaces to re-render the schedule table.
		setActiveTab((TabView) event.getComponent(), event.getTab().getId());

		PrimeFaces.current().ajax().update(new String[] { "tableForm:scheduleListTable" });
	}

	/**
	 * Sets the activeTabId and activeTabIndex properties.
	 * @param tabId
	 */
	private void setActiveTab(TabView tabView, String tabId) {
		activeTabId = tabId;
		// activeTabId and activeTabIndex are always written together so they describe the same
		// tab.
		activeTabIndex = GuiUtils.getTabIndexByTabIdSafe(tabView, tabId);
	}

	// TASK CONTROLLER

	/**
	 * This method is called when the section is activated. It binds the task data to the detailed and the updatable schedule.
	 */
	@Override
	public void onSectionActivated() {
		// Each binding runs only when the task controller already holds that kind of data and the
		// schedule has a task, so activating the section with nothing open changes nothing.
		if (taskController.getTaskDataToDetail() != null && detailSchedule != null && detailSchedule.getSchedule().getTask() != null) { // make sure this method is safe to call at any time
			taskController.setTaskDataToDetail(detailSchedule.getSchedule().getTask(), this);
		}
		if (taskController.getTaskDataToModify() != null && updatableSchedule != null && updatableSchedule.getTask() != null) {
			taskController.setTaskDataToModify(updatableSchedule.getTask(), this);
		}
	}

	/**
	 * Applies the typed text and closes the detail; any exception is shown as a message.
	 */
	@Override
	public String actionFilter() {
		try {
			applyFilter();
			resetDetailState();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Copies the text into the edited filter, then snapshots it, so later edits to filter leave
	 * queries unchanged until the next call.
	 */
	private void applyFilter() {
		filter.setFullText(filterExpression);
		this.appliedFilter = filter.createCopy();
	}

	/**
	 * Lazy snapshot: the first query before any filter action uses a copy of the untouched filter.
	 */
	private ScheduleFilter currentFilter() {
		if (this.appliedFilter == null) {
			this.appliedFilter = filter.createCopy();
		}
		return this.appliedFilter;
	}

	/**
	 * Clearing goes through the setter so the URL handler's text is cleared too; unlike
	 * actionFilter, the detail stays open.
	 */
	public String actionResetFilter() {
		setFilterExpression(null);
		applyFilter();
		return null;
	}
	
	/**
	 * State and enabled flag flip independently, each by its own null check: from both null the
	 * call sets FAILING and TRUE, and the next call clears both. applyFilter also picks up the
	 * current typed text.
	 */
	public String actionToggleFailingOnly() {
		filter.setState(filter.getState() == null ? Trigger.State.FAILING : null);
		if (filter.getEnabled() == null) {
			filter.setEnabled(Boolean.TRUE);
		} else {
			filter.setEnabled(null);
		}
		applyFilter();
		resetDetailState();
		return null;
	}

	/**
	 * Whitespace-only text counts as blank, so it hides the label.
	 */
	public boolean isShowFilterStatusLabel() {
		return !UnicodeBlanks.isBlank(filterExpression);
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	/**
	 * Keeps the URL handler's copy of the text in step; the query filter changes only in
	 * applyFilter.
	 */
	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
		prettyUrlHandler.setFilterExpression(filterExpression);
	}

	public int getFilteredCount() {
		return filteredCount;
	}
	
	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}

	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}

	/**
	 * Opens the detail of the selected schedule and updates all sorting and filtering states to page url.
	 * @param event containing schedule
	 */
	public void rowSelectListener(SelectEvent<Schedule> event) {
		// Relies on selectedSchedule already holding the clicked row; without it nothing happens.
		if (selectedSchedule == null){
			return;
		}
		actionDetail();//detail.

		// The description becomes the URL id, the URL also takes the table's current sort and
		// filter, and the page menu is re-rendered.
		description = selectedSchedule.getDescription();
		prettyUrlHandler.setId(description);
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		prettyUrlHandler.changeUrlByFilter();

		//update page menu
		PrimeFaces.current().ajax().update(new String[] { "menuForm:scheduleMenuElementId" });

	}

	/**
	 * Closes the schedule detail.
	 * @param event
	 */
	public void rowUnselectListener(UnselectEvent<Schedule> event) {
		//close schedule detail
		actionCloseDetail();
	}

	/**
	 * Needs an open detail. Example: an enabled schedule, not onetime, with a start time, a last
	 * event that neither failed nor is running, a next event and no end time gives ACTIVE_FROM,
	 * SUCCESS, RUNNING_NEXT_EVENT. A disabled, not running schedule without start time but with a
	 * last event and an end time gives DISABLED three times, since a disabled schedule always
	 * enters the next-event block.
	 */
	public List<TimelineElement> getTimelineElements() {
		Schedule schedule = detailSchedule.getSchedule();
		List<TimelineElement> elements = new ArrayList<>();

		if (schedule.getStartTime() != null && !schedule.isOnetime()) {
			elements.add(TimelineElement.ACTIVE_FROM);
		}

		// For enabled schedules a failed last task wins over a running status; for disabled ones
		// only a running status avoids DISABLED.
		if (schedule.getLastEvent() != null) {
			if (schedule.isEnabled()) {
				if (detailSchedule.isLastTaskFailed()) {
					elements.add(TimelineElement.FAILING);
				} else if (Schedule.Status.RUNNING.equals(schedule.getStatus())) {
					elements.add(TimelineElement.RUNNING_NEXT_EVENT);
				} else {
					elements.add(TimelineElement.SUCCESS);
				}
			} else {
				if (Schedule.Status.RUNNING.equals(schedule.getStatus())) {
					elements.add(TimelineElement.RUNNING_NEXT_EVENT);
				} else {
					elements.add(TimelineElement.DISABLED);
				}
			}
		}

		if (schedule.getNextEvent() != null || !schedule.isEnabled()) {
			if (schedule.isEnabled()) {
				elements.add(TimelineElement.RUNNING_NEXT_EVENT);
			} else {
				elements.add(TimelineElement.DISABLED);
			}
		}

		if (schedule.getEndTime() != null) {
			if (schedule.isEnabled()) {
				elements.add(TimelineElement.ACTIVE_TO);
			} else {
				elements.add(TimelineElement.DISABLED);
			}
		}

		return elements;
	}

	/**
	 * Selects the schedule, opens its edit form and returns the redirect outcome for the schedule
	 * page.
	 */
	public String actionDisplayScheduleEditTab(Schedule schedule) {
		setSelectedSchedule(schedule);
		actionEdit(schedule);
		return SCHEDULE_PAGE_URL;
	}

	/**
	 * Selects the schedule, loads its detail and returns the redirect outcome for the schedule
	 * page.
	 */
	public String actionDisplayScheduleOverviewTab(Schedule schedule) {
		setSelectedSchedule(schedule);
		actionDetail();
		return SCHEDULE_PAGE_URL;
	}

	/**
	 * This method checks existence of sort field, sort order and filter at URL. Other sorting and filtering methods come
	 * before this method. But if there is something wrong in the URL or the parameter comes from outside, the
	 * exception must be caught.
	 */
	@Override
	public void actionUrl() {
		// Ensures a request DataTable, takes the description from the URL id, applies the URL sort
		// to the table and writes the filter text back into the URL. Errors become messages, and
		// the filter step after the try block still runs.
		try {
			//create Data table if null
			DataTable dt = requestScopeController.getDataTable();
			if (dt == null) {
				dt = new DataTable();
				requestScopeController.setDataTable(dt);
			}

			//sets the description from the URL id
			if (prettyUrlHandler.getId() != null) {
				description = prettyUrlHandler.getId().toString();
			}
			//sets sorting by column and order
			prettyUrlHandler.sortTable(dt);

			// filter
			syncFilterToUrl();

		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		// filter
		if (currentFilter() != null && filter.getFullText() != null) {
			// Calling currentFilter() in the condition guarantees appliedFilter is set before this
			// line writes to it; the typed text and the URL handler then take the filter's text.
			this.appliedFilter.setFullText(filter.getFullText());
			setFilterExpression(filter.getFullText());
		}
	}

	/**
	 * Drops any old filter parameter first, so a filter without text leaves none in the URL, then
	 * rewrites the URL.
	 */
	private void syncFilterToUrl() {
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_EXPRESSION_PARAM);
		if (filter.getFullText() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_EXPRESSION_PARAM,
					filter.getFullText());
		}
		prettyUrlHandler.changeUrl();
	}

	/**
	 * actionUrl must run first because it sets description from the URL id, which the lookup uses.
	 * If no schedule has that description, a warning names it and the id is removed from the URL;
	 * otherwise the detail opens.
	 */
	@Override
	public void actionDetailUrl() {
		try {
			actionUrl();

			//create Data table if null
			if (requestScopeController.getDataTable() == null) {
				DataTable dt = new DataTable();
				requestScopeController.setDataTable(dt);
			}

			//sets the selected schedule by its description
			selectedSchedule = findScheduleByDescription(description);

			if (selectedSchedule == null){
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, SCHEDULE_NOT_FOUND_MSG)
						.addParam(description));
				prettyUrlHandler.setId(null);
				prettyUrlHandler.changeUrl();
				return;
			}

			actionDetail();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * This method is called when RENDER_RESPONSE phase is reached.
	 * It serves to update the schedule detail if necessary.
	 */
	private void reloadDetail() {
		// The node selection is reset on every render, before the early return, so this also
		// happens while a form is open.
		nodeAllocationController.reset();
		// no reload without a selected schedule or while a form is open
		if (selectedSchedule == null || newFormOpen || editFormOpen) {
			return;
		}
		try {
			// The bean is stored even when null, which closes the detail (isDetailOpen turns
			// false) when the response carries no detail.
			Response<ScheduleDetail> response = serverFacade.findScheduleDetail(loginController.getSessionToken(), selectedSchedule.getId());
			messagesBean.addMessages(response);
			detailSchedule = response.getBean();
			if (detailSchedule != null) {
				taskController.setTaskDataToDetail(detailSchedule.getSchedule().getTask(), this);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * Opens the tab with the given id.
	 * @param tabId - Id of the tab.
	 */
	private void openDetailTab(String tabId) {

		// Same as setActiveTab, but reads the tab view from the request scope.
		activeTabId = tabId;
		activeTabIndex = GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getScheduleTabPanel(), tabId);
	}

	// [GETTERS AND SETTERS]

	public CronExpressionController getCronExpressionController() {
		return cronExpressionController;
	}

	public NodeSelectionBean getNodeAllocationController() {
		return nodeAllocationController;
	}

	public RunControl getRunCtrl() {
		return runCtrl;
	}

	/**
	 * Created on first access and kept, so the same model serves every later request handled by
	 * this controller.
	 */
	public LazyDataModel<Schedule> getScheduleTableModel() {
		if (scheduleTableModel == null) {
			scheduleTableModel = new ScheduleTableModel();
		}
		return scheduleTableModel;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public ScheduleDetail getDetailSchedule() {
		return detailSchedule;
	}

	public void setDetailSchedule(ScheduleDetail detailSchedule) {
		this.detailSchedule = detailSchedule;
	}

	public Schedule getUpdatableSchedule() {
		return updatableSchedule;
	}

	public boolean isDetailOpen() {
		return detailSchedule != null;
	}

	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	@Override
	public int getNumberOfMenuErrors() {
		return requestScopeController.getFailingScheduleCount();
	}

	public List<User> getUsersList() {
		return requestScopeController.getUsersList();
	}

	/**
	 * Seconds, minutes and hours in that order, each labelled through its schedule_unit_ key.
	 */
	public List<SelectItem> getIntervalUnitItems() {
		List<SelectItem> list = new ArrayList<>();
		list.add(new SelectItem(TimeUnit.SECONDS, formatMessage(UNIT_LABEL_SECONDS)));
		list.add(new SelectItem(TimeUnit.MINUTES, formatMessage(UNIT_LABEL_MINUTES)));
		list.add(new SelectItem(TimeUnit.HOURS, formatMessage(UNIT_LABEL_HOURS)));

		return list;
	}

	public ScheduleFilter getFilter() {
		return filter;
	}

	/**
	 * Maps the key "USER", upper-cased from "user", to the prefix "schedule_" for the reserved
	 * schedule keys, then appends the schedule event properties as parameters.
	 */
	@Override
	public List<ScriptVariable> getTaskVariables(){
		Map<String, String> keyPrefixMap = new HashMap<>();
		keyPrefixMap.put("user".toUpperCase(), "schedule_");

		List<ScriptVariable> prefixedScriptVariables = ScriptVariableUtils.createScriptVariables(TaskProcessor.scheduleReservedKeys, keyPrefixMap);
		prefixedScriptVariables.addAll(ScriptVariableUtils.createParameters(ScheduleServerEvent.SCHEDULE_EVENT_PROPERTIES));
		return prefixedScriptVariables;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public Schedule getSelectedSchedule() {
		return selectedSchedule;
	}

	public void setSelectedSchedule(Schedule selectedSchedule) {
		this.selectedSchedule = selectedSchedule;
	}

	public RenderPhaseListener getRenderListener() {
		return renderListener;
	}

	@Override
	public String getActiveTabId() {
		return activeTabId;
	}

	@Override
	public int getActiveTabIndex() {
		return activeTabIndex;
	}

	/**
	 * The active tab changes only through setActiveTab and openDetailTab; both setters here
	 * discard the values bound from the view.
	 */
	@Override
	public void setActiveTabId(String tabId) {
	}

	@Override
	public void setActiveTabIndex(int activeTabIndex) {
	}

	/**
	 * Shared by closing, filtering, the failing toggle, a not-found reset and a test email: clears
	 * the detail, both forms and the selection, and removes the schedule id from the URL, while
	 * updatableSchedule is kept.
	 */
	private void resetDetailState() {
		detailSchedule = null;
		editFormOpen = false;
		newFormOpen = false;
		selectedSchedule = null;
		//Change pretty URL
		prettyUrlHandler.setId(null);
		prettyUrlHandler.changeUrl();
	}

	@Override
	public AbstractEventListener.EventSourceType getEventSourceType() {
		return null;
	}

	public List<Message> getEditMessages() {
		return taskController.getEditMessages();
	}

	@Resource
	public void setTaskController(TaskEditController taskController) {
		this.taskController = taskController;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setCronExpressionController(CronExpressionController cronExpressionController) {
		this.cronExpressionController = cronExpressionController;
	}

	@Resource
	public void setScheduleAlertsController(ScheduleAlertController scheduleAlertsController) {
		this.scheduleAlertsController = scheduleAlertsController;
	}

	@Resource
	public void setNodeAllocationController(NodeSelectionBean nodeAllocationController) {
		this.nodeAllocationController = nodeAllocationController;
	}

}
