/*
 * Holds the timeline filter state (a date range, three group toggles and a roots-only flag) and
 * turns it into a query URL for the timeline HTTP API. The date getters and setters copy Date
 * objects in both directions, so callers never share the bean's own instances. Both URL builders
 * format the dates under the shared formatter's lock, add a group bit mask, then URL-encode the
 * query and append it to the API path.
 */
package com.tordarel.server.web.gui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

public class TimelineFilterBean extends BaseController {

	/** serialVersionUID  */
	private static final long serialVersionUID = 1597393487282673854L;
	private static final Logger LOG2 = Logger.getLogger(TimelineFilterBean.class);

	public static final String timelineCtrlName = "timelineCtrl"; 
	
	/**
	 * Ends with "?" so the encoded query string can be appended directly.
	 */
	private static final String timelineApiPath = "/simpleHttpApi/timeline?";
	/**
	 * A single SimpleDateFormat is shared by all instances. The URL builders use it only while
	 * holding its lock.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Default range is one whole day: at 15:20, dateFrom becomes 00:00 today and dateTo 00:00
	 * tomorrow.
	 */
	private Date dateFrom = DateUtils.truncate(new Date(), Calendar.DATE);
	private Date dateTo = DateUtils.truncate(DateUtils.addDays(new Date(), 1), Calendar.DATE);
	private boolean displayJobs = true;
	private boolean displayServerStatuses = true;
	private boolean displayTasks = true;
	private boolean rootsOnly = true;
	
	/**
	 * Default constructor.
	 */
	public TimelineFilterBean() {
		
	}
	
	public String actionFilter() {
		return null;
	}
	
	public String actionResetFilter() {
		// Restores the same defaults as the field initializers, so the two places must stay in
		// step.
		dateFrom = DateUtils.truncate(new Date(), Calendar.DATE);
		dateTo = DateUtils.truncate(DateUtils.addDays(new Date(), 1), Calendar.DATE);
		displayJobs = true;
		displayServerStatuses = true;
		displayTasks = true;
		rootsOnly = true;
		return null;
	}
	
	/**
	 * @return URL of HTTP REST timeline API with given filter parameters.
	 */
	public synchronized String getTimelineDataUrl() {
		StringBuilder result = new StringBuilder();
		// The method-level synchronized locks only this bean, while the static formatter is shared
		// by every instance and SimpleDateFormat keeps mutable state, so it needs its own lock.
		synchronized (dateTimeFormat) {
			// A null date still emits the key with an empty value, for example "from=&to=...".
			result.append("from=").append(dateFrom != null ? dateTimeFormat.format(dateFrom) : "");
			result.append("&to=").append(dateTo != null ? dateTimeFormat.format(dateTo) : "");
		}
		result.append("&rootsOnly=").append(rootsOnly);
		// bit mask of displayed groups: 1 = jobs, 2 = tasks, 4 = server statuses
		int groups = 0;
		// Example: jobs and server statuses on and tasks off gives 1 | 4 = 5.
		if (displayJobs) groups = groups | 1;
		if (displayTasks) groups = groups | 2;
		if (displayServerStatuses) groups = groups | 4;
		result.append("&groups=").append(groups);
		String attrs = result.toString();
		try {
			// If encoding throws, the error is logged and the unencoded query is returned as
			// built.
			attrs = UriUtils.encodeQuery(attrs, "UTF-8");
		} catch(IllegalArgumentException e) {
			LOG2.error(e);
		}
		return timelineApiPath + attrs;
	}
	
	/**
	 * @return URL of HTTP REST Timeline API with given filter parameters, where content is returned as chap pared.
	 */
	public synchronized String getTimelineDataUrlChap() {
		StringBuilder result = new StringBuilder();
		synchronized (dateTimeFormat) {
			result.append("from=").append(dateFrom != null ? dateTimeFormat.format(dateFrom) : "");
			result.append("&to=").append(dateTo != null ? dateTimeFormat.format(dateTo) : "");
		}
		result.append("&rootsOnly=").append(rootsOnly);
		int groups = 0;
		if (displayJobs) groups = groups | 1;
		if (displayTasks) groups = groups | 2;
		if (displayServerStatuses) groups = groups | 4;
		result.append("&groups=").append(groups);
		// This parameter is the only difference from getTimelineDataUrl.
		result.append("&prepareContent=").append("true");
		String attrs = result.toString();
		try {
			attrs = UriUtils.encodeQuery(attrs, "UTF-8");
		} catch(IllegalArgumentException e) {
			LOG2.error(e);
		}
		return timelineApiPath + attrs;
	}

	public Date getDateFrom() {
		if (dateFrom == null) return null;
		return new Date(dateFrom.getTime());
	}
	
	public long getDateFromTime() {
		// A null date yields 0, which callers cannot tell apart from the epoch.
		if (dateFrom == null) return 0;
		return dateFrom.getTime();
	}
	
	public void setDateFrom(Date dateFrom) {
		// Stores a copy, so later changes to the caller's Date do not alter the filter.
		if (dateFrom == null) this.dateFrom = null;
		else this.dateFrom = new Date(dateFrom.getTime());
	}
	
	public Date getDateTo() {
		if (dateTo == null) return null;
		return new Date(dateTo.getTime());
	}
	
	public long getDateToTime() {
		if (dateTo == null) return 0;
		return dateTo.getTime();
	}
	
	public void setDateTo(Date dateTo) {
		if (dateTo == null) this.dateTo = null;
		else this.dateTo = new Date(dateTo.getTime());
	}
	
	public boolean isRootsOnly() {
		return rootsOnly;
	}
	
	public void setRootsOnly(boolean rootsOnly) {
		this.rootsOnly = rootsOnly;
	}
	
	public boolean isDisplayJobs() {
		return displayJobs;
	}
	
	public void setDisplayJobs(boolean displayJobs) {
		this.displayJobs = displayJobs;
	}
	
	public boolean isDisplayServerStatuses() {
		return displayServerStatuses;
	}
	
	public void setDisplayServerStatuses(boolean displayServerStatuses) {
		this.displayServerStatuses = displayServerStatuses;
	}
	
	public boolean isDisplayTasks() {
		return displayTasks;
	}
	
	public void setDisplayTasks(boolean displayTasks) {
		this.displayTasks = displayTasks;
	}
	
}
