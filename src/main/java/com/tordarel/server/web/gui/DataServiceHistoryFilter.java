/*
 * Carries the history filter settings as raw strings, a start date and a failures-only flag, on
 * top of the job filter; DataServiceHistoryBean.initFilter parses them and logs an unparseable
 * date instead of failing.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.listing.DataServiceJobFilter;

public class DataServiceHistoryFilter extends DataServiceJobFilter {

	private static final long serialVersionUID = -1L;
	
	private String historyDateFrom;
	private String historyFailuresOnly;

	public String getHistoryFailuresOnly() {
		return historyFailuresOnly;
	}
	
	public void setHistoryFailuresOnly(String historyFailuresOnly) {
		this.historyFailuresOnly = historyFailuresOnly;
	}
	
	public String getHistoryDateFrom() {
		return historyDateFrom;
	}
	
	public void setHistoryDateFrom(String historyDateFrom) {
		this.historyDateFrom = historyDateFrom;
	}
	
}
