/*
 * Backs the data services pages of a JSF/PrimeFaces GUI. It pages published jobs from the server
 * facade into a lazy table, using a copy of the editable filter that is taken when the filter is
 * applied. It opens one job in a tabbed detail view and handles publishing, editing, enabling,
 * deleting, health reset and the example jobs. Most actions read `dataServiceDetailId` and fill
 * `dataServiceDetail`, `jobDetail` and the edit controller. `PrettyUrlHandler` mirrors the
 * selected id, active tab, sort and fulltext into the browser URL, and `actionUrl` restores them
 * from it. `init` must run before events reach the change listener; without it, the table model is
 * only built on the first `getTableModel` call.
 */
package com.tordarel.server.web.gui;

import static com.tordarel.server.worker.commons.facade.api.Message.createKeyMsg;
import static com.tordarel.server.worker.commons.facade.api.Response.MessageType.error;
import static com.tordarel.server.worker.commons.facade.api.Response.MessageType.info;
import static com.tordarel.server.worker.commons.facade.api.Response.MessageType.warn;

import com.tordarel.server.dataservice.JobConfiguration;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.dataservice.dataapp.DataAppConfig;
import com.tordarel.server.dataservice.security.SslConnectorHealth;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.listing.DataServiceJobDetailOrder;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.resp.DataServicesExamplesPublishResult;
import com.tordarel.server.facade.api.resp.RestJobPathInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.healthmonitor.HealthMonitorInfo;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;
import com.tordarel.server.web.gui.listener.AbstractChangeListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetel.util.json.JsonUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.selectonemenu.SelectOneMenu;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.CloseEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.LazyDataModel;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Controller for the Data services pages.
 */
public class DataServiceJobsController extends BaseController implements ActionFilterable, FormActions, Cleanable, UrlActionHandler, TabViewHandler {

	/**
	 * Used only where a failure is both logged and reported: the examples sandbox lookup, the
	 * unpublish list and the Data App configuration JSON.
	 */
	protected static final Logger LOG4 = Logger.getLogger(DataServiceJobsController.class);
	
	/**
	 * Locations handed to `messagesBean` so messages show inside the publish dialog or the
	 * unpublish-examples dialog instead of the page.
	 */
	private static final String PUBLISH_JOB_MESSAGE_LOCATION = "publishJobDialogMessageLocation";
	private static final String UNPUBLISH_EXAMPLES_LOCATION = "unpublishExamplesDialogLocation";
	
	/**
	 * Message keys passed to `createKeyMsg`; `PUBLISHED_NOT_FOUND_KEY` is also matched against the
	 * keys of server error messages in `resetJobHealth`.
	 */
	private static final String JOB_UP_TO_DATE_KEY = "MSG_DATA_SERVICE_JOB_UP_TO_DATE";
	private static final String USER_LACKS_PERMISSION_KEY = "MSG_DATA_SERVICE_USER_LACKS_PERMISSION";
	/**
	 * Joined with an `AuthenticationType` name in `getAuthMethodList`, e.g. `NONE` gives
	 * `data_service_authentication_type_NONE` as the label key.
	 */
	private static final String AUTH_TYPE_KEY_PREFIX = "data_service_authentication_type_";
	private static final String PUBLISHED_NOT_FOUND_KEY = "MSG_DATA_SERVICE_PUBLISHED_NOT_FOUND";
	private static final String PUBLISHED_NOT_FOUND_REFRESH_KEY = "MSG_DATA_SERVICE_PUBLISHED_NOT_FOUND_DO_REFRESH";
	private static final String RESET_HEALTH_SUCCESS_KEY = "MSG_DATA_SERVICE_RESET_HEALTH_SUCCESS";
	private static final String EXAMPLES_PUBLISHED_NOT_FOUND_KEY = "MSG_DATA_SERVICE_EXAMPLES_PUBLISHED_NOT_FOUND";
	private static final String EXAMPLES_SANDBOX_NOT_FOUND_KEY = "MSG_DATA_SERVICE_EXAMPLES_SANDBOX_NOT_FOUND";
	private static final String MISSING_METHODS_KEY = "MSG_DATA_SERVICE_MISSING_METHODS";
	private static final String APP_CONFIG_FAILED_KEY = "MSG_DATA_APP_CONFIG_GENERATION_FAILED";
	private static final String ID_NOT_NUMBER_KEY = "MSG_DATA_SERVICE_ID_NOT_NUMBER";
	
	// PARAMS
	private static final String PARAM_ID = "id";
	/**
	 * Request parameter names read by the ajax toggles through `findJobFromRequest`; `id` must
	 * parse as a `Long`.
	 */
	private static final String PARAM_ENABLED = "enabled";
		
	/**
	 * URL query parameter names; `clean` clears the matching filter field whenever its parameter
	 * is absent from the URL.
	 */
	private static final String PARAM_FILTER_FULLTEXT = "filterFulltext";
	private static final String PARAM_HISTORY_DATE_FROM = "historyDateFrom";
	private static final String PARAM_HISTORY_FAILURES_ONLY = "historyFailuresOnly";
	
	
	/**
	 * Passed as the row-limit argument to `findDataServiceJobs` in `excludeJobFilesInUse` and
	 * `findExamplePublishedJobs`.
	 */
	private static final int NO_PAGE_LIMIT = -1;

	/**
	 * Names are compared with tab ids kept by `PrettyUrlHandler`; `overview` is the fallback tab
	 * used when a tab id is unknown or the configuration is invalid.
	 */
	private static enum DetailTab {
		overview, dataApp, stateAndHistory, alertAndNotification, configuration
	};

	// properties
	// ===================================================================================================================

	private transient NewJobController ctrlJobNew;

	/**
	 * Edit form state for the shown job; null when no detail is open, and `getDataServiceToEdit`
	 * reads the job through it.
	 */
	private transient JobController ctrlJobEdit;

	private DataServiceAlertBean alertsController;
	
	private DataServiceHistoryBean historyController;
	
	/**
	 * Supplies the property map that `getDataAppConfig` turns into JSON.
	 */
	private DataAppConfig applicationConfiguration;

	/**
	 * Detail of the selected job; non-null is what `isShowDetailForm` uses to show the detail
	 * form.
	 */
	private transient RestJobConfiguration dataServiceDetail;

	/**
	 * Table row object of the selected job; `actionJobDetail` fetches it again only when it is
	 * null or belongs to another job id.
	 */
	private transient JobConfiguration jobDetail;
	
	/**
	 * URL info for the SSL config of the shown job; set to null at the end of every
	 * `actionJobDetail` and refilled only when a detail is loaded.
	 */
	private RestJobPathInfo detailJobPathInfo;

	private transient SslConnectorHealth sslConnectorInfoValidationResult;

	/**
	 * Input of `actionJobDetail`; set from row selection, the URL id, a new publish or a history
	 * link before that call.
	 */
	private Long dataServiceDetailId;

	/**
	 * Paths of the job files in the publish dialog's sandbox that are not yet used;
	 * `selectedJobIndex` points into it, with -1 meaning nothing selected.
	 */
	private List<String> jobFilesList;
	private int selectedJobIndex = -1;

	/**
	 * When true, a successful publish keeps the dialog open and the next job starts from the same
	 * sandbox and access settings.
	 */
	private boolean publishAnother;
	private boolean statsShown;
	
	/**
	 * Chooses in `actionUnpublishExamples` between deleting the whole examples sandbox and only
	 * unpublishing its jobs; reset to false each time the dialog opens.
	 */
	private boolean deleteSandbox;

	/**
	 * Built once on first read and cached for the life of the controller.
	 */
	private List<SelectItem> authMethodList;

	/**
	 * Written only by `activateTab`; the `TabViewHandler` setters are empty, so the view cannot
	 * overwrite it.
	 */
	private int activeTabIndex;

	/**
	 * Registered with the controller event processor in `init`, not in the constructor.
	 */
	private final DataChangeListener dataChangeListener;

	private DataServiceHealthBean requestController;

	private SslConnectorMonitor sslConnectorStateController;

	/**
	 * Editable filter bound to the form; the table reads `appliedFilter`, a copy taken by
	 * `applyFilter` or `ensureAppliedFilter`, so edits only reach the table once applied.
	 */
	private DataServiceHistoryFilter filter = new DataServiceHistoryFilter();
	private DataServiceJobFilter appliedFilter;

	/**
	 * Descriptions of the published example jobs shown in the unpublish dialog;
	 * `loadUnpublishList` clears and refills it.
	 */
	private List<String> examplesToUnpublish = new ArrayList<>();
	private Sandbox examplesSandbox;

	/**
	 * Created in `init`, or lazily by `getTableModel` if `init` has not run.
	 */
	private PagedLazyDataModel<JobConfiguration> tableModel;

	/**
	 * True when the owner of the shown job lacks the permissions the server checks; recomputed
	 * after loading, updating and user or group changes.
	 */
	private boolean ownerWithoutPermissions;
	
	private int pageSize = DEFAULT_PAGE_SIZE; //saved value for table
	private int filteredCount;
	private int totalCount;
	/**
	 * True when the applied filter has non-blank fulltext or the failing-only flag is set.
	 */
	private boolean showFilterStatusLabel;
	
	/**
	 * Result of the last `publishAllExampleJobs` call; reset to null first, so it stays null when
	 * the call throws.
	 */
	private DataServicesExamplesPublishResult examplesSummary;
	
	/**
	 * Holds the id, active tab, sort and query parameters written to the browser URL; this
	 * controller registers itself on it as a clean listener.
	 */
	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();

	// consturctors
	// ===================================================================================================================

	public DataServiceJobsController() {
		// The listener must exist before `init` registers it, and the clean listener lets `clean`
		// react to the parameters present in the URL.
		super();
		this.dataChangeListener = new DataChangeListener();
		prettyUrlHandler.addCleanListener(this);
	}

	/**
	 * Must be called before any data change event needs handling; the table model is also created
	 * here.
	 */
	public void init() {
		getControllerEventProcessor().addListener(dataChangeListener);
		this.tableModel = new JobLazyModel();
	}
	
	/**
	 * Loads table pages from the server with the applied filter, using each job's id as the row
	 * key.
	 */
	private class JobLazyModel extends PagedLazyDataModel<JobConfiguration> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public String getRowKey(JobConfiguration e) {
			// Row keys are the job id as text, and `getRowData` matches on the same text, e.g. id
			// 42 is key "42".
			return String.valueOf(e.getJob().getId());
		}
		
		@Override
		public JobConfiguration getRowData(String rowKey) {
			// Searches only the current page, so a key from another page gives null.
			for (JobConfiguration e : getCurrentPage()) {
				if (Objects.equals(rowKey, String.valueOf(e.getJob().getId()))) {
					return e;
				}
			}
			return null;
		}
		
		@Override
		protected int count() {
			// On any failure the error goes to the message bean and the count is 0, so the table
			// shows no rows rather than failing the request.
			try {
				return serverFacade.findDataServiceJobsCount(loginController.getSessionToken(), ensureAppliedFilter());
			} catch (Exception e) {
				messagesBean.addMessage(e);
				return 0;
			}
		}
		
		@Override
		protected List<JobConfiguration> loadPage(int firstRow, int pageSize,
				String sortBy, boolean sortDesc) {
			// After a page loads, the table's sort and the fulltext are written back to the URL,
			// so paging or sorting keeps the URL current.
			try {
				final Response<List<JobConfiguration>> response = serverFacade.findDataServiceJobDetails(loginController.getSessionToken(),
							ensureAppliedFilter(), buildJobOrder(sortBy, sortDesc), firstRow, pageSize);
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				syncUrlParams();
				return response.getBean();
			} catch (Exception e) {
				messagesBean.addMessage(e);
				return Collections.emptyList();
			}
		}
	 }
	
	/**
	 * Maps the value picked in the job file autocomplete to its position in `jobFilesList`;
	 * `indexOf` gives -1 for a value not in the list.
	 */
	public void selectionListener(final AjaxBehaviorEvent event) {
		if (event instanceof SelectEvent<?>) {
			Object jobObj = ((SelectEvent<?>) event).getObject();
			if ((jobFilesList != null) && (jobObj != null)) {
				selectedJobIndex = jobFilesList.indexOf(jobObj.toString());
			} else {
				selectedJobIndex = -1;
			}
		}
	}

	public void removeSelectionListener(final AjaxBehaviorEvent event) {
		selectedJobIndex = -1;
	}
	
	public void closeListener(final CloseEvent event) {
		selectedJobIndex = -1;
	}

	

	/**
	 * A parameter missing from the URL clears its filter field, so opening a URL without
	 * `filterFulltext` drops any earlier fulltext.
	 */
	@Override
	public void clean(Map<String, String[]> urlEvidence) {
		if (!urlEvidence.containsKey(PARAM_FILTER_FULLTEXT)) {
			filter.setFullText(null);
		}
		
		if (!urlEvidence.containsKey(PARAM_HISTORY_DATE_FROM)) {
			filter.setHistoryDateFrom(null);
		}
		
		if (!urlEvidence.containsKey(PARAM_HISTORY_FAILURES_ONLY)) {
			filter.setHistoryFailuresOnly(null);
		}
	}
	
	/**
	 * Sets the id before the load, because `actionJobDetail` reads `dataServiceDetailId`.
	 */
	private void selectJobById(long id) {
		this.dataServiceDetailId = id;
		actionJobDetail();
	}

	/**
	 * Rebuilds page state from the URL: makes sure a request-scoped DataTable exists, then opens
	 * or closes the detail, then applies the URL sort and writes the parameters back.
	 */
	@Override
	public void actionUrl() {
		try {
			prettyUrlHandler.clearUnusedParams();

			DataTable dt = requestScopeController.getDataTable();
			if (dt == null) {
				dt = new DataTable();
				requestScopeController.setDataTable(dt);
			}
			
			// A filter id takes precedence: the detail is closed even when the URL also names an
			// id.
			if(filter.getId()!= null) {
				actionCloseDetail();
			} else if (prettyUrlHandler.getId() != null) {
				try {
					// The URL id must be numeric, e.g. "abc" raises `NumberFormatException` and
					// gives a warning carrying "abc" instead of a detail.
					selectJobById(Long.parseLong(prettyUrlHandler.getId().toString()));
				} catch (NumberFormatException e) {
					messagesBean.addMessage(createKeyMsg(warn, ID_NOT_NUMBER_KEY).addParam(prettyUrlHandler.getId().toString()));
				}
			} else {
				setJobDetail(null);
			}
			
			
			prettyUrlHandler.sortTable(dt);
			syncUrlParams();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		// `ensureAppliedFilter` never returns null, so this copies a URL fulltext into the applied
		// filter even if the filter was never applied, and the table then filters by it.
		if (ensureAppliedFilter() != null && filter.getFullText() != null) {
			appliedFilter.setFullText(filter.getFullText());
		}
	}

	@Override
	public void actionDetailUrl() {
		try {
			actionUrl();
			if (dataServiceDetailId == null) {
				return;
			}
			
			long id = dataServiceDetailId;
			
			DataTable dt = requestScopeController.getDataTable();

			//get index of target DS
			int targetIndex = serverFacadeInternal.findDataServiceJobIndex(
					loginController.getSessionToken(), createFilter(),
					buildJobOrder(prettyUrlHandler.getSortField(), prettyUrlHandler.getSortOrder().isDescending()),
					id);
			//if found -> jump to correct page
			if(targetIndex != -1) {
				// Rounds down to the start of the page with `DEFAULT_PAGE_SIZE`, not the saved
				// `pageSize`, e.g. index 23 with a page size of 10 gives first row 20; an index of
				// -1 leaves the table where it was.
				dt.setFirst((targetIndex / DEFAULT_PAGE_SIZE) * DEFAULT_PAGE_SIZE);
			}
			
			
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}
	
	/**
	 * Copies the editable filter, not `appliedFilter`, for the index lookup.
	 */
	private DataServiceJobFilter createFilter() {
		return filter.createCopy();	
	}

	/**
	 * Removing first and adding back only a non-null value means a cleared fulltext also
	 * disappears from the URL.
	 */
	private void syncUrlParams() {
		prettyUrlHandler.getUrlQueryParams().remove(PARAM_FILTER_FULLTEXT);
		if(filter.getFullText() != null) {
			prettyUrlHandler.getUrlQueryParams().put(PARAM_FILTER_FULLTEXT, filter.getFullText()); 
		}
		prettyUrlHandler.changeUrl();
	}

	/**
	 * Loads the job by id first so a missing job gives a warning instead of a delete call. On
	 * success other listeners are told of the deletion, and if the deleted job is the one shown,
	 * the detail state and the URL id are cleared.
	 */
	public String actionDeleteDataServiceJob(final Long id) {
		try {
			DataServiceJob job = serverFacade.findDataServiceJob(loginController.getSessionToken(), id);
			if (job == null) {
				messagesBean.addMessage(createKeyMsg(warn, PUBLISHED_NOT_FOUND_KEY));
				return null;
			}
			Response resp = serverFacade.deleteDataServiceJob(loginController.getSessionToken(), job);
			messagesBean.addMessages(resp.getMessages());
			if (resp.isOk()) {
				getOperationHandler().onDataServiceJobsDeleted(Arrays.asList(job));
				if (jobDetail != null && jobDetail.getJob().getId() == id) {
					//if the deleted job is being shown, reset the detail view state
					clearDetailState();
					prettyUrlHandler.setId(null);
				}
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}
	
	/**
	 * Preloads `jobDetail` with a one-row query filtered by id, then opens the detail. Because the
	 * ids then match, `actionJobDetail` skips its own second lookup.
	 */
	public String actionJobDetailFromOtherPage() {
		if(dataServiceDetailId != null) {
			try {
				DataServiceJobFilter tmpFilter = new DataServiceJobFilter();
				tmpFilter.setId(dataServiceDetailId);
				Response<List<JobConfiguration>> confResp = serverFacade.findDataServiceJobDetails(
						loginController.getSessionToken(), tmpFilter, null, 0, 1);
				if(confResp.getType() == ResponseType.error) {
					messagesBean.addMessages(confResp.getMessages());
				} else {
					List<JobConfiguration> confList = confResp.getBean();
					if(confList != null && !confList.isEmpty()) {
						jobDetail = confList.get(0);
					} else {
						messagesBean.addMessage(createKeyMsg(warn, PUBLISHED_NOT_FOUND_REFRESH_KEY));
					}
				}
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		}
		return actionJobDetail();
	}
	
	/**
	 * Ignores a null event. Otherwise it opens the clicked row and writes its id, sort and
	 * fulltext into the URL, then refreshes the side menu element through an ajax update.
	 */
	public void rowSelectListener(SelectEvent<JobConfiguration> event) {
		if(event == null) return;
		jobDetail = event.getObject();
		dataServiceDetailId = jobDetail.getJob().getId();
		actionJobDetail();
		prettyUrlHandler.setId(dataServiceDetailId);
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		syncUrlParams();
		
		PrimeFaces.current().ajax().update("menuForm:dsMenuElementId");
	}
	
	/**
	 * Clears the selection and the detail and drops the id and tab from the URL.
	 */
	public void rowUnselectListener(UnselectEvent<JobConfiguration> event) {
		jobDetail = null;
		dataServiceDetailId = null;
		resetDetailView();
	}

	/**
	 * Loads the job named by `dataServiceDetailId`, stores one copy as the detail and another in
	 * the edit controller, and fetches the matching table row when needed. It then loads alerts
	 * and history and fetches the URL info and SSL connector health. A missing job gives a
	 * warning, drops the id from the URL and returns "" before any of that runs.
	 */
	public String actionJobDetail() {
		try {
			final Response<RestJobConfiguration> resp = serverFacade.findDataServiceJobDetailByJobId(
					loginController.getSessionToken(), dataServiceDetailId);
			Long jobId = null;
			if (resp.getType() == ResponseType.error) {
				messagesBean.addMessages(resp.getMessages());
			} else {
				if(resp.getBean() == null) {
					messagesBean.addMessage(createKeyMsg(warn, PUBLISHED_NOT_FOUND_REFRESH_KEY));
					prettyUrlHandler.setId(null);
					prettyUrlHandler.changeUrl();
					return "";
				}
				dataServiceDetail = resp.getBean().createCopy();
				
				setDataServiceToEdit(dataServiceDetail.getJob().createCopy());
				
				// The row object is fetched again only when absent or for a different job, e.g.
				// after a URL jump, with a one-row query filtered by id.
				if(jobDetail == null || !dataServiceDetail.getJob().getLongId().equals(jobDetail.getJob().getLongId())) {
					DataServiceJobFilter tmpFilter = new DataServiceJobFilter();
					tmpFilter.setId(dataServiceDetail.getJob().getLongId());
					Response<List<JobConfiguration>> confResp = serverFacade.findDataServiceJobDetails(
							loginController.getSessionToken(), tmpFilter, null, 0, 1);
					if(confResp.getType() == ResponseType.error) {
						messagesBean.addMessages(confResp.getMessages());
					} else if(confResp.getBean() == null || confResp.getBean().isEmpty()) {
						messagesBean.addMessage(createKeyMsg(warn, PUBLISHED_NOT_FOUND_REFRESH_KEY));
						prettyUrlHandler.setId(null);
						prettyUrlHandler.changeUrl();
						return "";
					} else {
						jobDetail = confResp.getBean().get(0);
					}
				}
				
				// Permission and tab checks run only on a successful load; `jobId` stays null on
				// an error response.
				ownerWithoutPermissions = !hasOwnerPermissions(dataServiceDetail.getJob());
				jobId = dataServiceDetail.getJob().getLongId();
				// A job with an invalid configuration is forced onto the overview tab unless that
				// tab is already active.
				if(!dataServiceDetail.isValidConfiguration() && !DetailTab.overview.name().equals(prettyUrlHandler.getActiveTab())) {
					activateTab(requestController.getDetailTabView(), DetailTab.overview.name());
				}
			}
			
			// Runs after both branches, so on an error response the history bean receives a null
			// job id.
			alertsController.actionDetail(dataServiceDetail.getJob());
			historyController.actionDetail(jobId, filter);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		
		// Cleared before the reload so that no info from a previous job stays when the detail is
		// gone; a failure here only adds a message.
		detailJobPathInfo = null;
		if(dataServiceDetail != null) {
			try {
				detailJobPathInfo = serverFacade.getRestJobUrlInfo(loginController.getSessionToken(),
						dataServiceDetail.getJob().getSslConfigId());
				sslConnectorInfoValidationResult = sslConnectorStateController.
						getSslConnectorHealth(dataServiceDetail.getJob().getSslConfigId());
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		}
		
		// Writes the current tab to the URL and returns "success" even when steps above reported
		// errors.
		prettyUrlHandler.queryParamFromActiveTab();
		prettyUrlHandler.changeUrl();
		return "success";
	}
	
	@Override
	public void actionCloseDetail() {
		resetDetailView();
		clearDataTableSelection();
	}

	/**
	 * Loads the detail before switching tabs, because the redirect built by `activateTab` for an
	 * unknown tab needs `dataServiceDetail`.
	 */
	public String actionJobHistory(final Long dataServiceDetailId) {
		this.dataServiceDetailId = dataServiceDetailId;
		actionJobDetail();
		activateTab(requestController.getDetailTabView(), DetailTab.stateAndHistory.name());
		return "success";
	}

	public String actionJobConfiguration() {
		actionJobDetail();
		activateTab(requestController.getDetailTabView(), DetailTab.configuration.name());
		return "success";
	}
	
	/**
	 * Clears both history filter fields in the filter, the history bean and the URL, so a reload
	 * does not bring them back.
	 */
	public String actionResetHistoryFilter() {
		filter.setHistoryDateFrom(null);
		filter.setHistoryFailuresOnly(null);
		historyController.resetFilter(null);
		prettyUrlHandler.getUrlQueryParams().remove(PARAM_HISTORY_DATE_FROM);
		prettyUrlHandler.getUrlQueryParams().remove(PARAM_HISTORY_FAILURES_ONLY);
		prettyUrlHandler.changeUrl();
		return "success";
	}

	

	

	/**
	 * Returns an empty list when no detail or settings are loaded.
	 */
	public List<String> getMethodNamesToHeader() {
		if(dataServiceDetail != null && dataServiceDetail.getSettings() != null) {
			return dataServiceDetail.getSettings().getRequestMethodNames();
		}
		return Collections.emptyList();
	}

	/**
	 * Requires a loaded detail with settings; unlike `getMethodNamesToHeader` it does not check
	 * for null.
	 */
	public int getMethodCount() {
		return dataServiceDetail.getSettings().getRequestMethodNames().size();
	}

	/**
	 * Creates the job from the publish form. On success it resets the form to a fresh job owned by
	 * the logged user and opens the new job's detail. With `publishAnother` set, the fresh form
	 * inherits the sandbox, public access and, for public jobs, the owner; the sandbox's file list
	 * is reloaded so the file just published no longer shows. The `closeDialog` callback parameter
	 * tells the client whether to close the dialog.
	 */
	public String actionPublishNewServiceJob() {
		try {
			Response<DataServiceJob> result = serverFacade.createDataServiceJob(loginController.getSessionToken(),
					getDataServiceNew());
			messagesBean.addMessages(result);
			if (result.getType() == ResponseType.ok) {
				// Must come before the `publishAnother` branch, which fills the fresh job created
				// here; without that branch the form is then dropped.
				createNewJob();
				dataServiceDetailId = result.getBean().getLongId();
				prettyUrlHandler.setId(dataServiceDetailId);
				selectedJobIndex = -1;
				actionJobDetail();
				if (publishAnother) {
					DataServiceJob job = result.getBean();
					getDataServiceNew().setSandbox(job.getSandbox());
					jobFilesList = loadSandboxJobFiles(job.getSandbox());
					getDataServiceNew().setPublicAccess(job.isPublicAccess());
					if(getDataServiceNew().isPublicAccess()){
						getDataServiceNew().setOwner(job.getOwner());
					}
					messagesBean.setMessageLocation(PUBLISH_JOB_MESSAGE_LOCATION);
				} else {
					setDataServiceNew(null);
				}
				addCallbackParam("closeDialog", !publishAnother);
				return null;
			} else {
				addCallbackParam("closeDialog", false);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			addCallbackParam("closeDialog", false);
		}

		// Reached only on failure paths, so errors show inside the publish dialog.
		messagesBean.setMessageLocation(PUBLISH_JOB_MESSAGE_LOCATION);

		return null;
	}
	
	public String actionApplyAlert() {
		// Delegates to the alerts bean, which acts on the job passed to it in `actionJobDetail`.
		return alertsController.actionApply();
	}
	
	public String actionSendTestEmail() {
		// A non-null result from the alerts bean clears the detail state.
		if(alertsController.actionSendTestEmail(dataServiceDetail) != null) {
			clearDetailState();
		}
		return null;
	}

	public String actionShowPublishDataServiceDialog() {
		createNewJob();
		return null;
	}

	/**
	 * A null outcome keeps JSF on the current view; the sorting itself is done by the lazy table
	 * model.
	 */
	public String actionOrderBy() {
		return null;
	}

	public String actionCancelPublishNewServiceJob() {
		setDataServiceNew(null);
		return null;
	}

	/**
	 * Flips the Data App flag stored on the server copy of the job, not the flag shown in the
	 * form.
	 */
	public String actionToggleDataAppEnablement(Long id) {
		try {
			DataServiceJob job = findJobOrWarn(id);
			updateDataAppEnabled(job, !job.isDataAppEnabled());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	/**
	 * Reads the job id and new state from request parameters because the ajax call has no return
	 * value; `Boolean.valueOf` turns anything other than "true", ignoring case, including a
	 * missing value, into false.
	 */
	public void toggleDataServiceJobEnablement() {
		try {
			// no return for ajax
			Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			DataServiceJob job = findJobFromRequest(params);
			if (job != null) {
				job.setEnabled(Boolean.valueOf(params.get(PARAM_ENABLED)));
				saveJob(job);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}
	

	public void toggleDataAppEnablement() {
		try {
			// no return for ajax
			Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			DataServiceJob job = findJobFromRequest(params);
			// A job that was not found comes back as null and `updateDataAppEnabled` then does
			// nothing.
			updateDataAppEnabled(job, Boolean.valueOf(params.get(PARAM_ENABLED)));

		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * `Long.valueOf` throws `NumberFormatException` on a missing or non-numeric id; the callers'
	 * catch turns that into a message.
	 */
	private DataServiceJob findJobFromRequest(Map<String, String> params) {
		DataServiceJob job;
		job = findJobOrWarn(Long.valueOf(params.get(PARAM_ID)));
		return job;
	}

	/**
	 * Returns null with a warning when the server has no job with this id.
	 */
	private DataServiceJob findJobOrWarn(Long id) {
		DataServiceJob job;
		job = serverFacade.findDataServiceJob(loginController.getSessionToken(), id);
		if (job == null) {
			messagesBean.addMessage(createKeyMsg(warn, PUBLISHED_NOT_FOUND_KEY));
			return null;
		}
		return job;
	}

	private void updateDataAppEnabled(DataServiceJob job, boolean enabled) {
		if (job != null) {
			job.setDataAppEnabled(enabled);
			saveJob(job);
		}
	}

	/**
	 * Saves and then shows the server's messages. If the saved job is the one in the detail, the
	 * detail takes the returned job so the page shows the stored state.
	 */
	private void saveJob(DataServiceJob job) {
		Response<DataServiceJob> response = serverFacade.updateDataServiceJob(loginController.getSessionToken(), job);
		messagesBean.setMessages(response.getMessages());
		DataServiceJob updated = response.getBean();
		if (dataServiceDetail != null && updated != null && updated.getId() == dataServiceDetail.getJob().getId()) {
			dataServiceDetail.setJob(updated);
		}
	}

	/**
	 * Discards form edits by rebuilding the edit controller from the server copy; the constructor
	 * recomputes the permission flag.
	 */
	public String actionDiscardChanges() {
		try {
			DataServiceJob job = serverFacade.findDataServiceJob(loginController.getSessionToken(),
					dataServiceDetail.getJob().getId());
			ctrlJobEdit = new JobController(job);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	/**
	 * Returns "success" after clearing the state when the job no longer exists, and "stay" when
	 * nothing changed. Otherwise it copies only owner, public access, run-record saving and the
	 * SSL config from the form onto a fresh server copy, so every other field keeps its stored
	 * value.
	 */
	public String actionUpdateJob() {
		try {
			DataServiceJob updatedJob = getDataServiceToEdit();
			DataServiceJob job = serverFacade.findDataServiceJob(loginController.getSessionToken(),
					updatedJob.getId());
			
			if (job == null) {
				messagesBean.addMessage(createKeyMsg(error, PUBLISHED_NOT_FOUND_KEY));
				clearDetailState();
				return "success";
			}
			
			if (!isJobChanged(updatedJob, job)) {
				messagesBean.addMessage(createKeyMsg(info, JOB_UP_TO_DATE_KEY));
				return "stay";
			}

			job.setOwner(updatedJob.getOwner());
			job.setPublicAccess(updatedJob.isPublicAccess());
			job.setSaveRunRecord(updatedJob.isSaveRunRecord());
			
			// Null and 0 both mean no SSL config and are stored as null, e.g. 0 becomes null while
			// 5 stays 5.
			if (updatedJob.getSslConfigId() != null && !Long.valueOf(0).equals(updatedJob.getSslConfigId())) {
				job.setSslConfigId(updatedJob.getSslConfigId());
			} else {
				job.setSslConfigId(null);
			}

			Response<DataServiceJob> resp = serverFacade.updateDataServiceJob(loginController.getSessionToken(), job);
			// Only an ok response refreshes the detail and the form; messages and the permission
			// warning are shown either way.
			if (resp.getType() == ResponseType.ok) {
				dataServiceDetail.setJob(resp.getBean().createCopy());
				ownerWithoutPermissions = !hasOwnerPermissions(dataServiceDetail.getJob());
				setDataServiceToEdit(resp.getBean().createCopy());
			}
			messagesBean.addMessages(resp.getUniqueMessages());
			// Warns when the saved owner lacks permissions; a null bean or a job without sandbox
			// counts as permitted in `hasOwnerPermissions`.
			if(!hasOwnerPermissions(resp.getBean())) {
				messagesBean.addMessage(createKeyMsg(warn, USER_LACKS_PERMISSION_KEY));
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return "success";
	}

	/**
	 * Clears the detail and edit state but, unlike `resetDetailView`, leaves the URL untouched.
	 */
	private void clearDetailState() {
		dataServiceDetail = null;
		jobDetail = null;
		setDataServiceToEdit(null);
		ownerWithoutPermissions = false;
	}

	public String actionToggleStats() {
		statsShown = !statsShown;
		return null;
	}

	/**
	 * Other listeners are told of the change only when the response reports that the examples
	 * sandbox was published. Messages go to the examples location even on failure.
	 */
	public String actionPublishExamples() {
		try {
			examplesSummary = null;
			Response<DataServicesExamplesPublishResult> resp = serverFacade.publishAllExampleJobs(loginController.getSessionToken());
			messagesBean.addMessages(resp.getMessages());
			if(resp.getBean() != null && resp.getBean().isSandboxPublished()) {
				getOperationHandler().onDataServicesExamplesChanged();
			}
			examplesSummary = resp.getBean();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		messagesBean.setMessageLocation("examplesMessageLocation");
		return null;
	}
	
	/**
	 * Always starts with the unpublish-only choice, then lists the currently published examples.
	 */
	public String actionOpenUnpublishDialog() {
		deleteSandbox = false;
		loadUnpublishList();
		return "success";
	}

	/**
	 * Stops with messages if the examples sandbox or its published jobs cannot be found. It then
	 * either deletes the whole sandbox or only unpublishes those jobs, and closes the detail when
	 * the shown job was among them.
	 */
	public String actionUnpublishExamples() {
		try {
			if(!lookupExamplesSandbox()) {
				return null;
			}
			Response<List<RestJobConfiguration>> response = findExamplePublishedJobs();
			if (!response.isOk()) {
				messagesBean.addMessages(response.getMessages());
				return null;
			}
			if(deleteSandbox) {
				Response<?> deleteResp = serverFacade.deleteSandbox(loginController.getSessionToken(), examplesSandbox, true);
				messagesBean.addMessages(deleteResp.getMessages());
				if (deleteResp.isOk()) {
					if (containsCurrentJob(response.getBean())) {
						resetDetailView();
					}
					// Listeners are notified only in the delete branch after the sandbox delete
					// succeeds.
					getOperationHandler().onDataServicesExamplesChanged();
				}
			} else {
				Response<?> unpublishResp = serverFacade.unpublishRestJobs(loginController.getSessionToken(), response.getBean());
				messagesBean.addMessages(unpublishResp.getMessages());
				if (unpublishResp.isOk() && containsCurrentJob(response.getBean())) {
					resetDetailView();
				}
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Uses `RestJobConfiguration.equals` against the shown detail; with no detail shown the answer
	 * is always false.
	 */
	private boolean containsCurrentJob(List<RestJobConfiguration> list) {
		if (dataServiceDetail == null) {
			return false;
		}

		for (RestJobConfiguration cfg : list) {
			if (dataServiceDetail.equals(cfg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads a server configuration export through the `serverConfigCtrl` JSF bean with the
	 * data services export option turned on.
	 */
	public String actionExportDataServices() {
		ServerConfigController controller = (ServerConfigController) GuiUtils.getJsfBean("serverConfigCtrl");
		ConfigurationExportOptions options = new ConfigurationExportOptions();
		options.setExportDataServicesEnabled(true);
		controller.downloadServerConfig(options);
		return "success";
	}

	@Override
	public String actionFilter() {
		applyFilter();
		resetDetailView();
		return null;
	}

	/**
	 * Replaces the filter with a new empty one and applies it at once; the URL and the open detail
	 * are left as they are.
	 */
	public String actionResetFilter() {
		filter = new DataServiceHistoryFilter();
		applyFilter();
		showFilterStatusLabel = false;
		return null;
	}

	/**
	 * Flips the failing-or-invalid flag and applies the filter at once, without waiting for the
	 * filter button.
	 */
	public String actionToggleFailingOnly() {
		filter.setFailingOrInvalid(!filter.getFailingOrInvalid());
		applyFilter();
		return null;
	}

	/**
	 * Clears the detail like `clearDetailState` and also removes the id and active tab from the
	 * URL; `ownerWithoutPermissions` is left unchanged.
	 */
	private void resetDetailView() {
		dataServiceDetail = null;
		jobDetail = null;
		setDataServiceToEdit(null);
		prettyUrlHandler.setId(null);
		prettyUrlHandler.setActiveTab(null);
		prettyUrlHandler.queryParamFromActiveTab();
		prettyUrlHandler.changeUrl();
	}

	/**
	 * A blank sort field falls back to ascending by name. `OrderBy.valueOf` throws
	 * `IllegalArgumentException` for a name that is not a constant, and in `loadPage` that is
	 * caught and gives an empty page.
	 */
	private DataServiceJobDetailOrder buildJobOrder(String order, boolean orderDesc) {
		
		if(UnicodeBlanks.isBlank(order)) {
			order = DataServiceJobDetailOrder.OrderBy.name.name();
			orderDesc = false;
		}
		
		return new DataServiceJobDetailOrder(
				DataServiceJobDetailOrder.OrderBy.valueOf(order), orderDesc);
	}
	
	

	/**
	 * Takes a copy, so later edits of `filter` do not reach the table until the next apply.
	 */
	private void applyFilter() {
		appliedFilter = filter.createCopy();
		showFilterStatusLabel = !UnicodeBlanks.isBlank(appliedFilter.getFullText()) || appliedFilter.getFailingOrInvalid();
	}

	/**
	 * Creates the applied copy lazily, so the first table load works even before any filter was
	 * applied.
	 */
	private DataServiceJobFilter ensureAppliedFilter() {
		if (appliedFilter == null) {
			appliedFilter = filter.createCopy();
		}
		return appliedFilter;
	}

    // getters / setters
	// ===================================================================================================================

	public DataServiceJobFilter getFilter() {
		return filter;
	}

	@Override
	public int getNumberOfMenuErrors() {
		// The count of faulty jobs comes from the health bean.
		return requestController.getCountOfFaultyDataServiceJobs();
	}

	/**
	 * Reloads the job before the new tab renders, stores the tab id for the URL and re-renders the
	 * table.
	 */
	public void onDetailTabChange(TabChangeEvent<TabView> event) {
		refreshDetailJob();
		prettyUrlHandler.setActiveTab(event.getTab().getId());
		PrimeFaces.current().ajax().update("tableForm:dataServiceTable");
	}

	/**
	 * Reloads only when a detail with a job id is shown, then re-applies the tab from the URL,
	 * which may redirect to the overview.
	 */
	public void onRefresh() {
		if (dataServiceDetail != null && dataServiceDetail.getJob() != null && dataServiceDetail.getJob().getLongId() != null) {
			refreshDetailJob();
		}
		
		activateTab(requestController.getDetailTabView(), prettyUrlHandler.getActiveTab());
	}

	/**
	 * An unknown tab id gives index -1: the tab falls back to overview and the browser is
	 * redirected to the overview URL of the shown job, with no redirect when no job is shown. An
	 * `IOException` from the redirect becomes a `CloverServerException`.
	 */
	private void activateTab(TabView tabView, String tabId) {
		activeTabIndex = GuiUtils.getTabIndexByTabId(tabView, tabId);
		
		if(activeTabIndex == -1) {
			prettyUrlHandler.setActiveTab(DetailTab.overview.name());
			try {
				ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
				
				if (buildOverviewRedirectUrl() != null) {
					externalContext.redirect(buildOverviewRedirectUrl());
				}
			} catch (IOException e) {
				throw new CloverServerException("Cannot redirect to Overview tab", e);
			}
			
		} else {
			prettyUrlHandler.setActiveTab(tabId);
			prettyUrlHandler.queryParamFromActiveTab();
			prettyUrlHandler.changeUrl();
		}
		
	}
	
	/**
	 * Keeps the current servlet mapping URL up to and including its last slash and appends the job
	 * path, e.g. a mapping ending in /ctx/gui and job 42 give a URL ending in
	 * /ctx/data-services/42?activeTab=overview.
	 */
	private String buildOverviewRedirectUrl() {
		if (dataServiceDetail == null || dataServiceDetail.getJob() == null) {
			return null;
		}
		
		String url = "";
		String currentUrl = ServletUriComponentsBuilder.fromCurrentServletMapping().build().toUriString();
		url = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1) + "data-services/" + dataServiceDetail.getJob().getId() + "?activeTab=" + DetailTab.overview.name();
		
		return url;
	}
	
	private void refreshDetailJob() {
		// refresh data service detail from DB 
		DataServiceJobFilter detailFilter = new DataServiceJobFilter();
		// Requires `dataServiceDetail` and its job to be non-null. An empty result sets the detail
		// to null and hides the form; otherwise only the job is replaced and the settings stay as
		// loaded.
		detailFilter.setId(dataServiceDetail.getJob().getLongId());
		
		Response<List<JobConfiguration>> response = serverFacade.findDataServiceJobDetails(loginController.getSessionToken(), detailFilter, null, 0, 1);
		
		if(response.getBean() == null || response.getBean().isEmpty()) {
			dataServiceDetail = null;
		} else {
			DataServiceJob job = response.getBean().get(0).getJob();
			dataServiceDetail.setJob(job);
		}
	}

	/**
	 * Compares exactly the four fields `actionUpdateJob` copies; a null stored job counts as
	 * changed.
	 */
	private boolean isJobChanged(DataServiceJob newJob, DataServiceJob oldJob) {
		if (oldJob == null) {
			return true;
		}

		return oldJob.isPublicAccess() != newJob.isPublicAccess() || oldJob.isSaveRunRecord() != newJob.isSaveRunRecord() ||
				!Objects.equals(oldJob.getOwner(), newJob.getOwner()) ||
				!Objects.equals(oldJob.getSslConfigId(), newJob.getSslConfigId());
	}

	/**
	 * Falls back to creating the model here when `init` has not run.
	 */
	public LazyDataModel<JobConfiguration> getTableModel() {
		if(tableModel == null) {
			tableModel = new JobLazyModel();
		}
		return tableModel;
	}
	
	/**
	 * A new job starts owned by the logged-in user, which also drives the permission flag set in
	 * `setDataServiceNew`.
	 */
	private void createNewJob() {
		DataServiceJob job = new DataServiceJob();
		job.setOwner(loginController.getLoggedUser());
		setDataServiceNew(job);
	}

	/**
	 * Lists REST job files from the public library or from the sandbox, depending on the sandbox
	 * type. Files already used by a job are removed before the paths are returned.
	 */
	private List<String> loadSandboxJobFiles(Sandbox sandbox) {
		List<SandboxItem> filesList = null;
		if (sandbox.isLibrary()) {
			filesList = new ArrayList<>(Arrays.asList(serverFacadeInternal
					.getPublicLibraryFiles(loginController.getSessionToken(), sandbox.getCode(),
							SandboxItem.FILE_EXTENSION_REST_JOB).getBean()));
		} else {
			filesList = new ArrayList<>(Arrays.asList(serverFacade
					.getSandboxFiles(loginController.getSessionToken(), sandbox.getCode(),
							SandboxItem.FILE_EXTENSION_REST_JOB)
					.getBean()));
		}

		excludeJobFilesInUse(sandbox, filesList);
		
		List<String> stringList = new ArrayList<String>(filesList.size());
		for (SandboxItem s : filesList) {
			stringList.add(s.getPath());
		}
		return stringList;
	}

	/**
	 * Only jobs without an SSL config count as using a file, so a file published with an SSL
	 * config stays in the list. The local `filter` hides the field of the same name.
	 */
	private void excludeJobFilesInUse(Sandbox sandbox, List<SandboxItem> filesList) {
		DataServiceJobFilter filter = new DataServiceJobFilter();
		filter.setSandbox(sandbox);
		List<String> usedJobFiles = new ArrayList<String>();
		for (RestJobConfiguration rc : serverFacade
				.findDataServiceJobs(loginController.getSessionToken(), filter, null, 0, NO_PAGE_LIMIT).getBean()) {

			if(rc.getJob().getSslConfigId() == null) {
				usedJobFiles.add(rc.getJob().getJobFile());
			}

		}
		for (Iterator<SandboxItem> it = filesList.iterator(); it.hasNext();) {
			SandboxItem file = it.next();
			if (usedJobFiles.contains(file.getPath())) {
				it.remove();
			}
		}
	}

	public boolean isShowDetailForm() {
		return dataServiceDetail != null;
	}

	/**
	 * Matches by case-sensitive substring and requires `jobFilesList` to be set, e.g. "ord"
	 * matches "jobs/orders.rjob" but not "jobs/Orders.rjob".
	 */
	public List<String> jobFilesAutoComplete(String query) {
		List<String> results = new ArrayList<String>();
		for (String job : jobFilesList) {
			if (job.contains(query)) {
				results.add(job);
			}
		}
		return results;
	}

	public boolean isExistPublishedJobs() {
		// Counts with a null filter and reports whether any job is published at all.
		return serverFacade.findDataServiceJobsCount(loginController.getSessionToken(), null) > 0;
	}

	public int getSelectedJobIndex() {
		return selectedJobIndex;
	}

	public void setSelectedJobIndex(int selectedJobIndex) {
		this.selectedJobIndex = selectedJobIndex;
	}

	public List<String> getJobFilesList() {
		return jobFilesList;
	}

	public void setJobFilesList(List<String> jobFiles) {
		this.jobFilesList = jobFiles;
	}

	public RestJobConfiguration getDataServiceDetail() {
		return dataServiceDetail;
	}

	public void setDataServiceDetailId(Long dataServiceDetailId) {
		this.dataServiceDetailId = dataServiceDetailId;
	}

	/**
	 * Null when no job is being edited.
	 */
	public DataServiceJob getDataServiceToEdit() {
		if(ctrlJobEdit != null) {
			return ctrlJobEdit.getJob();
		}
		return null;
	}
	
	/**
	 * A non-null job gets a new edit controller whose flag comes from the server permission check;
	 * null removes the controller.
	 */
	public void setDataServiceToEdit(DataServiceJob job) {
		if(job != null) {
			ctrlJobEdit = new JobController(job);
			ctrlJobEdit.setOwnerModifyCannotExecute(!hasOwnerPermissions(job));
		} else {
			ctrlJobEdit = null;
		}
	}

	public DataServiceJob getDataServiceNew() {
		if (ctrlJobNew != null) {
			return ctrlJobNew.getJob();
		}
		return null;
	}

	/**
	 * Same pattern as `setDataServiceToEdit`, for the publish dialog form.
	 */
	public void setDataServiceNew(DataServiceJob job) {
		if (job != null) {
			ctrlJobNew = new NewJobController(job);
			ctrlJobNew.setOwnerModifyCannotExecute(!hasOwnerPermissions(job));
		} else {
			ctrlJobNew = null;
		}
	}

	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}

	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}

	public NewJobController getCtrlJobNew() {
		return ctrlJobNew;
	}

	public JobController getCtrlJobEdit() {
		return ctrlJobEdit;
	}

	public boolean isPublishAnother() {
		return publishAnother;
	}

	public void setPublishAnother(boolean publishAnother) {
		this.publishAnother = publishAnother;
	}

	/**
	 * Labels are resolved once through `formatMessage`, so they keep the locale of the first call.
	 */
	public List<SelectItem> getAuthMethodList() {
		if (authMethodList == null) {
			authMethodList = new ArrayList<>();

			for (AuthenticationType authType : AuthenticationType.values()) {
				authMethodList.add(new SelectItem(authType, formatMessage(AUTH_TYPE_KEY_PREFIX + authType.name())));
			}
		}

		return authMethodList;
	}

	public List<User> getUsersList() {
		return requestScopeController.getUsersList();
	}

	/**
	 * Form wrapper around one job. The authentication choice maps onto the public access flag:
	 * `NONE` means public and `BASIC` means not public. `userWithoutPermissions` tracks the server
	 * permission check for the current owner.
	 */
	public class JobController {

		protected DataServiceJob job;
		protected boolean userWithoutPermissions;

		public JobController(DataServiceJob job) {
			this.job = job;
			//in case this is job for editing check if owner lacks permissions
			this.userWithoutPermissions = !hasOwnerPermissions(job);
		}

		/**
		 * A new authentication method puts the owner back to the logged user, then the permission
		 * flag is recomputed for that owner.
		 */
		public void authMethodChanged(final AjaxBehaviorEvent event) {
			// reset to logged user when changing authentication method
			job.setOwner(loginController.getLoggedUser());
			
			this.userWithoutPermissions = !hasOwnerPermissions(job);
		}

		/**
		 * Only a `SelectOneMenu` source holding a `User` changes the owner; the permission flag is
		 * recomputed in every case.
		 */
		public void ownerChanged(final AjaxBehaviorEvent event) {
			if (event.getSource() instanceof SelectOneMenu) {
				Object object = ((SelectOneMenu) event.getSource()).getValue();

				if (object instanceof User) {
					job.setOwner((User) object);
				}
			}
			this.userWithoutPermissions = !hasOwnerPermissions(job);
		}

		public void setRequireAuthentication(boolean require) {
			job.setPublicAccess(!require);
		}

		public boolean isRequireAuthentication() {
			return !job.isPublicAccess();
		}

		public void setOwnerModifyCannotExecute(boolean value) {
			this.userWithoutPermissions = value;
		}
		
		public boolean isUserWithoutPermissions() {
			return userWithoutPermissions;
		}

		/**
		 * Every non-public job reports `BASIC`, and `setAuthMethod` makes every type other than
		 * `NONE` non-public.
		 */
		public AuthenticationType getAuthMethod() {
			return job.isPublicAccess() ? AuthenticationType.NONE : AuthenticationType.BASIC;
		}

		public void setAuthMethod(AuthenticationType authType) {
			job.setPublicAccess(authType == AuthenticationType.NONE);
		}

		/**
		 * The owner field is shown only for public jobs.
		 */
		public boolean isShowOwner() {
			return job.isPublicAccess();
		}

		public DataServiceJob getJob() {
			return job;
		}
	}

	/**
	 * Publish dialog variant that also handles sandbox selection and fills the shared
	 * `jobFilesList`.
	 */
	public class NewJobController extends JobController {

		public NewJobController(DataServiceJob job) {
			super(job);
		}

		/**
		 * A selected `Sandbox` reloads the file list and clears the chosen file, which may not
		 * exist in the new sandbox. Any other value empties the list but keeps the job's sandbox.
		 * Messages always go to the publish dialog.
		 */
		public void actionSandboxChanged(final AjaxBehaviorEvent event) {
			try {
				if (event.getSource() instanceof SelectOneMenu) {
					Object object = ((SelectOneMenu) event.getSource()).getValue();

					if (object instanceof Sandbox) {
						Sandbox sandbox = (Sandbox) object;
						job.setSandbox(sandbox);
						jobFilesList = loadSandboxJobFiles(sandbox);
						// reset the selected job file
						job.setJobFile(null);
					} else {
						jobFilesList = Collections.emptyList();
					}
				}
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			messagesBean.setMessageLocation(PUBLISH_JOB_MESSAGE_LOCATION);
		}

	}

	/**
	 * A null job or a job without a sandbox counts as permitted. A failing check adds a message
	 * and counts as not permitted.
	 */
	private boolean hasOwnerPermissions(DataServiceJob job) {
		if (job != null && job.getSandbox() != null) {
			boolean hasUserPermissions = false;
			try {
				hasUserPermissions = serverFacade.isOwnersPermissionsAppropriate(
					loginController.getSessionToken(), job);
			} catch (Exception e) {
				
				messagesBean.addMessage(e);
			}
			
			return hasUserPermissions;
		}
		
		return true;
	}
	
	@Override
	public String getActiveTabId() {
		// The active tab id lives in `PrettyUrlHandler`, so the URL and the view agree.
		return prettyUrlHandler.getActiveTab();
	}

	@Override
	public int getActiveTabIndex() {
		return activeTabIndex;
	}

	/**
	 * Left empty so the view cannot change the tab state held by `PrettyUrlHandler` and
	 * `activateTab`.
	 */
	@Override
	public void setActiveTabId(String activeTabId) {
	}

	@Override
	public void setActiveTabIndex(int activeTabIndex) {
	}

	public boolean isOwnerWithoutPermissions() {
		return ownerWithoutPermissions;
	}

	public boolean isStatsShown() {
		return statsShown;
	}

	public void setStatsShown(boolean statsShown) {
		this.statsShown = statsShown;
	}

	public String getRestJobBaseUrl() {
		if(dataServiceDetail != null) {
			
			RestJobPathInfo info = requestScopeController.getRestJobPathInfoMap().get(dataServiceDetail.getJob().getSslConfigId());

			StringBuilder sb = new StringBuilder();
			sb.append(info.getScheme());
			sb.append("://");
			ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
			 Object facesRequest = context.getRequest();
			  if (facesRequest instanceof HttpServletRequest) {
			     HttpServletRequest httpRequest = (HttpServletRequest)facesRequest;
			     sb.append(httpRequest.getServerName());
			     sb.append(":");
			     if (info.getPort() == -1) {
			    	 sb.append(httpRequest.getServerPort());
			    	 sb.append(httpRequest.getContextPath());
			     } else {
			    	 sb.append(info.getPort());
			     }
			  }
			
			return sb.toString();
		}
		return null;
	}
	
	public HealthMonitorInfo getDataServiceHealthInfo() {
		if(dataServiceDetail != null) {
			// Health data comes from the health bean for the shown job; null when no detail is
			// open.
			return requestController.getDataServiceHealthInfo(dataServiceDetail.getJob());
		}
		return null;
	}

	public String actionResetInvocationHistory() {
		// Requires a shown detail with a job.
		return resetJobHealth(dataServiceDetail.getJob().getLongId());
	}
	
	public String actionResetInvocationHistoryFromTable(Long jobId) {
		// A null id gives the not-found error instead of a server call.
		if(jobId == null) {
			messagesBean.addMessage(createKeyMsg(error, PUBLISHED_NOT_FOUND_KEY));
			return "success";
		}
		return resetJobHealth(jobId);
	}
	
	/**
	 * Resets the job's health state on the server and clears the cached health info either way. On
	 * failure, a not-found error also clears the detail. On success it adds a confirmation and
	 * reloads the detail only when the reset job is the one shown; a null bean then hides the
	 * form.
	 */
	private String resetJobHealth(Long jobId) {
		try {
			Response<?> libraryResponse = serverFacadeInternal.resetHealthState(loginController.getSessionToken(), TriggerKey.createDataService(jobId));
			requestController.clearDataServiceHealthInfo();
			
			if (!libraryResponse.isOk()) {
				for (Message msg : libraryResponse.getErrorMessages()) {
					if (Objects.equals(msg.getMessageKey(), PUBLISHED_NOT_FOUND_KEY)) {
						clearDetailState();
						break;
					}
				}
				messagesBean.addMessages(libraryResponse);
			} else {
				// Wraps the success key in a `Response` so it goes through the same `addMessages`
				// path as server results.
				Response<?> resultMessages = new Response<>();
				resultMessages.addMessage(createKeyMsg(info, RESET_HEALTH_SUCCESS_KEY));
				messagesBean.addMessages(resultMessages);
				Response<RestJobConfiguration> resp = serverFacade.findDataServiceJobDetailByJobId(loginController.getSessionToken(), jobId);
				if(resp.isOk()) {
					if (dataServiceDetail != null && Objects.equals(jobId, dataServiceDetail.getJob().getLongId())) {
						dataServiceDetail = resp.getBean() != null ? resp.getBean().createCopy() : null;
					}
				} else {
					messagesBean.addMessages(resp);
				}
			}
			
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Reacts to change events from the controller event processor. User and group changes
	 * recompute the permission flags. An edited job that is also in the edit form reloads the
	 * detail. Deleting the SSL config used by the shown job reloads it, and a job update replaces
	 * the detail's job.
	 */
	@SuppressFBWarnings("SE_INNER_CLASS")
	private class DataChangeListener extends AbstractChangeListener {

		private static final long serialVersionUID = 8267347540785585341L;

		@Override
		public void onUserChanged(User originalUser, User newUser) {
			refreshOwnerPermissions();
		}

		@Override
		public void onGroupChanged(UserGroup originalGroup, UserGroup newGroup) {
			refreshOwnerPermissions();
		}

		@Override
		public void onGroupDeleted(UserGroup group) {
			refreshOwnerPermissions();
		}
		
		@Override
		public void onDataServiceJobsChanged(List<DataServiceJob> addedJobs, List<DataServiceJob> editedJobs) {
			handleJobsChanged(addedJobs, editedJobs);
		}
		
		@Override
		public void onSslConfigurationDeleted(SslConfiguration configuration) {
			// Matches the deleted config's id against the shown job's SSL config id.
			if (dataServiceDetail != null && configuration.getId().equals(dataServiceDetail.getJob().getSslConfigId())) {
				actionJobDetail();
			}
		}
		
		@Override
		public void onDataServiceJobUpdated(final DataServiceJob job) {
			updateDetailJob(job);
		}
		
		private void refreshOwnerPermissions() {
			if (dataServiceDetail != null && dataServiceDetail.getJob() != null) {
				// Recomputes both the detail flag and the edit form flag, since a user or group
				// change can alter either owner's permissions.
				ownerWithoutPermissions = !hasOwnerPermissions(dataServiceDetail.getJob());
			}
			
			if (ctrlJobEdit != null) {
				ctrlJobEdit.setOwnerModifyCannotExecute(!hasOwnerPermissions(getDataServiceToEdit()));
			}
		}
		
		private void handleJobsChanged(List<DataServiceJob> addedJobs, List<DataServiceJob> editedJobs) {
			// Relies on `DataServiceJob.equals` to find the edited form's job among the edited
			// jobs.
			if (getDataServiceToEdit() != null &&  editedJobs.contains(getDataServiceToEdit())) {
				setDataServiceDetailId(getDataServiceToEdit().getId());
				actionJobDetail();
			}
		}
		
		private void updateDetailJob(final DataServiceJob job) {
			// Only a job with the same id as the shown one replaces its job, using a `createCopy`
			// of it.
			if (dataServiceDetail != null && Objects.equals(job.getId(), dataServiceDetail.getJob().getId())) {
				dataServiceDetail.setJob(job.createCopy());
			}
		}
		
	}
	
	public boolean isExamplePublished() {
		// Asks the server each time it is read; nothing is cached here.
		return serverFacade.isExampleJobsPublished(loginController.getSessionToken());
	}

	public Long getExampleConnectorId() {
		return serverFacade.getExampleFrontendJobConnectorId(loginController.getSessionToken());
	}

	public RestJobPathInfo getDetailJobPathInfo() {
		return detailJobPathInfo;
	}
	
	public SslConnectorHealth getSslConnectorInfoValidationResult() {
		return sslConnectorInfoValidationResult;
	}
	
	
	public void setSslConnectorInfoValidationResult(SslConnectorHealth sslConnectorInfoValidationResult) {
		this.sslConnectorInfoValidationResult = sslConnectorInfoValidationResult;
	}

	public int getFilteredCount() {
		return filteredCount;
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	public String getFilterExpression() {
		// Proxies the editable filter's fulltext so the search box edits it directly.
		return getFilter().getFullText();
	}

	public void setFilterExpression(String tableFilterExpression) {
		getFilter().setFullText(tableFilterExpression);
	}
	
	public boolean isShowFilterStatusLabel() {
		return showFilterStatusLabel;
	}
	
	public boolean isDeleteSandbox() {
		return deleteSandbox;
	}
	
	public void setDeleteSandbox(boolean deleteSandbox) {
		this.deleteSandbox = deleteSandbox;
	}
	
	public Sandbox getExamplesSandbox() {
		return examplesSandbox;
	}
	
	/**
	 * Looks the sandbox up by the code "DataServicesExamples". A failure is logged, reported in
	 * the unpublish dialog and returns false, and callers stop there.
	 */
	private boolean lookupExamplesSandbox() {
		try {
			examplesSandbox = serverFacade.getSandbox(loginController.getSessionToken(), "DataServicesExamples");
		} catch (Exception e) {
			LOG4.error("Error getting examples sandbox", e);
			messagesBean.addMessage(createKeyMsg(error, EXAMPLES_SANDBOX_NOT_FOUND_KEY, e), UNPUBLISH_EXAMPLES_LOCATION);
			return false;
		}
		return true;
	}
	
	public List<String> getExamplesToUnpublish() {
		return examplesToUnpublish;
	}

	/**
	 * Lists published jobs of `examplesSandbox`, so `lookupExamplesSandbox` must succeed first.
	 */
	private Response<List<RestJobConfiguration>> findExamplePublishedJobs() {
		DataServiceJobFilter filter = new DataServiceJobFilter();
		filter.setSandbox(examplesSandbox);
		filter.setPublished(true);
		return serverFacade.findDataServiceJobs(loginController.getSessionToken(), filter, null, 0, NO_PAGE_LIMIT);
	}
	
	/**
	 * Clears first, so any failure leaves an empty list; a non-ok response also leaves it empty,
	 * without a message.
	 */
	private void loadUnpublishList() {
		examplesToUnpublish.clear();

		try {
			if(!lookupExamplesSandbox()) {
				return;
			}
			Response<List<RestJobConfiguration>> response = findExamplePublishedJobs();
			if (response.isOk()) {
				for (RestJobConfiguration config : response.getBean()) {
					examplesToUnpublish.add(DataServiceJobUtils.describeJob(config.getJob(), config.getSettings()));
				}
			}
		} catch (Exception e) {
			LOG4.error("Error getting list of published examples", e);
			messagesBean.addMessage(createKeyMsg(error, EXAMPLES_PUBLISHED_NOT_FOUND_KEY, e), UNPUBLISH_EXAMPLES_LOCATION);
		}
	}

	public DataServicesExamplesPublishResult getExamplesSummary() {
		return examplesSummary;
	}

	public JobConfiguration getJobDetail() {
		return jobDetail;
	}
	
	public void setJobDetail(JobConfiguration dataServiceDetail) {
		this.jobDetail = dataServiceDetail;
	}

	public DataServiceHealthBean getRequestController() {
		return requestController;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Requires a shown detail with settings. No request methods gives an error message and "".
	 * Otherwise the path is "/", the lowercased first method name and the job path suffix, e.g.
	 * first method GET gives "/get" followed by the suffix.
	 */
	public String getDataserviceDetailJobPath() {
		StringBuilder path = new StringBuilder();
		if (dataServiceDetail.getSettings().getRequestMethods().size() < 1) {
			messagesBean.addMessage(createKeyMsg(error, MISSING_METHODS_KEY));
			return "";
		}
		path.append("/");
		path.append(dataServiceDetail.getSettings().getRequestMethods().get(0).getName().toLowerCase());
		path.append(DataServiceJobUtils.buildJobPathSuffix(dataServiceDetail));
		return path.toString();
	}
	
	/**
	 * Adds the current request context path to the configuration properties, writes them as JSON
	 * and HTML-escapes the result, e.g. quotes become &quot;. A failure is logged, reported and
	 * gives "".
	 */
	public String getDataAppConfig() {
		try {
			final String currentContextPath = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
			
			Map<String, Object> config = applicationConfiguration.getConfigProperties();
			config.put("contextPath", currentContextPath);
			
			return StringEscapeUtils.escapeHtml4(JsonUtils.generateJson(config));
		} catch (Exception e) {
			LOG4.error("Error creating configuration for Data Apps", e);
			messagesBean.addMessage(createKeyMsg(error, APP_CONFIG_FAILED_KEY, e));
			return "";
		}
	}
	
	/**
	 * Requires a shown detail. Gives "" when the settings have no icon URL; otherwise, e.g. job 42
	 * gives "/data-app/resource/icon/42".
	 */
	public String getIconUrl() {
		if(dataServiceDetail.getSettings() == null || StringUtils.isEmpty(dataServiceDetail.getSettings().getIconUrl())) {
			return "";
		}

		final StringBuilder url = new StringBuilder();

		final String client = "data-app";
		final String suffix = "icon";
		final String slash = "/";
		
		url.append(slash);
		url.append(client);
		url.append("/resource");
		url.append(slash);
		url.append(suffix);
		url.append('/');
		url.append(dataServiceDetail.getJob().getId());
		
		return url.toString();
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setDataServiceJobRequestController(DataServiceHealthBean requestController) {
		this.requestController = requestController;
	}

	@Resource
	public void setSslConnectorStateController(SslConnectorMonitor sslConnectorStateController) {
		this.sslConnectorStateController = sslConnectorStateController;
	}
	
	@Resource
	public void setAlertsController(DataServiceAlertBean alertsController) {
		this.alertsController = alertsController;
	}
	
	@Resource
	public void setHistoryController(DataServiceHistoryBean historyController) {
		this.historyController = historyController;
	}
	
	@Resource
	public void setApplicationConfiguration(DataAppConfig applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}
	
}
