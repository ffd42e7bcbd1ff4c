/*
 * Backs the executions history page: it keeps a filter bound to the form and an applied copy,
 * feeds a lazily paged table of run records from the server facade, and drives a detail panel for
 * one execution with its tree, HTTP context, tracking rows, log tail and inspector settings. URL
 * actions read PrettyUrlHandler state into the filter and selection, while table loads and row
 * selection write sort, filters, run id and tab back into the URL. Row selection and URL handling
 * set selectedRecord and detailRecord before initDetail rebuilds the tree. Two phase listeners
 * reload unfinished records before the invoke-application and render-response phases, and
 * getProgressRerenderIds tells each poll which panels to rerender. Two static 30-second caches,
 * for latest run durations and tracking rows, are shared by every instance.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.Relation;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.inspector.JobInspector;
import com.tordarel.server.job.wrangler.WranglerTracking;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.web.gui.converter.RunRecordTypeConverter;
import com.tordarel.server.web.gui.execution.TrackingTableRow;
import com.tordarel.server.web.gui.login.AbstractPhaseListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.TrackingNode;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;
import com.tordarel.server.worker.commons.persistent.TrackingPort;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.model.SelectItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.util.json.JsonUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.StreamedContent;

/**
 * Its actionFilter, clean, actionUrl, actionDetailUrl and actionCloseDetail methods implement the
 * listed interfaces; loginController, serverFacade, messagesBean and requestScopeController come
 * from AbstractBean.
 */
public class ExecutionsController extends AbstractBean implements ActionFilterable, Cleanable, UrlActionHandler {
	
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ExecutionsController.class);
	
	// maximum total length of the status labels listed in the filter label
	private static final int MAX_STATUS_LABEL_LENGTH = 13;

	public static final String CONTROLLER_NAME = "executionsCtrl";
	public static final String VIEW_PATH = "/gui/executions.xml"; 
	/**
	 * The value of this configuration property is parsed with Integer.parseInt in
	 * getMaxViewableFileSize, so it must hold a decimal int.
	 */
	public static final String MAX_VIEWABLE_FILE_SIZE_PROPERTY = "webGui.maxViewableFileSize";
    /**
     * Tab ids compared with selectedDetailTab and with the ids of tab change events; the inspector
     * id switches the rerender target in getProgressRerenderIds.
     */
    public static final String TAB_BASIC_INFO = "execDetailTabBasicInfo";
    public static final String TAB_INSPECTOR = "execDetailTabInspector";

    /**
     * Message keys handed to Message.createKeyMsg or formatMessage, not literal text.
     */
    private static final String LAST_SUCCESS_GRAPH_RUN_ERROR_KEY = "MSG_LAST_SUCCESS_GRAPH_RUN_ERROR";
	private static final String NUMBER_SELECTED_RESULTS_KEY = "MSG_NUMBER_SELECTED_RESULTS";
	private static final String RUN_RECORD_ID_NOT_FOUND_KEY = "MSG_RUN_RECORD_ID_NOT_FOUND";
	private static final String RUN_RECORD_ID_NOT_NUMBER_KEY = "MSG_RUN_RECORD_ID_NOT_NUMBER";
	private static final String POLLING_ENABLED_KEY = "MSG_POLLING_ENABLED";
	private static final String POLLING_DISABLED_KEY = "MSG_POLLING_DISABLED";
    private static final String JOB_INSPECTOR_CONFIG_ERROR_KEY = "MSG_CANNOT_CREATE_JOB_INSPECTOR_CONFIGURATION";
	
	
	/**
	 * Static, so durations are shared across all sessions; lookups match on RunRecordFilter
	 * equality, and the time span passed is 30000 ms.
	 */
	private static final TemporaryContainer<RunRecordFilter, Long> latestDurationCache = new TemporaryContainer<>(TimeUnit.SECONDS.toMillis(30));
	/**
	 * Keyed by run id; findDurationOfLatestJobRun is not involved, only getTrackingTableRows
	 * writes here, and only for graphs with an end time.
	 */
	private static final TemporaryContainer<Long, List<TrackingTableRow>> trackingRowsCache = new TemporaryContainer<>(TimeUnit.SECONDS.toMillis(30));

	
	/**
	 * URL query parameter names: syncFiltersToUrl writes one per set filter field and clean()
	 * resets each field whose parameter is absent, so both methods must cover the same set.
	 */
	private static final String FILTER_RUN_ID_PARAM = "filterRunId";
	private static final String FILTER_EXECUTED_BY_PARAM = "filterExecutedBy";
	private static final String FILTER_SANDBOX_PARAM = "filterSandbox";
	private static final String FILTER_FILE_PARAM = "filterFile";
	private static final String FILTER_DATE_FROM_PARAM = "filterDateFrom";
	private static final String FILTER_DATE_TO_PARAM = "filterDateTo";
	private static final String FILTER_SCHEDULE_ID_PARAM = "filterScheduleId";
	private static final String FILTER_EVENT_LISTENER_ID_PARAM = "filterEventListenerId";
	private static final String FILTER_STATUS_PARAM = "filterStatus";
	private static final String FILTER_NESTED_JOBS_PARAM = "filterNestedJobs";
	private static final String FILTER_ERROR_MESSAGE_PARAM = "filterErrorMessage";
	
    /**
     * Maps the tab index kept in the URL to a tab id; an index outside 0 to 3 gives a null id.
     */
    private static final Map<Integer, String> TAB_IDS_BY_INDEX = ImmutableMap.of(
        0, TAB_BASIC_INFO,
        1, TAB_INSPECTOR,
        2, "execDetailTabTracking",
        3, "execDetailTabLogFile");

    private ExecutionTreeController treeController;

	/**
	 * selectedRecord is the table row; detailRecord is the run shown in the detail panel and may
	 * be another run of the same tree, picked through actionDisplayAscendantRunRecord or a detail
	 * id in the URL.
	 */
	private RunRecord selectedRecord;
	private RunRecord detailRecord;
	/**
	 * Lazily filled by getDetailRecordParent and getDetailRecordRoot; setDetailRecord clears both,
	 * applyDetailRecord clears only the parent.
	 */
	private RunRecord detailParentRecord;
	private RunRecord detailRootRecord;

	private HttpInvocationRecord detailHttpContextRecord;
	/**
	 * Transient fields are skipped when the bean is serialized, so they can be null after the
	 * session is restored.
	 */
	private transient Schedule schedule;
	private transient EventListenerDetail detailEventListener;
	
	/**
	 * filter is edited by the form; appliedFilter is the copy every table query uses, replaced
	 * only by actionFilter, actionResetFilter, clean and the job history action.
	 */
	private RunRecordFilter filter;
	private RunRecordFilter appliedFilter;
	
	// index and id of the tab shown in the execution detail
	private int selectedDetailTabIndex;
	private String selectedDetailTab;
	
	private boolean filterExpanded = true;
	private List<SelectItem> relationSelectItems;
	private boolean whiteSpaceEntitiesDisplayed; // whether to show white-space entities or not
	private boolean showWhitespaceHttp; // whether to show white-space nodes of HTTP graph
	private boolean pollEnabled = true; 
	/**
	 * Starts equal to pollEnabled, that is true; actionSwitchPolling keeps the two in step.
	 */
	private boolean pollDetailRefreshEnabled = pollEnabled;
	/**
	 * One-shot flag raised by setPollDetailRefreshEnabled(true) and cleared by each
	 * getProgressRerenderIds call.
	 */
	private boolean refreshRequested;
	/**
	 * Snapshots from the previous poll, so getProgressRerenderIds can still rerender once more
	 * after a run has just stopped.
	 */
	private RunRecord previousSelectedRecord;
	private RunRecordView previousTreeRootExecution;

	
	/**
	 * Created on first getTableModel call.
	 */
	private PagedLazyDataModel<RunRecord> tableModel;
	/**
	 * -1 means unknown or failed; 0 means an empty log.
	 */
	private long executionLogFileSize = -1;
	private String executionLogFileContent;
	/**
	 * Run whose log is cached in executionLogFileContent; setting it to 0 makes the next render
	 * read the log again.
	 */
	private long loggedRunId;
	private int pageSize = DEFAULT_PAGE_SIZE;
	/**
	 * Temporary zip produced by actionDownloadTreeLogsPackage; deleteExecutionTreeLogsFile removes
	 * the file before a new one is made.
	 */
	private TempFileContent executionTreeLogsArchive;
	/**
	 * Set by initDetail when the root of the detail tree has not stopped.
	 */
	private boolean rootRunning;
	// force refresnh at least once for detail that has changes as their status change
	private boolean detailRefreshNeeded;
	
    /**
     * Set by onTabChange and used to choose the rerender id in getProgressRerenderIds.
     */
    private boolean inspectorTabSelected;
	private transient JobInspector jobInspectorConfiguration;

	/**
	 * The constructor registers this controller as its clean listener, so clean() receives the
	 * query parameters.
	 */
	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();
    /**
     * Exposed by getRenderListener and getActionsListener for registration with the view.
     */
    private RenderPhaseListener renderListener = new RenderPhaseListener();
    private ActionPhaseListener actionsListener = new ActionPhaseListener();
	
	private RunJobController runJobController;
	
	private ServerConfiguration cloverConfiguration;

	// set after a job run until the new execution is running or finished
	private boolean pendingDetailUpdate;

	/**
	 * Filters must exist before any URL handling, since clean() and syncFiltersToUrl read and
	 * write filter directly.
	 */
	public ExecutionsController() {
		super();
		initFilters();
		prettyUrlHandler.addCleanListener(this);
	}

	/**
	 * Re-initializes the detail once the execution awaited after a job run is running or finished.
	 */
	public void pollListener() {
		// Reads the field once so the null check and the status check below use the same record.
		RunRecord currDetailRecord = detailRecord;
		
		if (currDetailRecord == null) {
			return;
		}
		
		// pendingDetailUpdate is raised by actionRunJob while the new run is still queued;
		// refreshDetailRecord reloads the record each render, so its status eventually turns
		// running or finished and the detail is rebuilt just once.
		if (pendingDetailUpdate && currDetailRecord.getStatus().isRunningOrFinished()) {
			pendingDetailUpdate = false;

			initDetail();
			
            // Updates the hierarchy container through AJAX so the rebuilt tree appears without a
            // full page reload.
            PrimeFaces.current().ajax().update(new String[] { ":executionHierarchyContainer" });
		}
	}
	
	// refreshes the detail record before the response is rendered
    private class RenderPhaseListener extends AbstractPhaseListener {

        private static final long serialVersionUID = 1L;

        /**
         * Reloads an unfinished detail record so the rendered page shows its current status.
         */
        @Override
        public void beforePhase(PhaseEvent event) {
            refreshDetailRecord();
        }

        @Override
        public PhaseId getPhaseId() {
            return PhaseId.RENDER_RESPONSE;
        }

    }

    // refreshes the selected record before the application is invoked
    private class ActionPhaseListener extends AbstractPhaseListener {

        private static final long serialVersionUID = 1L;

        /**
         * Reloads an unfinished selected record before action methods read it.
         */
        @Override
        public void beforePhase(PhaseEvent event) {
            refreshSelectedRecord();
        }

        @Override
        public PhaseId getPhaseId() {
            return PhaseId.INVOKE_APPLICATION;
        }

    }

	/**
	 * Table model for run records: count and each page come from the facade under appliedFilter,
	 * and row keys are run ids as strings.
	 */
	private class RunRecordLazyModel extends PagedLazyDataModel<RunRecord> {

        private static final long serialVersionUID = 1L;
		
		@Override
		public String getRowKey(RunRecord runRecord) {
			return String.valueOf(runRecord.getId());
		}
		
		@Override
		public RunRecord getRowData(String key) {
			// Searches only the rows of the current page, so a key from another page yields null.
			for (RunRecord runRecord : getCurrentPage()) {
				if (Objects.equals(key, String.valueOf(runRecord.getId()))) {
					return runRecord;
				}
			}
			return null;
		}
		
		@Override
		protected int count() {
			try {
				return serverFacade.findRunRecordsCount(loginController.getSessionToken(), appliedFilter);
			} catch (Exception e) {
				messagesBean.addMessage(e);
				return 0;
			}
		}
		
		@Override
		protected List<RunRecord> loadPage(int first, int pageSize, String sortField, boolean sortDescending) {
			try {
				// Queries with a fresh copy of the applied filter and the order built from the
				// table's sort state.
				List<RunRecord> records = serverFacade.findRunRecords(
						loginController.getSessionToken(), copyCurrentFilter(),
						buildRunRecordOrder(sortField, sortDescending), first, pageSize);
				// Each page load writes the current sort and filters back into the URL, so the
				// address always matches what the table shows.
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				syncFiltersToUrl();
				return records;
			} catch (Exception e) {
				messagesBean.addMessage(e);
				return Collections.emptyList();
			}
		}
		
	}
	
	private RunRecordFilter copyCurrentFilter() {
		return appliedFilter.createCopy();
	}
	
	/**
	 * A blank sort field sorts by id descending; otherwise valueOf needs the exact OrderBy
	 * constant name and throws IllegalArgumentException for any other text.
	 */
	private RunRecordOrder buildRunRecordOrder(String sortField, boolean sortDescending) {
		if (UnicodeBlanks.isBlank(sortField)) {
			return new RunRecordOrder(RunRecordOrder.OrderBy.id, true);
		}
		RunRecordOrder order = new RunRecordOrder(RunRecordOrder.OrderBy.valueOf(sortField), sortDescending);
		// Any non-id order gets id descending as a second key, so rows with equal values keep a
		// fixed order between pages; sorting by status ascending, for example, becomes status
		// ascending then id descending.
		if (order.getOrderBy() != RunRecordOrder.OrderBy.id) {
			order.setNextOrder(new RunRecordOrder(RunRecordOrder.OrderBy.id, true));
		}
		return order;
	}
	
	public LazyDataModel<RunRecord> getTableModel() {
		if (tableModel == null) {
			tableModel = new RunRecordLazyModel();
		}
		return tableModel;
	}
	
	/**
	 * Uses the selectedRecord field rather than the event; setting the detail first also clears
	 * the cached root and parent, and a null selection leaves the detail cleared.
	 */
	public void rowSelectListener(SelectEvent<RunRecord> event){
	    setDetailRecord(selectedRecord);
		if (selectedRecord == null) {
			return;
		}
		
	    // The row's id becomes the main URL id and any detail id is dropped without a redirect,
	    // because the sort change and syncFiltersToUrl below update the URL anyway.
	    prettyUrlHandler.setId(selectedRecord.getId());
		setDetailIdParam(null, false);
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		
	    // The tab check and URL sync run before initDetail, which builds the tree for the new
	    // detail.
	    ensureWranglerTab();
		syncFiltersToUrl();
	    
		initDetail();
	}
	
	public void rowUnselectListener(UnselectEvent<RunRecord> event) {
        clearSelection();
	}
	
	public void actionToggleFilterPanel() {
		setFilterExpanded(!isFilterExpanded());
	}
	
	/**
	 * One item per cluster node, using the node id as both value and label.
	 */
	public List<SelectItem> getAvailableClusterNodesList() {
		List<SelectItem> nodeIds = new ArrayList<SelectItem>();
		for (NodeInfoHolder node: getClusterInternalStatus().getClusterNodes()) {
			nodeIds.add(new SelectItem(node.getNodeId()));
		}
		return nodeIds;
	}
	
	public boolean isClusterEnabled() {
		return this.requestScopeController.isClusterEnabled();
	}
	
	private void initFilters() {
		filter = new RunRecordFilter();
        // set filter to show executions without parent by default
        filter.setHasParent(false);
        this.appliedFilter = filter.createCopy();
	}
	
	public List<Result> getStatusList() {
		return Result.getResultsSorted();
	}
	
	/**
	 * Lists the selected status labels when their summed length, commas not counted, is at most
	 * 13; for example labels of 5 and 6 characters give "A, B" text of 11 letters, while 14
	 * letters or more switch to the count message.
	 */
	public String getStatusListLabel() {
		String label = "";
		if (filter != null && filter.getStatusList() != null && filter.getStatusList().size() != 0) {
			int totalStatusLength = filter.getStatusList().stream()
					.map(status -> status.getLabel())
					.mapToInt(status -> status.length())
					.sum();
			if (totalStatusLength > MAX_STATUS_LABEL_LENGTH) {
				label = formatMessage(NUMBER_SELECTED_RESULTS_KEY, filter.getStatusList().size());
			} else {
				label = filter.getStatusList().stream()
						.map(status -> status.getLabel())
						.collect(Collectors.joining(", "));
			}
		}
		return label;
	}
	
	/**
	 * Always lists every selected label; null when no status is selected, so no tooltip shows.
	 */
	public String getStatusListToolTip() {
		String tooltip = null;
		if (filter != null && filter.getStatusList() != null && !filter.getStatusList().isEmpty()) {
			tooltip = filter.getStatusList().stream()
					.map(status -> status.getLabel())
					.collect(Collectors.joining(", "));
		}
		return tooltip;
	}
	
	public List<SelectItem> getRelationRunIdList() {
		// Built once per controller, since the Relation values do not change.
		if (relationSelectItems == null) {
			relationSelectItems = new ArrayList<SelectItem>();
			for(Relation relation: Relation.values()) {
				relationSelectItems.add(new SelectItem(relation, relation.getText()));
			}
		}
		return relationSelectItems;
	}
	
	public boolean isRenderDetail() {
		return detailRecord != null;
	}
	
	/**
	 * Fetches the user list from the facade on every call; the leading item with a null value lets
	 * the form clear the user.
	 */
	public List<SelectItem> getUsersList() {
		List<User> allUsers = serverFacade.getUsersList(loginController.getSessionToken());
		List<SelectItem> itemList = new ArrayList<SelectItem>();
		itemList.add(new SelectItem(null, ""));
		for (User user: allUsers) {
			itemList.add(new SelectItem(user, user.getUsername()));
		}
		return itemList;
	}
	
	/**
	 * Items carry the converter's values with its keys as labels, after a blank first item.
	 */
	public List<SelectItem> getExecTypeFiltersList() {
		Map<String, ?> types = RunRecordTypeConverter.execTypeFilters;
		List<SelectItem> itemList = new ArrayList<SelectItem>();
		itemList.add(new SelectItem(null, ""));
		for (Map.Entry<String, ?> entry : types.entrySet()) {
			itemList.add(new SelectItem(entry.getValue(), entry.getKey()));
		}
		return itemList;
	}
	
	/**
	 * Switches the detail to another run of the tree without changing selectedRecord; the cached
	 * root is kept, only the parent is cleared.
	 */
	public String actionDisplayAscendantRunRecord(Long runId) {
		try {
	        Response<RunRecord> response = this.requestScopeController.getExecution(runId, true);
			RunRecord record = response.getBean();
			if (record != null) {
				applyDetailRecord(record);
				// Redirects so the URL carries the new detail id, then marks that run in the tree.
				setDetailIdParam(runId, true);
                treeController.selectRunId(runId);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	
	/**
	 * Keeps only the job file and sandbox from the current filter, resets every other field, hides
	 * nested runs and leaves the view through a redirect outcome.
	 */
	public String actionDisplayJobInExecutionsHistory(){
		String file = filter.getJobFile();
        String sandbox = filter.getSandboxName();
		filter = new RunRecordFilter();
        filter.setJobFile(file);
        filter.setSandboxName(sandbox);
        filter.setHasParent(false);
        this.appliedFilter = filter.createCopy();
        detailRecord = null;
        return MenuController.Section.executions.getViewIdWithRedirect();
    }

	public void initDetail() {
        // Both flags are reset first, so a failed root lookup leaves them false.
        detailRefreshNeeded = false;
		rootRunning = false;
		treeController.clearDetailTree();
		if (detailRecord != null) {
			RunRecord detailRootRecord = getDetailRecordRoot();
			if (detailRootRecord != null) {
				// The tree decision is based on selectedRecord, not on the detail record, so
				// viewing a leaf of a selected parent keeps the tree.
				if (needsDetailTree(selectedRecord)) {
					// if we are not viewing the root, mark it in the tree
					Long selectedRunId = detailRecord.getId() == detailRootRecord.getId() ? null : detailRecord.getId();
                    treeController.clearSelection();
                    treeController.initDetailTree(detailRootRecord, selectedRunId);
				}
				
				if (!detailRootRecord.getStatus().isStop()) {
					rootRunning = true;
					// carry the details refresh automatically until the record becomes stoppped and after that reset it until the next rowselect event
                    detailRefreshNeeded = true;
				}
			}
			// Runs even when no root was found, so REST runs still get their HTTP context.
			loadHttpContext(detailRecord);
		}
	}

	/**
	 * A null record is ignored and leaves the current detail in place.
	 */
	private void applyDetailRecord(RunRecord record) {
		if (record != null) {
			detailRecord = record;
			detailParentRecord = null;
			loadHttpContext(record);
		}
	}
	
	private void setDetailIdParam(Long runId, boolean redirect) {
		if (runId == null) {
		    prettyUrlHandler.setDetailId(null);
		} else {
			// The detail id is kept only when it differs from the main URL id: with id 42, run 42
			// clears the detail id and run 57 stores 57.
			if (runId.toString().equals(String.valueOf(prettyUrlHandler.getId()))) {
			    prettyUrlHandler.setDetailId(null);
			} else {
			    prettyUrlHandler.setDetailId(runId);
			}
		}
        // Without redirect only the handler state changes; the caller writes the URL later.
        if (redirect) {
            prettyUrlHandler.changeUrl();
        }
	}
	
	private void loadHttpContext(RunRecord record) {
		// Only REST jobs have an HTTP context; for other types the field keeps whatever it held.
		if (record.getJobType() == JobType.RESTJOB) {
			// A stopped run that already carries its context reuses it; in all other cases the
			// facade is asked and its messages are shown.
			if (record.getStatus().isStop() && record.getHttpContextRecord() != null) {
				detailHttpContextRecord = record.getHttpContextRecord();
			} else {
				try {
					Response<HttpInvocationRecord> response = serverFacade.findHttpInvocationRecord(loginController.getSessionToken(), record);
					detailHttpContextRecord = response.getBean();
					messagesBean.addMessages(response);
				} catch (Exception e) {
					messagesBean.addMessage(e);
				}
			}
		}
	}
	
	private void refreshDetailRecord() {
		// Stopped records are not reloaded, so a finished detail costs no request per render.
		if (detailRecord != null && !detailRecord.getStatus().isStop()) {
		    Response<RunRecord> response = this.requestScopeController.getExecution(detailRecord.getId(), true);
		    
			// A null bean from the lookup keeps the previous record.
			if (response.getBean() != null) {
				detailRecord = response.getBean();
			}
			// force the log to be read again
			loggedRunId = 0;
		}
	}
	
	private void refreshSelectedRecord() {
	    // Same rule as refreshDetailRecord, applied to the table selection.
	    if (selectedRecord != null && !selectedRecord.getStatus().isStop()) {
	        Response<RunRecord> response = requestScopeController.getExecution(selectedRecord.getId(), true);
            
            if (response.getBean() != null) {
                selectedRecord = response.getBean();
            }
	    }
	}
	
	
	public String actionRestartJobDialogOpen() {
		// Reset before init so nothing from the dialog's previous use remains.
		runJobController.reset();
		runJobController.init(detailRecord);
		return null;
	}
	
	public String actionRunJob() {
		// A null id means no run was started, and then nothing else changes.
		Long runId = runJobController.actionRunJob();
		if (runId != null) {
	        try {
	            selectExecution(runId);
	            // Raised when the new run is not yet running or finished, so pollListener rebuilds
	            // the detail once it is.
	            pendingDetailUpdate = detailRecord != null && !detailRecord.getStatus().isRunningOrFinished();
	            
	            prettyUrlHandler.setId(runId);
	            prettyUrlHandler.changeUrl();
	        } catch (Exception e) {
	        	messagesBean.addMessage(e);
	        }

            // scrollToRun moves the table to the new run's page, and the detail is built only when
            // the run was found under the applied filter.
            if (scrollToRun(runId)) {
                initDetail();
            }
            
            // Rerenders the table, the right panel and the poll form whether or not the steps
            // above succeeded.
            PrimeFaces.current().ajax().update(new String[] { "tableForm:executionsListTable", ":rightContent", ":execHistoryPollForm" });
		}
		
		return null;
	}
	
	public String actionForceJobExecution() {
		try {
			// A missing detail record is thrown so the shared catch below reports it.
			if (detailRecord == null) {
				throw new CloverServerException("Attempt to force null job");
			}
			Response response = serverFacade.forceJobExecution(loginController.getSessionToken(), detailRecord.getId());
			// setMessages replaces any messages already queued, rather than adding to them.
			messagesBean.setMessages(response.getMessages());
			insertExecutionLinks();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	    return null;
	}
	
	private boolean needsDetailTree(RunRecord rec) {
		// A null record never needs the tree.
		if (rec == null) {
			return false;
		}
		boolean hasChildren = rec.isHasChildren();
		boolean isChild = rec.getParentRunId() != null;
		Result resultStatus = rec.getStatus();
		// master jobs that are not finished also get the tree
		boolean isMasterJob = (resultStatus == null || !resultStatus.isStop() || resultStatus == Result.UNKNOWN)
				&& rec.getExecutionType() == RunRecord.ExecutionType.MASTER;
		return hasChildren || isChild || isMasterJob;
	}
		
	public boolean isRenderDetailTree() {
		if (!this.isRenderDetail()) {
			return false;
		}
		return needsDetailTree(selectedRecord);
	}
	
	
	@Override
	public String actionFilter() {
        // With nested jobs shown or a run id given, hasParent becomes null instead of true, so the
        // applied filter does not ask for child runs only; the form's filter keeps its value.
        appliedFilter = filter.createCopy();
        if (Boolean.TRUE.equals(appliedFilter.getHasParent()) || appliedFilter.getRunId() != null) {
        	appliedFilter.setHasParent(null);
        }
        // The old selection may not match the new filter, so it is cleared.
        clearSelection();
		return null;
	}
	
	public String actionResetFilter() {
		filter = new RunRecordFilter();
        // reset filter to show executions without parent by default
        filter.setHasParent(false);
        appliedFilter = filter.createCopy();
		clearSelection();
        // The schedule and event listener shown beside the filter are dropped with it.
        schedule = null;
        detailEventListener = null;
		return null;
	}

	/**
	 * Kills the job of the detail record.
	 */
	public String actionKillJob() {
		try {
			RunRecord execution = detailRecord;
			if (execution == null) return null;
			Response<?> response = serverFacade.killJob(loginController.getSessionToken(), execution.getId());

			messagesBean.addMessages(response);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		// Rebuilt after the kill call even when it failed, so the tree and running flag reflect
		// the latest state.
		initDetail();
		return null;
	}

	/**
	 * Kills all jobs with the sandbox and job file of the detail record.
	 */
	public String actionKillJobsByName() {
		try {
			RunRecord execution = detailRecord;
			if (execution == null) return null;
			// Kills every job with the same sandbox code and job file as the detail record.
			JobFilter filter = new JobFilter();
			filter.setSandboxCode(execution.getSandboxCode());
			filter.setJobFile(execution.getJobFile());
			Response<?> response = serverFacade.killJobs(loginController.getSessionToken(), filter);
			messagesBean.addMessages(response);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		initDetail();
		return null;
	}
	
	/**
	 * Kills all jobs in the execution group of the detail record.
	 */
	public String actionKillJobsByExecutionGroup() {
		try {
			RunRecord execution = detailRecord;
			if (execution == null) return null;
			// Kills every job sharing the detail record's execution group.
			JobFilter filter = new JobFilter();
			filter.setExecutionGroup(execution.getExecutionGroup());
			Response<?> response = serverFacade.killJobs(loginController.getSessionToken(), filter);
			messagesBean.addMessages(response);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		initDetail();
		return null;
	}
	
	@Override
	public void actionCloseDetail() {
		// Clears both the controller state and the table's own selection, so no row stays
		// highlighted.
		clearSelection();
		clearDataTableSelection();
	}
	
	// the log is downloaded by redirecting to the log download URL
	public String actionDownloadLogFile(long runId, boolean allParts) {
		try {
			// The runId and zip query values choose the run and whether all log parts are bundled.
			String url = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/downloadLog?runId=" + runId + "&zip=" + allParts;
		    // redirect sends the browser to the download URL; an IOException here is logged and
		    // reported.
		    FacesContext.getCurrentInstance().getExternalContext().redirect(url);
		} catch (IOException e) {
			LOGGER.error("Cannot download log file", e);
			messagesBean.addMessage(e);
		}
	    return null;
	}
	
    public void actionDownloadTreeLogsPackage(long rootRunId) {
        try {
        	// Removes any earlier archive first, so at most one temporary file is kept per
        	// controller.
        	deleteExecutionTreeLogsFile();
        	Response<File> logsFileResponse = serverFacade.collectExecutionTreeLogs(loginController.getSessionToken(), rootRunId);
            // A failed response leaves no archive and shows the facade's messages.
            if (logsFileResponse.isOk()) {
            	executionTreeLogsArchive = new TempFileContent(logsFileResponse.getBean(), "application/zip");
            } else {
                messagesBean.addMessages(logsFileResponse);
            }
        } catch (Exception e) {
        	// On an exception the archive is dropped again so no half-made file is kept.
        	deleteExecutionTreeLogsFile();
        	messagesBean.addMessage(e);
        }
    }
    
    private void deleteExecutionTreeLogsFile() {
    	if (executionTreeLogsArchive != null) {
    		FileUtils.deleteQuietly(executionTreeLogsArchive.getTempFile());
    		executionTreeLogsArchive = null;
		}
    }
	
	private void clearSelection() {
		this.setSelectedRecord(null);
		detailRecord = null;
		prettyUrlHandler.setId(null);
		// Redirecting writes the cleared ids into the URL right away.
		setDetailIdParam(null, true);
	}
	
	@Override
	public void actionUrl() {
		try {
			// Loads the schedule and event listener named by the filter before the selection, so
			// the page shows them even when no run is selected.
			prettyUrlHandler.clearUnusedParams();
			loadScheduleFromFilter();
			loadEventListenerFromFilter();
			// A run id filter takes precedence: the URL id is then not used for selection.
			if (filter.getRunId() == null) {
				if (prettyUrlHandler.getId() != null) {
					try {
						selectExecution(Long.parseLong(prettyUrlHandler.getId().toString()));
						// The tab index from the URL is mapped to a tab id, which may be null for
						// an unknown index.
						selectedDetailTabIndex = prettyUrlHandler.getActiveTabIndex();
						selectedDetailTab = TAB_IDS_BY_INDEX.get(selectedDetailTabIndex);
						ensureWranglerTab();
					} catch (NumberFormatException e){
					    LOGGER.error("Could not parse run ID", e);
					} catch (RunRecordNotFoundException e) {
					    // ignore the run record does not exist any more in DB
					}
				} else {
				    setDetailRecord(null);
				}
			}
            
			// The data table is created on demand because it may not exist yet while URL actions
			// run.
			prettyUrlHandler.sortTable(getOrCreateDataTable());
			prettyUrlHandler.queryParamFromActiveTabIndex();
			syncFiltersToUrl();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}
	
	@Override
	public void actionDetailUrl() {
	    try {
	        actionUrl();
	        
	        // Positions the table on the page of the URL's run; if the run is not in the filtered
	        // list the detail is closed and nothing more is loaded.
	        if (!scrollToRun(currentRunIdFromUrl())) {
	            return;
	        }

	        // A detail id in the URL can show a run other than the selected one; initDetail then
	        // rebuilds the tree.
	        loadDetailFromUrl(prettyUrlHandler.getDetailId());
	        
            initDetail();
	    } catch (NumberFormatException e) {
	        // occurs in case id is something other than number from BE
	        messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, RUN_RECORD_ID_NOT_NUMBER_KEY).addParam(prettyUrlHandler.getId().toString()));
	    } catch (Exception e) {
	        messagesBean.addMessage(e);
	    }
	}

	/**
	 * Retrieves information about selected execution and sets it as selected and detail record 
	 */
    private void selectExecution(long runId) {
        Response<RunRecord> response = requestScopeController.getExecution(runId, true);
        RunRecord record = response.getBean();
        setSelectedRecord(record);
        setDetailRecord(record);
    }
    
    /**
     * The URL id wins over the filter's run id; a non-numeric URL id throws NumberFormatException
     * to the caller.
     */
    private Long currentRunIdFromUrl() {
        Long selectedRunId = null;
        if (prettyUrlHandler.getId() != null) {
            selectedRunId = Long.parseLong(prettyUrlHandler.getId().toString());
        } else {
            selectedRunId = filter.getRunId();
        }
        
        return selectedRunId;
    }
    
    private void loadDetailFromUrl(String detailId) {
        if (detailId != null) {
            // Long.valueOf throws NumberFormatException for a non-numeric detail id.
            Long detailRunId = Long.valueOf(detailId);
            // Forces a fresh fetch when the selected run is unfinished or missing; a stopped
            // selection lets the lookup reuse its result.
            boolean refresh = selectedRecord != null ? !selectedRecord.getStatus().isStop() : true;
            Response<RunRecord> response = requestScopeController.getExecution(detailRunId, refresh);
            if (response.getBean() != null) {
                applyDetailRecord(response.getBean());
            }
        }
    }
	
	private boolean scrollToRun(Long runId) {
	    DataTable dataTable = getOrCreateDataTable();
        
        RunRecordOrder order = buildRunRecordOrder(prettyUrlHandler.getSortField(), prettyUrlHandler.getSortOrder().isDescending());
        // Finds the run's position in the list under the applied filter and the URL's sort; -1
        // means the run is not in that list.
        int indexOfRunRecord = serverFacade.findRunRecordIndex(loginController.getSessionToken(), appliedFilter, order, runId);
        if (indexOfRunRecord == -1) {
            messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, RUN_RECORD_ID_NOT_FOUND_KEY).addParam(runId.toString()));
            actionCloseDetail();
            return false;
        }

        // The page start is always a multiple of DEFAULT_PAGE_SIZE: with a page size of 20, index
        // 57 gives page 2 and first row 40.
        int page = indexOfRunRecord / DEFAULT_PAGE_SIZE;
        dataTable.setFirst(page * DEFAULT_PAGE_SIZE);
        return true;
	}
    
    /**
     * Stores a new table in request scope when none exists, so later calls in the same request
     * reuse it.
     */
    private DataTable getOrCreateDataTable() {
        DataTable dataTable = requestScopeController.getDataTable();
        if (dataTable == null) {
            dataTable = new DataTable();
            requestScopeController.setDataTable(dataTable);
        }
        
        return dataTable;
    }
	
	
	private void loadScheduleFromFilter() {
		// A failed lookup shows the facade's messages; a successful lookup without a bean shows a
		// not-found warning with the id.
		if (filter != null && filter.getScheduleId() != null) {
			Response<ScheduleDetail> scheduleDetailResp = serverFacade.findScheduleDetail(loginController.getSessionToken(), filter.getScheduleId());
			if (scheduleDetailResp.isOk()) {
				ScheduleDetail scheduleDetail = scheduleDetailResp.getBean();
				if (scheduleDetail != null) {
					schedule = scheduleDetail.getSchedule();
				} else {
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_SCHEDULE_NOT_FOUND").addParam("ID=" + filter.getScheduleId()));
				}
			} else {
				messagesBean.addMessages(scheduleDetailResp);
			}
		}
	}

	private void loadEventListenerFromFilter() {
		if (filter != null && filter.getEventListenerId() != null) {
			EventListenerFilter eventListenerFilter = new EventListenerFilter();
			eventListenerFilter.setId(filter.getEventListenerId());
			// Looks up the listener by id with offset 0 and takes the first match; a failed or
			// empty result shows the response's messages instead.
			Response<List<EventListenerDetail>> eventListenerDetailResp = serverFacade.findEventListenersDetail(loginController.getSessionToken(), eventListenerFilter, null, 0, -1);
			if (eventListenerDetailResp.isOk() && eventListenerDetailResp.getBean() != null && eventListenerDetailResp.getBean().size() > 0) {
				detailEventListener = eventListenerDetailResp.getBean().get(0);
			} else {
				messagesBean.addMessages(eventListenerDetailResp);
			}
		}
	}
	
	/**
	 * Each parameter is removed and then written only if its field is set, so cleared fields
	 * disappear from the URL; it reads the form's filter, not the applied one.
	 */
	private void syncFiltersToUrl() {
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-dd-MM-HH-mm-ss");
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_RUN_ID_PARAM);
		if (filter.getRunId() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_RUN_ID_PARAM, filter.getRunId());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_EXECUTED_BY_PARAM);
		if (filter.getExecutedBy() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_EXECUTED_BY_PARAM, filter.getExecutedBy().getUsername());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_SANDBOX_PARAM);
		if (!UnicodeBlanks.isBlank(filter.getSandboxName())) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_SANDBOX_PARAM, filter.getSandboxName());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_FILE_PARAM);
		if (!UnicodeBlanks.isBlank(filter.getJobFile())) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_FILE_PARAM, filter.getJobFile());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_DATE_FROM_PARAM);
		if (filter.getDateFrom() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_DATE_FROM_PARAM, dateFormat.format(filter.getDateFrom()));
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_DATE_TO_PARAM);
		if (filter.getDateTo() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_DATE_TO_PARAM, dateFormat.format(filter.getDateTo()));
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_STATUS_PARAM);
		if (filter.getStatusList() != null &&  filter.getStatusList().size() > 0) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_STATUS_PARAM, filter.getStatusesString());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_NESTED_JOBS_PARAM);
		// Only a true hasParent is written, as "true"; false and null leave the parameter out.
		if (filter.getHasParent() != null &&  filter.getHasParent()) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_NESTED_JOBS_PARAM, "true");
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_ERROR_MESSAGE_PARAM);
		if (!UnicodeBlanks.isBlank(filter.getErrorMessage())) {
		    prettyUrlHandler.getUrlQueryParams().put(FILTER_ERROR_MESSAGE_PARAM, filter.getErrorMessage());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_SCHEDULE_ID_PARAM);
		if (filter.getScheduleId() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_SCHEDULE_ID_PARAM, filter.getScheduleId());
		}
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_EVENT_LISTENER_ID_PARAM);
		if (filter.getEventListenerId() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_EVENT_LISTENER_ID_PARAM, filter.getEventListenerId());
		}
		// Pushes the rebuilt query parameters into the browser URL.
		prettyUrlHandler.changeUrl();
	}
	
	@Override
	public void clean(Map<String, String[]> queryParams) {
		if (!queryParams.containsKey(FILTER_RUN_ID_PARAM)) {
			filter.setRunId(null);
		}
		if (!queryParams.containsKey(FILTER_EXECUTED_BY_PARAM)) {
			filter.setExecutedBy(null);
		}
		if (!queryParams.containsKey(FILTER_SANDBOX_PARAM)) {
			filter.setSandboxName(null);
		}
		if (!queryParams.containsKey(FILTER_FILE_PARAM)) {
			filter.setJobFile(null);
		}
		if (!queryParams.containsKey(FILTER_DATE_FROM_PARAM)) {
			filter.setDateFrom(null);
		}
		if (!queryParams.containsKey(FILTER_DATE_TO_PARAM)) {
			filter.setDateTo(null);
		}
		if (!queryParams.containsKey(FILTER_STATUS_PARAM)) {
			filter.setStatus(null);
			filter.setStatusList(new ArrayList<>());
		}
		if (!queryParams.containsKey(FILTER_NESTED_JOBS_PARAM)) {
			filter.setHasParent(false);
		}
		if (!queryParams.containsKey(FILTER_ERROR_MESSAGE_PARAM)) {
		    filter.setErrorMessage(null);
		}
		if (!queryParams.containsKey(FILTER_SCHEDULE_ID_PARAM)) {
			filter.setScheduleId(null);
		}
		if (!queryParams.containsKey(FILTER_EVENT_LISTENER_ID_PARAM)) {
			filter.setEventListenerId(null);
		}
		// Recomputes the applied filter by the same hasParent rule as actionFilter.
		appliedFilter = filter.createCopy();
		if (Boolean.TRUE.equals(appliedFilter.getHasParent()) || appliedFilter.getRunId() != null) {
			appliedFilter.setHasParent(null);
		}
	}

	/**
	 * The record must not be null; its id is written to the URL with a redirect.
	 */
	public void showDetailRecord(RunRecord record) {
		applyDetailRecord(record);
		setDetailIdParam(record.getId(), true);
		
        ensureWranglerTab();
	}
	
    /**
     * If the currently opened tab is inspector tab and the current job is a wrangler job,
     * switch back to the basic info tab
     */
    private void ensureWranglerTab() {
        // detailRecord must be set before this is called.
        JobType jobType = detailRecord.getJobType();
        boolean currentTabIsInspector = TAB_INSPECTOR.equals(selectedDetailTab);
        if (jobType == JobType.WRANGLER_JOB && currentTabIsInspector) {
            selectDetailTab(requestScopeController.getExecutionsTabPanel(), TAB_BASIC_INFO);
        }
    }

	public void onTabChange(TabChangeEvent<TabView> event) {
	    // Records whether the inspector is open, which changes the rerender target during polling.
	    inspectorTabSelected  = TAB_INSPECTOR.equals(event.getTab().getId());
	    
	    selectDetailTab(requestScopeController.getExecutionsTabPanel(), event.getTab().getId());
	    
		// The new tab index is stored in the URL so a reload opens the same tab.
		prettyUrlHandler.setActiveTabIndex(selectedDetailTabIndex);
		prettyUrlHandler.queryParamFromActiveTabIndex();
		prettyUrlHandler.changeUrl();
	}
    
	private void selectDetailTab(TabView tabView, String tabId) {
        selectedDetailTab = tabId;
        // The index is looked up from the tab view by id.
        selectedDetailTabIndex = GuiUtils.getTabIndexByTabIdSafe(tabView, tabId);
	}
	
	/**
	 * Returns the current server time in milliseconds since 1.1.1970.
	 * This can be used by xhtml page to get the server time, in case the client time is not correct.
	 */
	public long getCurrentTime() {
	    return System.currentTimeMillis();
	}
	
	public int getMaxViewableFileSize() {
        // Reads the configuration on every call.
        return Integer.parseInt(serverFacade.getConfigProperties().get(MAX_VIEWABLE_FILE_SIZE_PROPERTY));
    }
	
	/// getters & setters:
	
	public RunRecordFilter getFilter() {
		return filter;
	}

	public void setFilter(RunRecordFilter filter) {
		this.filter = filter;
	}

	/**
	 * @return TrackingGraph of the detail record, or null if there is no detail record
	 */
	public TrackingGraph getDetailTracking() {
		return detailRecord == null ? null : detailRecord.getTrackingGraph();
	}
	
	public List<TrackingTableRow> getTrackingTableRows() {
		// cache current detail's rows for faster browsing
		List<TrackingTableRow> rows = new ArrayList<>();
		TrackingGraph trackingGraph = getDetailTracking();
		if (trackingGraph == null) {
			return rows;
		}
		// Finished graphs are served from the shared cache by run id.
		if (trackingRowsCache.containsKey(trackingGraph.getRunId())) {
			return trackingRowsCache.get(trackingGraph.getRunId());
		}
	
		TrackingPhase p = null;
		List<TrackingPhase> phases = trackingGraph.getTrackingPhases();
		if (phases != null) {
			// Flattens the graph into rows: a phase header per phase, then per node a component
			// header followed by one row per port.
			for(TrackingPhase phase: phases) {
				TrackingTableRow row = new TrackingTableRow();
				row.setRowType(TrackingTableRow.RowType.PHASE_HEADER);
				row.setPhase(phase);
				rows.add(row);
				List<TrackingNode> nodes = phase.getTrackingNodes();
				if (nodes != null) {
					// Sorts the phase's own node list in place by name, nulls first; with nodes B
					// and A, where A has two ports, the rows are phase, A, port, port, B.
					nodes.sort(Comparator.comparing(TrackingNode::getNodeName, Comparator.nullsFirst(Comparator.naturalOrder())));
				}
				if(nodes!=null) for (TrackingNode node : nodes) {
					TrackingTableRow rowNode = new TrackingTableRow();
					rowNode.setRowType(TrackingTableRow.RowType.COMPONENT_HEADER);
					rowNode.setNode(node);
					rowNode.setPhase(phase);
					rows.add(rowNode);
					if (node!=null && node.getTrackingPorts() != null) {
						for(TrackingPort port: node.getTrackingPorts()) {
							TrackingTableRow rowPort = new TrackingTableRow();
							rowPort.setRowType(TrackingTableRow.RowType.PORT);
							rowPort.setNode(node);
							rowPort.setPhase(phase);
							rowPort.setPort(port);
							rows.add(rowPort);
						}
					}
				}
			}
		}
	
		// Only graphs with an end time are cached, so a running job is rebuilt on each call and
		// shows fresh counts.
		if (trackingGraph.getEndTime() > 0) {
			trackingRowsCache.put(trackingGraph.getRunId(), rows);
		}
		
		return rows;
	}

    public WranglerTracking.SourceTracking getWranglerSourceTracking() {
        // Returns the first source of a wrangler run's tracking; null for other job types or when
        // there is no tracking.
        if (detailRecord.getJobType() == JobType.WRANGLER_JOB && detailRecord.getWranglerTracking() != null) {
            return detailRecord.getWranglerTracking().getSources().get(0);
        }
        
        return null;
    }
    
    public WranglerTracking.TargetTracking getWranglerTargetTracking() {
        // Same rule as the source getter, for the first target.
        if (detailRecord.getJobType() == JobType.WRANGLER_JOB && detailRecord.getWranglerTracking() != null) {
            return detailRecord.getWranglerTracking().getTargets().get(0);
        }
        
        return null;
    }
    
    public String getInspectorConfig() {
        try {
            // Adds the detail run's id to the inspector properties, serializes them to JSON and
            // escapes the result for HTML.
            Map<String, Object> config = jobInspectorConfiguration.getConfigProperties();
            config.put("runId", detailRecord.getId());
            return StringEscapeUtils.escapeHtml4(JsonUtils.generateJson(config));
        } catch (Exception e) {
            LOGGER.error("Error creating configuration for Job Inspector", e);
            messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, JOB_INSPECTOR_CONFIG_ERROR_KEY, e));
            // On failure the error is logged and shown, and an empty string is returned.
            return "";
        }
    }

	public RunRecord getDetailRecord() {
		return detailRecord;
	}
	
	public RunRecord getDetailRecordRoot() {
		// Returns the cached root; a failed lookup leaves the cache null, so the next call tries
		// again.
		if (detailRootRecord != null) {
			return detailRootRecord;
		}
		Long rootRunId = null;

		if (detailRecord != null) {
			rootRunId = detailRecord.getRootRunId();
			// A run with no root id is its own root.
			if (rootRunId == null) {
				detailRootRecord = detailRecord;
			}
		}
		if (rootRunId != null) {
			try {
			    Response<RunRecord> response = this.requestScopeController.getExecution(rootRunId, true);
			    if (response.getBean() != null) {
			        detailRootRecord = response.getBean();
			    }
			} catch (Exception e) {
				LOGGER.error("Could not find run record", e);
			}
		}
		return detailRootRecord;
	}
	
	public RunRecord getDetailRecordParent() {
		// No detail means no parent; a run without a parent id also yields null.
		if (detailRecord == null) {
			return null;
		}
		if (detailParentRecord != null) {
			return detailParentRecord;
		}
		Long parentRunId = detailRecord.getParentRunId();
		if (parentRunId != null) {
			try {
			    Response<RunRecord> response = this.requestScopeController.getExecution(parentRunId, true);
                if (response.getBean() != null) {
    				detailParentRecord = response.getBean();
                }
			} catch (Exception e) {
				LOGGER.error("Could not find run record", e);
			}
		}
		return detailParentRecord;
	}

	public void setDetailRecord(RunRecord record) {
		// Clearing root and parent makes them be looked up again for the new record.
		detailRecord = record;
		detailRootRecord = null;
		detailParentRecord = null;
	}

	public RunRecord getSelectedRecord() {
		return selectedRecord;
	}
	
	public void setSelectedRecord(RunRecord selectedRecord) {
		this.selectedRecord = selectedRecord;
	}
	
	public HttpInvocationRecord getDetailHttpContextRecord() {
		return detailHttpContextRecord;
	}

	public void setDetailHttpContextRecord(HttpInvocationRecord detailHttpContextRecord) {
		this.detailHttpContextRecord = detailHttpContextRecord;
	}
	
	public long getDetailRecordLogFileSize() {
		if (detailRecord != null) {
			// The log is read only when the run changed and the response is being rendered;
			// otherwise the cached size is returned.
			updateExecutionLogFileInfo(detailRecord.getId());
			return executionLogFileSize;
		} else {
			return -1;
		}
	}

	public String getDetailRecordLogFileContent() {
		if (detailRecord != null) {
			updateExecutionLogFileInfo(detailRecord.getId());
			return executionLogFileContent;
		} else {
			return null;
		}
	}
	
	public Response<Long> findDurationOfLatestJobRun(RunRecordFilter filterA, long defaultValue) {
        // Looks up the shared cache by filter; on a miss it loads the single newest run by id and
        // uses its duration, or defaultValue when none is found or the query fails.
        Response<Long> response = new Response();
        
        Long latestRunDuration = latestDurationCache.get(filterA);
		if (latestRunDuration == null) {
			Long runDuration = defaultValue;
			RunRecordOrder order = new RunRecordOrder(RunRecordOrder.OrderBy.id, true);
	
			try {
				List<RunRecord> executionRecords = serverFacade.findRunRecords(loginController.getSessionToken(), filterA, order, 0, 1);
				if (executionRecords != null && !executionRecords.isEmpty()) {
					RunRecord latestExecution = executionRecords.get(0);
					if (latestExecution != null) {
						runDuration = latestExecution.getDuration();
					}
				}
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(e.getMessage(), e);
				}
	            // The error is attached to the response while the default value is still returned.
	            response.addMessage(Message.createKeyMsg(Response.MessageType.error, LAST_SUCCESS_GRAPH_RUN_ERROR_KEY, e));
			}
			latestRunDuration = runDuration;
		}
        response.setBean(latestRunDuration);
        // Stored back after every call, including a default that came from a failed query.
        latestDurationCache.put(filterA, latestRunDuration);
        return response;

	}

	public int getSelectedDetailTabIndex() {
		return selectedDetailTabIndex;
	}

	public void setSelectedDetailTabIndex(int selectedDetailTabIndex) {
		this.selectedDetailTabIndex = selectedDetailTabIndex;
	}
	
	public String getSelectedDetailTab() {
		return selectedDetailTab;
	}
	
	public void setSelectedDetailTab(String selectedDetailTab) {
		this.selectedDetailTab = selectedDetailTab;
	}

	public boolean isWhiteSpaceEntitiesDisplayed() {
		return whiteSpaceEntitiesDisplayed;
	}

	public void setWhiteSpaceEntitiesDisplayed(boolean whiteSpaceEntitiesDisplayed) {
		this.whiteSpaceEntitiesDisplayed = whiteSpaceEntitiesDisplayed;
	}
	
	public boolean isShowWhitespaceHttp() {
		return showWhitespaceHttp;
	}

	public void setShowWhitespaceHttp(boolean showWhitespaceHttp) {
		this.showWhitespaceHttp = showWhitespaceHttp;
	}
	
	public String getProgressRerenderIds() {
        // Always rerenders the table; detail and tree ids are added from the state seen at the
        // previous poll, so a run that just stopped is rerendered once more.
        StringBuilder ids = new StringBuilder(":tableForm");
		
		if (selectedRecord != null) {
			if (previousSelectedRecord == null) {
				previousSelectedRecord = selectedRecord;
			}
			
			if (previousTreeRootExecution == null) {
				previousTreeRootExecution = treeController.getDetailTreeRootExecution();
			}
			
			if (previousSelectedRecord != null
					&& pollDetailRefreshEnabled
					&& (!previousSelectedRecord.getStatus().isStop() || refreshRequested || detailRefreshNeeded)) {
			    
			    // With the inspector open only the panel header is rerendered instead of the whole
			    // tab view; for example, a running selection with the basic tab gives ":tableForm
			    // :executionsTabView".
			    if (inspectorTabSelected) {
			        ids.append(" :executionsTabView:rightPanelHeaderexecutionsTabView");
			    } else {
			        ids.append(" :executionsTabView");
			    }
			    
			}
			
			if (isRenderDetailTree() && previousTreeRootExecution != null && pollDetailRefreshEnabled) {
				if (!previousTreeRootExecution.getStatus().isStop() || refreshRequested || detailRefreshNeeded) {
					ids.append(" :detailExecutionsTreePanel");
				}
			} else if (pendingDetailUpdate) {
			    ids.append(" :detailExecutionsTreePanel");
			}
			
            // Snapshots for the next poll are taken after the decision, and both one-shot flags
            // are then cleared.
            previousSelectedRecord = selectedRecord;
			previousTreeRootExecution = treeController.getDetailTreeRootExecution();
			
		}
		refreshRequested = false;
		detailRefreshNeeded = false;
		
		return ids.toString();
	}
	
	
	/*
	 * Reads execution log file partially only when needed
	 */
	public void updateExecutionLogFileInfo(long runId) {
		// loggedRunId is set before the fetch, so a failed read is not retried until the run
		// changes or refreshDetailRecord resets it.
		if (loggedRunId != runId && GuiUtils.isRenderResponse()) {
			loggedRunId = runId;
			try {
				executionLogFileSize = serverFacade.getExecutionLogSize(loginController.getSessionToken(), runId);
				if (executionLogFileSize > 0) {
				    int maxViewableSize = getMaxViewableFileSize();
					long startPosition = 0L;
					// Only the tail of a large log is read: with a size of 5000 and a limit of
					// 2000 the read starts at position 3000.
					if (executionLogFileSize > maxViewableSize) {
						startPosition = executionLogFileSize - maxViewableSize;
					}
					try (InputStream is = serverFacade.getExecutionLogs(loginController.getSessionToken(), runId, startPosition)) {
						executionLogFileContent = Utils.getStringFromStream(is, getLogCharset(), maxViewableSize);
					}
				} else if (executionLogFileSize == 0) {
					executionLogFileContent = "<log file is empty>";
				} else {
					// A negative size from the facade is shown as a missing or unreadable log.
					executionLogFileContent = "<log file is missing or not accessible>";
				}
			} catch (Exception e) {
				executionLogFileSize = -1;
				messagesBean.addMessage(e);
			}
		}		
	}
	
	private Charset getLogCharset() {
		String encoding =	serverFacade.getConfigProperties().get("logging.appender.jobs.encoding");
		// Falls back to the JVM default charset when the configured encoding is blank or
		// unsupported.
		if (UnicodeBlanks.isBlank(encoding) || !Charset.isSupported(encoding)) {
			return Charset.defaultCharset();
		} else {
			return Charset.forName(encoding);
		}
	}

	public Long getExecutionLogFileSize() {
		return executionLogFileSize;
	}

	public String getExecutionLogFileContent() {
		return executionLogFileContent;
	}
	
	public String actionSwitchPolling() {
	    // Detail refresh follows the main switch; turning it on also raises refreshRequested so
	    // the next poll rerenders the detail.
	    setPollEnabled(!isPollEnabled());
	    setPollDetailRefreshEnabled(isPollEnabled());
	    if (isPollEnabled()) {
	        messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, POLLING_ENABLED_KEY));
	    } else {
            messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, POLLING_DISABLED_KEY));
	    }
	    return null;
	}
	
	public boolean isPollEnabled() {
		return pollEnabled;
	}

	public void setPollEnabled(boolean pollEnabled) {
		this.pollEnabled = pollEnabled;
	}

	public boolean isPollDetailRefreshEnabled() {
		return pollDetailRefreshEnabled;
	}

	public void setPollDetailRefreshEnabled(boolean pollDetailRefreshEnabled) {
		// Enabling requests one immediate detail rerender on the next poll.
		if (pollDetailRefreshEnabled) {
			refreshRequested = true;
		}
		this.pollDetailRefreshEnabled = pollDetailRefreshEnabled;
	}
	
	public void setUserFromUrl(String username) {
		try {
			// A blank name leaves the executed-by filter unchanged.
			if (UnicodeBlanks.isBlank(username)) {
				return;
			}
			filter.setExecutedBy(serverFacade.getUserByUsername(loginController.getSessionToken(), username));
		} catch (Exception e) {
			messagesBean.addMessage("Failed to set user from filter", e);
		}
	}

	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}

	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}

	public Schedule getSchedule() {
		return schedule;
	}
	
	public EventListenerDetail getEventListener() {
	    return detailEventListener;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public StreamedContent getExecutionTreeLogsFile() {
		return executionTreeLogsArchive;
	}
	
	public boolean isRunningRootJobSelected() {
		return rootRunning;
	}
	
    public boolean isParentJobWrangler() {
        // Triggers the lazy parent lookup when it is not yet cached.
        final RunRecord detailRecordParent = getDetailRecordParent();
        return (detailRecordParent != null && detailRecordParent.getJobType() == JobType.WRANGLER_JOB);
    }
    
    public boolean isWranglerInDevelopmentMode() {
        // Reads the development mode flag from the server configuration on each call.
        return cloverConfiguration.getBooleanProperty("wrangler.developmentMode");
    }

	public PhaseListener getRenderListener() {
		return renderListener;
	}
	
	public PhaseListener getActionsListener() {
		return actionsListener;
	}
	
	public boolean isFilterExpanded() {
		return filterExpanded;
	}

	public void setFilterExpanded(boolean filterExpanded) {
		this.filterExpanded = filterExpanded;
	}
	
	/**
	 * Injection setters; the bean needs them set before any detail action runs.
	 */
	@Resource
	public void setTreeController(ExecutionTreeController treeController) {
		this.treeController = treeController;
	}
	
	@Resource
	public void setLoginController(LoginController controller) {
		this.loginController = controller;
	}

	@Resource
	public void setJobInspectorConfiguration(JobInspector configuration) {
		jobInspectorConfiguration = configuration;
	}
	
	@Resource
	public void setRunJobController(RunJobController controller) {
		runJobController = controller;
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.cloverConfiguration = configuration;
	}

}
