/*
 * Backs a paged table of HTTP invocation records for one data service job, filtered by interval,
 * date range and failures. User edits go into filter, while queries run against activeFilter, a
 * copy taken when a filter action runs, so form edits don't change the table until they are
 * applied. The lazy model's count() refreshes the aggregate invocationInfo and loadPage() fetches
 * rows; both use the active filter stamped with dataServiceJobId. actionDetail sets the job id
 * before initFilter so the first aggregate query targets that job.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.dataservice.JobInvocationInfo;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordOrder;
import com.tordarel.server.persistent.HttpInvocationRecord;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.model.LazyDataModel;

public class DataServiceHistoryBean extends BaseController {

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	private static final String INTERVAL_KEY_PREFIX = "data_service_job_history_filter_interval_";

	private Long dataServiceJobId;
	private HttpInvocationRecordFilter filter = new HttpInvocationRecordFilter();
	/**
	 * Snapshot of filter used by every query; it is null until first needed and is replaced by
	 * reloadFilter.
	 */
	private HttpInvocationRecordFilter activeFilter;

	private List<SelectItem> intervals;
	
	private JobInvocationInfo invocationInfo;

	private PagedLazyDataModel<HttpInvocationRecord> tableModel;
	private int pageSize = DEFAULT_PAGE_SIZE;

	private class InvocationRecordDataModel extends PagedLazyDataModel<HttpInvocationRecord> {

		private static final long serialVersionUID = 1L;

		@Override
		public String getRowKey(HttpInvocationRecord rec) {
			return String.valueOf(rec.getId());
		}

		@Override
		public HttpInvocationRecord getRowData(String rowKey) {
			for (HttpInvocationRecord rec : getCurrentPage()) {
				if (Objects.equals(rowKey, String.valueOf(rec.getId()))) {
					return rec;
				}
			}
			return null;
		}

		@Override
		protected int count() {
			// Refreshing invocationInfo here keeps the summary in step with the row count on every
			// table load.
			invocationInfo = loadInvocationInfo();
			return invocationInfo.getCount();
		}

		@Override
		protected List<HttpInvocationRecord> loadPage(int first, int count, String sortField, boolean sortDescending) {
			try {
				// Stamps the same active filter instance with the job id each time, so a job
				// change applies without taking a new copy.
				HttpInvocationRecordFilter fil = getActiveFilter();
				fil.setDataServiceJobId(dataServiceJobId);
				return serverFacade.findHttpInvocationRecords(loginController.getSessionToken(), fil, buildOrder(sortField, sortDescending), first, count).getBean();
			} catch (Exception e) {
				messagesBean.addMessage(e);
				return Collections.emptyList();
			}
		}

	}

	public DataServiceHistoryBean() {
		this.tableModel = new InvocationRecordDataModel();
	}
	
	public void actionDetail(Long jobId, DataServiceHistoryFilter historyFilter) {
		setDataServiceJobId(jobId);
		initFilter(historyFilter);
	}
	
	private JobInvocationInfo loadInvocationInfo() {
		
		HttpInvocationRecordFilter fil = getActiveFilter();
		fil.setDataServiceJobId(dataServiceJobId);
		return serverFacade.findHttpInvocationAggregateInfo(loginController.getSessionToken(), fil).getBean();
	}
	
	private HttpInvocationRecordOrder buildOrder(String sortName, boolean descending) {
		// With no sort column the newest start times come first; otherwise the field must be an
		// OrderBy constant name, since valueOf throws for anything else.
		if (UnicodeBlanks.isBlank(sortName)) {
			return new HttpInvocationRecordOrder(HttpInvocationRecordOrder.OrderBy.START_TIME, true);
		}
		return new HttpInvocationRecordOrder(HttpInvocationRecordOrder.OrderBy.valueOf(sortName), descending);
	}

	public LazyDataModel<HttpInvocationRecord> getTableModel() {
		if (tableModel == null) {
			tableModel = new InvocationRecordDataModel();
		}
		return tableModel;
	}

	public void onIntervalDateChanged() {
		// if the user wants to filter by exact date, reset the interval value
		if (filter.getDateFrom() != null || filter.getDateTo() != null) {
			filter.setInterval(null);
		}
	}

	public void setDateFromInMilliseconds(long milliseconds) {
		// truncate milliseconds
		filter.setDateFrom(new Date(milliseconds / 1000 * 1000));
	}
	
	public boolean isFilterSet() {
		return getActiveFilter().isFailuresOnly() || getActiveFilter().getDateFrom() != null 
				|| getActiveFilter().getDateTo() != null || getActiveFilter().getInterval() != null;
	}
	
	public JobInvocationInfo getInvocationInfo() {
		return invocationInfo;
	}
	
	public String actionFilter(long milliseconds) {
		setDateFromInMilliseconds(milliseconds);
		reloadFilter();
		return null;
	}

	public String actionFilter() {
		reloadFilter();
		return null;
	}

	public String resetFilter(DataServiceHistoryFilter historyFilter) {
		filter = new HttpInvocationRecordFilter();
		actionFilter();
		return null;
	}
	
	/**
	 * Starts from a fresh filter; if the date does not parse, the error is logged and
	 * failures-only stays unset, because it is parsed after the date.
	 */
	public String initFilter(DataServiceHistoryFilter historyFilter) {
		filter = new HttpInvocationRecordFilter();
		final String historyDateFrom = historyFilter.getHistoryDateFrom();
		try {
			filter.setDateFrom(PrettyUrlHandler.parseDate(historyDateFrom));
			filter.setFailuresOnly(PrettyUrlHandler.parseBoolean(historyFilter.getHistoryFailuresOnly()));
		} catch (ParseException e) {
			LOG.error("Cannot parse date " + historyDateFrom);
		}
		actionFilter();
		return null;
	}

	public void filterIntervalChanged(AjaxBehaviorEvent ajaxbehaviorevent) {
		if (filter.getInterval() != null) {
			// if the user wants to filter by interval, reset the absolute
			// datetime
			// values
			filter.setDateFrom(null);
			filter.setDateTo(null);
		}
		
		actionFilter();
	}

	public String actionToggleFailuresOnly() {
		filter.setFailuresOnly(filter.isFailuresOnly());
		actionFilter();
		return null;
	}
	
	public void setDataServiceJobId(Long dataServiceJobId) {
		this.dataServiceJobId = dataServiceJobId;
	}

	public HttpInvocationRecordFilter getFilter() {
		return filter;
	}

	/**
	 * Built once, with one item per Interval constant, labelled by the message key prefix plus the
	 * constant name.
	 */
	public List<SelectItem> getIntervals() {
		if (intervals == null) {
			intervals = new ArrayList<>();
			for (HttpInvocationRecordFilter.Interval interval : HttpInvocationRecordFilter.Interval.values()) {
				intervals.add(new SelectItem(interval, formatMessage(INTERVAL_KEY_PREFIX + interval.name())));
			}
		}
		return intervals;
	}
	
	private HttpInvocationRecordFilter getActiveFilter() {
		if (activeFilter == null) {
			activeFilter = filter.createCopy();
		}
		return activeFilter;
	}
	
	private void reloadFilter() {
		// Copying here applies the user's edits, and invocationInfo is reloaded at once so the
		// summary matches before the table asks again.
		activeFilter = filter.createCopy();
		invocationInfo = loadInvocationInfo();
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

}
