package com.tordarel.server.web.gui;

import com.tordarel.server.utils.http.HttpErrorResponder;
import com.ocpsoft.pretty.PrettyContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;
import org.springframework.util.CollectionUtils;

/**
 * This class handles URL query parameters from components of GUI.
 * 
 */
public class PrettyUrlHandler {

	/**
	 * Pattern used by parseDate; note the day field comes before the month field.
	 */
	public static final String DATE_PATTERN = "yyyy-dd-MM-HH-mm-ss";

	public static final String SORT_FIELD_PARAM = "sortField";
	public static final String SORT_ORDER_PARAM = "sortOrder";
	public static final String DETAIL_ID_PARAM = "detailId";
	public static final String FILTER_EXPRESSION_PARAM = "filterExpression";
	public static final String ACTIVE_TAB_INDEX_PARAM = "activeTabIndex";
	public static final String ACTIVE_TAB_PARAM = "activeTab";
	
	/**
	 * Separator of segments in the URL.
	 */
	private static final String URL_SEPARATOR = "/";
	
	/**
	 * Identifier of the managed bean appearing in the last segment of URL.
	 */
	private Object objectId;
	
	// The current URL parameter values:
	private String sortField;
	private SortOrder sortOrder;
	private String filterExpression;
	private int activeTabIndex;
	private String activeTab;

	/**
	 * TreeMap keeps parameters in key order, so the same state always yields the same query
	 * string.
	 */
	private SortedMap<String, Object> urlQueryParams = new TreeMap<String, Object>();
	private List<Cleanable> listeners = new ArrayList<Cleanable>();
	
	/**
	 * Writes the table's current top-priority sort into the URL, then applies it back to the table
	 * through sortTable.
	 */
	public void changeUrlBySort(DataTable table) {
		urlQueryParams.remove(SORT_FIELD_PARAM);
		urlQueryParams.remove(SORT_ORDER_PARAM);
		
		if(table.getHighestPriorityActiveSortMeta() != null) {
			if(table.getHighestPriorityActiveSortMeta().getField() != null) {
				urlQueryParams.put(SORT_FIELD_PARAM, table.getHighestPriorityActiveSortMeta().getField());
				urlQueryParams.put(SORT_ORDER_PARAM, table.getHighestPriorityActiveSortMeta().getOrder());
			}
			else if(table.getHighestPriorityActiveSortMeta().getColumnKey() != null) {
				// A column sorted by expression stores the bare expression, e.g. "#{job.name}"
				// becomes "job.name".
				urlQueryParams.put(SORT_FIELD_PARAM, table.getHighestPriorityActiveSortMeta().getSortBy().getExpressionString().replace("#{", "").replace("}", ""));
				urlQueryParams.put(SORT_ORDER_PARAM, table.getHighestPriorityActiveSortMeta().getOrder());
			}
		}
		// Read back from the map so a table without active sort clears both fields to null.
		setSortField((String) urlQueryParams.get(SORT_FIELD_PARAM));
		setSortOrder((SortOrder) urlQueryParams.get(SORT_ORDER_PARAM));
		// sortTable rewrites the sort parameters, dropping an ascending order from the URL.
		sortTable(table);
		changeUrl();
		table.setFirst(table.getFirst());
	}
	
	public void changeUrlByFilter() {
		urlQueryParams.remove(FILTER_EXPRESSION_PARAM);
		if (!UnicodeBlanks.isBlank(filterExpression)) {
			urlQueryParams.put(FILTER_EXPRESSION_PARAM, filterExpression);
		}
		changeUrl();
	}
	
	/**
	 * Only a descending order reaches the URL; ascending is implied. With sortField "name" and no
	 * order, the URL gets sortField=name and the table sorts ascending.
	 */
	public void sortTable(DataTable table) {
		urlQueryParams.remove(SORT_FIELD_PARAM);
		urlQueryParams.remove(SORT_ORDER_PARAM);
		
		if(sortField != null) {
			urlQueryParams.put(SORT_FIELD_PARAM, sortField);
		}
		
		// Without a sort field both sort parameters stay removed and the table is left untouched.
		if (sortField == null) {
			return;
		}
		
		if (sortOrder == null) {
			// we will use ascending sort order by default
			sortOrder = SortOrder.ASCENDING;
		}
		
		if (sortOrder.isDescending()) {
			urlQueryParams.put(SORT_ORDER_PARAM, sortOrder);
		}
		
		table.setSortBy(SortMeta.builder().field(sortField).order(sortOrder).build());
	}
	
	/**
	 * Unlike changeUrlByFilter, a blank expression leaves any earlier value in the map.
	 */
	public void queryParamFromFilterExpression() {
		if (!UnicodeBlanks.isBlank(filterExpression)) {
			urlQueryParams.put(FILTER_EXPRESSION_PARAM, filterExpression);
		}
	}
	
	/**
	 * Null removes the parameter, so the detail drops out of the next URL.
	 */
	public void setDetailId(Long detailId) {
		if(detailId != null) {
			urlQueryParams.put(DETAIL_ID_PARAM, detailId);
		} else {
			urlQueryParams.remove(DETAIL_ID_PARAM);
		}		
	}
	
	public String getDetailId() {
		return GuiUtils.getRequestParameter(DETAIL_ID_PARAM);
	}
	
	/**
	 * Sets new URL by query parameters that should be displayed in URL query part.
	 */
	public void changeUrl() {
        // Builds context path, encoded segments, then query. E.g. "/ctx", segments [a, b], id 42,
        // {detailId=7, sortField=x} gives "/ctx/a/b/42?detailId=7&sortField=x".
        StringBuilder sb = new StringBuilder();
        PrettyContext ctx = PrettyContext.getCurrentInstance();
        sb.append(ctx.getContextPath());
        List<String> segments = ctx.getRequestURL().getSegments();
        // On a detail URL the last segment is the URL's id; objectId takes its place.
        for (String segment : segments.subList(0, segments.size() - (GuiUtils.getRequestParameter("com.ocpsoft.vP_0") != null ? 1 : 0))) {
			sb.append(URL_SEPARATOR).append(HttpErrorResponder.encode(segment));
		}
		// The id is appended only when it is not already the last segment, so repeated calls don't
		// stack it.
		if (objectId != null && !sb.toString().endsWith(URL_SEPARATOR + HttpErrorResponder.encode(objectId.toString()))) {
			sb.append(URL_SEPARATOR).append(HttpErrorResponder.encode(objectId.toString()));
		}
		if( !urlQueryParams.isEmpty()) {
			boolean first = true;
			sb.append('?');
			for(Map.Entry<String, Object> entry : urlQueryParams.entrySet()) {
				// Entries with null values are left out of the query.
				if (entry.getValue() != null) {
					if(!first) {
						sb.append('&');
					} else {
						first = false;
					}
					sb.append(entry.getKey()).append('=').append(HttpErrorResponder.encode(entry.getValue().toString()));
				}
			}
		}
		// replaceState changes the address bar without reloading or adding a history entry.
		PrimeFaces.current().executeScript("window.history.replaceState(null, null, '" + sb.toString() + "');");
	}
	
	/**
	 * Cleans up values of query parameters that were included in URL but the values are no longer valid. The values become invalid, for instance,
	 * when an entity identified by some query parameter got deleted.
	 * If a query parameter is included in the current URL directly, then its value should be kept as is.
	 */
	public void clearUnusedParams() {
		@SuppressWarnings("rawtypes")
		Map parameterMap = GuiUtils.getRequest().getParameterMap();
		// A request with no parameters leaves all current state as it is.
		if (CollectionUtils.isEmpty(parameterMap)) {
			return;
		}
		// The map is rebuilt later from the fields; only fields absent from the request are reset
		// below.
		urlQueryParams.clear();
		if (GuiUtils.getRequest().getParameter("com.ocpsoft.vP_0") == null) {
			objectId = null;
		}
		
		if(!parameterMap.containsKey(SORT_FIELD_PARAM)) {
			setSortField(null);
		}
		if(!parameterMap.containsKey(SORT_ORDER_PARAM)) {
			setSortOrder(null);
		}
		if(!parameterMap.containsKey(FILTER_EXPRESSION_PARAM)) {
			setFilterExpression(null);
		}
		if(!parameterMap.containsKey(ACTIVE_TAB_INDEX_PARAM)) {
			setActiveTabIndex(0);
		}
		if(!parameterMap.containsKey(ACTIVE_TAB_PARAM)) {
			setActiveTab(null);
		}
		if(!parameterMap.containsKey(DETAIL_ID_PARAM)) {
			setDetailId(null);
		}
		
		// Listeners get the raw request map to reset their own parameters the same way.
		for (Cleanable listener: listeners) {
			listener.clean(parameterMap);
		}
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public SortOrder getSortOrder() {
		// Never returns null; the field itself may still be null.
		if(sortOrder == null) {
			return SortOrder.ASCENDING;
		}
		
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}
	
	public int getActiveTabIndex() {
		return activeTabIndex;
	}

	public void setActiveTabIndex(int activeTabIndex) {
		this.activeTabIndex = activeTabIndex;
	}
	
	public String getActiveTab() {
		return activeTab;
	}

	public void setActiveTab(String activeTab) {
		this.activeTab = activeTab;
	}
	
	/**
	 * Tab 0 is the default and is left out of the URL.
	 */
	public void queryParamFromActiveTabIndex() {
		if(activeTabIndex == 0) {
			urlQueryParams.remove(ACTIVE_TAB_INDEX_PARAM);
		} else {
			urlQueryParams.put(ACTIVE_TAB_INDEX_PARAM, activeTabIndex);
		}		
	}
	
	public void queryParamFromActiveTab() {
		if(activeTab == null) {
			urlQueryParams.remove(ACTIVE_TAB_PARAM);
		} else {
			urlQueryParams.put(ACTIVE_TAB_PARAM, activeTab);
		}		
	}
	
	/**
	 * Parses a query parameter value into a date element.
	 * 
	 * @param parameterValue - parsed query parameter
	 * @return parsed date or null if <i>parameterValue</i> is blank
	 * @throws ParseException if <i>parameterValue</i> does not match the date pattern
	 */
	public static Date parseDate(String parameterValue) throws ParseException {
		if (!UnicodeBlanks.isBlank(parameterValue)) {
			return new SimpleDateFormat(DATE_PATTERN).parse(parameterValue);
		}
		
		return null;
	}
	
	/**
	 * Parses a query parameter value into a boolean element.
	 * 
	 * @param parameterValue
	 * @return true if <i>parameterValue</i> parses to true for current PrettyUrlHandler
	 */
	public static boolean parseBoolean(String parameterValue) {
		// Only exactly "true" or "1"; "TRUE", "yes" and null all give false.
		if ("true".equals(parameterValue) || "1".equals(parameterValue)) {
			return true;
		}
		return false;
	}

	public SortedMap<String, Object> getUrlQueryParams() {
		return urlQueryParams;
	}

	public void setUrlQueryParams(SortedMap<String, Object> urlQueryParams) {
		this.urlQueryParams = urlQueryParams;
	}
	
	/**
	 * Gets identifier of the managed bean appearing in the last segment of URL.
	 */
	public Object getId() {
		// On a detail URL PrettyFaces builds the form's action URL from the id, so a closed detail
		// answers the URL's own id.
		return objectId != null ? objectId : GuiUtils.getRequestParameter("com.ocpsoft.vP_0");
	}

	public void setId(Object id) {
		this.objectId = id;
	}
	
	public final void addCleanListener(Cleanable listener) {
		listeners.add(listener);
	}
}
