/*
 * Backs the data sets screen: a lazily paged table of data sets, a detail panel for one of them,
 * and a full-text filter that is mirrored into the URL query. Two filters are kept. `filter` is
 * the editable one. `appliedFilter` is a copy taken on apply, reset or first use, and it is what
 * the table model queries through the server facade. `prettyUrlHandler` carries the selected data
 * set id and the query parameters. `actionUrl` and `actionDetailUrl` rebuild the table and detail
 * state from it, and `clean` drops the filter text when a request no longer carries it.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.facade.api.listing.DataSetOrder;
import com.tordarel.server.facade.api.listing.DataSetsFilter;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

/**
 * Controller for the Data Sets section.
 * 
 */
public class DataSetsController extends BaseController implements ActionFilterable, Cleanable, UrlActionHandler {

	public static final String DATA_SETS_CTRL_NAME = "dataSetsCtrl";

	/**
	 * Message key for the warning raised by actionDetailUrl when the id in the URL is not a
	 * number; the raw id is added as its parameter.
	 */
	private static final String ID_NOT_NUMBER_MSG = "MSG_EVENT_DATA_SETS_ID_NOT_NUMBER";
	
	/**
	 * Query parameter holding the full-text filter; syncFilterToUrl writes it and clean checks for
	 * it.
	 */
	private static final String FILTER_FULLTEXT_PARAM = "filterFulltext";
	
	/**
	 * Data set shown in the detail panel; null once the detail is closed.
	 */
	private transient DataSetWrapper dataSetDetail;
	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();
	private DataSetDataModel dataSetDataModel;
	private int selectedDetailTabIndex;

	private int pageSize = DEFAULT_PAGE_SIZE; 
	
	/**
	 * Kept apart from dataSetDetail: actionDetail loads a data set without opening the panel,
	 * while actionDetailDataSet and actionDetailUrl set this flag.
	 */
	private boolean detailOpen;

	/**
	 * Final, so the same instance holds the user's filter text for the whole lifetime of the
	 * controller.
	 */
	private final DataSetsFilter filter = new DataSetsFilter();
	
	/**
	 * Null until getAppliedFilter first runs; replaced by a fresh copy on actionFilter and
	 * actionResetFilter, so edits to filter reach the table only once applied.
	 */
	private DataSetsFilter appliedFilter;
	/**
	 * Text bound to the filter input; it is copied into filter only by actionFilter.
	 */
	private String filterExpression;

	public DataSetsController() {
		dataSetDataModel = new DataSetDataModel(this);
		// Registers this controller with the URL handler as a Cleanable listener.
		prettyUrlHandler.addCleanListener(this);
	}
	
	@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
	private static class DataSetDataModel extends PagedLazyDataModel<DataSetWrapper> { 
		private static final long serialVersionUID = 1L;

		private transient DataSetsController controller;

		public DataSetDataModel(DataSetsController controller) {
			this.controller = controller;
		}

		@Override
		public String getRowKey(DataSetWrapper dataSet) {
			// Rows are keyed by data set code, and getRowData matches that key against
			// String.valueOf(code), returning null for rows not on the current page.
			return dataSet.getDataSet().getCode();
		}

		@Override
		public DataSetWrapper getRowData(String rowKey) {
			for (DataSetWrapper dataSet : getCurrentPage()) {
				if (Objects.equals(rowKey, String.valueOf(dataSet.getDataSet().getCode()))) {
					return dataSet;
				}
			}

			return null;
		}

		@Override
		protected int count() {
			try {
				// The count loads the whole filtered list (start 0, size -1, no order) and takes
				// its size; on failure it reports the error and returns 0, so the table shows as
				// empty.
				return controller.serverFacade.getAllDataSets(controller.getSessionToken(), controller.getAppliedFilter(), null, 0, -1).size();
			} catch (Exception e) {
				controller.messagesBean.addMessage(e);
				BaseController.LOG.error("Unable to get count of data sets", e);
			}
			return 0;
		}

		@Override
		protected List<DataSetWrapper> loadPage(int start, int size, String sortField, boolean sortDescending) {
			try {
				// Each page load first pushes the table's sort state and the filter text into the
				// URL.
				controller.prettyUrlHandler.changeUrlBySort(controller.requestScopeController.getDataTable());
				controller.syncFilterToUrl();

				String orderBy = null;
				// sortField can be in form "dataSet.code"
				if (sortField != null && sortField.length() > "dataSet.".length()) {
					orderBy = sortField.substring("dataSet.".length());
				}

				return controller.serverFacade.getAllDataSets(controller.getSessionToken(), controller.getAppliedFilter(),
						controller.createOrder(orderBy, sortDescending), start, size);
			} catch (Exception e) {
				controller.messagesBean.addMessage(e);
				BaseController.LOG.error("Data sets cannot be loaded", e);
				// A failed load yields an empty page instead of propagating the exception to the
				// table.
				return Collections.emptyList();
			}
		}
	}

	/**
	 * A blank field sorts by name ascending and ignores the descending flag. Any other field must
	 * match an OrderBy constant exactly, or valueOf throws, and loadPage catches that.
	 */
	private DataSetOrder createOrder(String orderBy, boolean descending) {
		if (UnicodeBlanks.isBlank(orderBy)) {
			return new DataSetOrder(DataSetOrder.OrderBy.name, false);
		} else {
			return new DataSetOrder(DataSetOrder.OrderBy.valueOf(orderBy), descending);
		}
	}

	public void rowSelectListener(SelectEvent<DataSetWrapper> event) {
		// A null event is ignored; otherwise the selected row becomes the detail, the detail opens
		// and the filter is written to the URL.
		if (event == null) {
			return;
		}

		dataSetDetail = event.getObject();
		
		actionDetailDataSet();
		syncFilterToUrl();
	}

	public void rowUnselectListener(UnselectEvent<DataSet> event) {
		actionCloseDetail();
	}

	/**
	 * Requires dataSetDetail to be set, since its id is put into the URL handler.
	 */
	public String actionDetailDataSet() {
		detailOpen = true;
		prettyUrlHandler.setId(dataSetDetail.getDataSet().getId());
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		return null;
	}

	/**
	 * The detail is replaced only when the id matches exactly one data set. With zero matches the
	 * previous detail stays, and errors are only reported.
	 */
	public String actionDetail(long dataSetId) {
		try {
			DataSetsFilter filter = new DataSetsFilter();
			filter.setId(dataSetId);
			List<DataSetWrapper> dSets = serverFacade.getAllDataSets(getSessionToken(), filter, null, 0, -1);
			if (dSets.size() == 1) {
				dataSetDetail = dSets.get(0);
				prettyUrlHandler.setId(dataSetDetail.getDataSet().getId());
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	@Override
	public void actionCloseDetail() {
		dataSetDetail = null;
		detailOpen = false;
		clearDataTableSelection();
		prettyUrlHandler.setId(null);
		prettyUrlHandler.changeUrl();
	}

	@Override
	public void actionUrl() {
		try {
			prettyUrlHandler.clearUnusedParams();

			DataTable dataTable = requestScopeController.getDataTable();
			if (dataTable == null) {
				dataTable = new DataTable();
				requestScopeController.setDataTable(dataTable);
			}

			if(prettyUrlHandler.getId() != null) {
				try {
					actionDetail(Long.parseLong(prettyUrlHandler.getId().toString()));
				} catch (NumberFormatException nfe) {
					LOG.error("Could not parse data set ID", nfe);
				}
			}
			
			syncFilterToUrl();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		// Runs even after a failure above. getAppliedFilter creates the applied copy if it is
		// missing, then the filter text is copied into it and into the input field so the list and
		// the text box match.
		if (getAppliedFilter() != null && filter.getFullText() != null) {
			appliedFilter.setFullText(filter.getFullText());
			filterExpression = filter.getFullText();
		}
		
	}

	@Override
	public void actionDetailUrl() {
		try {
			actionUrl();
			DataTable dataTable = requestScopeController.getDataTable();
			
			if (dataTable == null) {
				dataTable = new DataTable();
				requestScopeController.setDataTable(dataTable);
			}
			
			final Long id = Long.parseLong(prettyUrlHandler.getId().toString());
			dataTable.setFirst(0);

			actionDetail(id);
			detailOpen = true;
		} catch (NumberFormatException nfe) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, ID_NOT_NUMBER_MSG).addParam(prettyUrlHandler.getId().toString()));
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	public DataSetDataModel getDataSetDataModel() {
		return dataSetDataModel;
	}

	public DataSetWrapper getDataSetDetail() {
		return dataSetDetail;
	}

	public void setDataSetDetail(DataSetWrapper dataSetDetail) {
		this.dataSetDetail = dataSetDetail;
	}

	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public String getFilterExpression() {
		return filterExpression;
	}
	
	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}
	
	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}

	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}

	public boolean isDetailOpen() {
		return detailOpen;
	}

	public void setDetailOpen(boolean detailOpen) {
		this.detailOpen = detailOpen;
	}

	public DataSetsFilter getFilter() {
		return filter;
	}
	
	/**
	 * @return the appliedFilter
	 */
	private DataSetsFilter getAppliedFilter() {
		if (appliedFilter == null) {
			appliedFilter = filter.createCopy();
		}
		
		return appliedFilter;
	}
	
	public int getSelectedDetailTabIndex() {
		return selectedDetailTabIndex;
	}

	public void setSelectedDetailTabIndex(int selectedDetailTabIndex) {
		this.selectedDetailTabIndex = selectedDetailTabIndex;
	}
	
	/**
	 * Reads "id" and "enabled" from the request. A missing or non-numeric id throws and is
	 * reported. Any enabled value other than "true" (case-insensitive) means false. The update
	 * happens only when the id matches exactly one data set.
	 */
	public String actionToggleDataSetEnablement() {
		try {
			Map<String, String> requestParameterMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			final Long id = Long.valueOf(requestParameterMap.get("id"));
			final boolean enabled = Boolean.valueOf(requestParameterMap.get("enabled"));
			
			DataSet ds = null;
			DataSetsFilter filter = new DataSetsFilter();
			filter.setId(id);
			List<DataSetWrapper> dSets = serverFacade.getAllDataSets(getSessionToken(), filter, null, 0, -1);
			if (dSets.size() == 1) {
				ds = dSets.get(0).getDataSet();
			}
			
			if (ds != null) {
				ds.setEnabled(enabled);
				DataSetWrapper updatedDataSet = serverFacade.updateDataSet(getSessionToken(), ds);
				// Refreshes the detail only while it is shown and holds this data set, so a closed
				// detail is not brought back and another open detail is kept.
				if (detailOpen && dataSetDetail != null && Objects.equals(id, dataSetDetail.getDataSet().getId())) {
					dataSetDetail = updatedDataSet;
				}
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	@Override
	public void clean(Map<String, String[]> request) {
		if (!request.containsKey(FILTER_FULLTEXT_PARAM)) {
			filter.setFullText(null);
		}
	}
	
	@Override
	public String actionFilter() {
		// Closes the detail first, then applies the typed text as a new copy for the table.
		actionCloseDetail();
		filter.setFullText(filterExpression);
		appliedFilter = filter.createCopy();
		return null;
	}
	
	public String actionResetFilter() {
		setFilterExpression(null);
		filter.setFullText(null);
		appliedFilter = filter.createCopy();
		return null;
	}
	
	private void syncFilterToUrl() {
		// The old parameter is removed first, so a null filter text leaves no filterFulltext
		// parameter in the URL.
		prettyUrlHandler.getUrlQueryParams().remove(FILTER_FULLTEXT_PARAM);

		if (filter.getFullText() != null) {
			prettyUrlHandler.getUrlQueryParams().put(FILTER_FULLTEXT_PARAM, filter.getFullText());
		}
		prettyUrlHandler.changeUrl();
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
}
