package com.tordarel.server.web.gui.converter;

import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.persistent.RunRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

/**
 * Maps display labels to lists of RunRecord.ExecutionType taken from RunRecordFilter, and maps a
 * list back to its label, using one static table.
 */
public class RunRecordTypeConverter implements Converter {
	
	/**
	 * LinkedHashMap keeps insertion order, so "Default" is checked before "Graph" when a list
	 * equals both entries.
	 */
	public static final Map<String, List<RunRecord.ExecutionType>> execTypeFilters = new LinkedHashMap<String, List<RunRecord.ExecutionType>>();

	static {
		execTypeFilters.put("Default", RunRecordFilter.DEFAULT_EXEC_TYPE_FILTER);
		execTypeFilters.put("Graph", RunRecordFilter.GRAPH_EXEC_TYPE_FILTER);
	}
	
	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) {
		// A label missing from the table, such as "Other", or a null label yields null.
		return execTypeFilters.get(value);
	}

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		} else if (value instanceof List){
			// Matching uses List.equals, so a different list holding the same elements in the same
			// order still finds its label.
			for (Map.Entry<String, List<RunRecord.ExecutionType>> entry : execTypeFilters.entrySet()) {
				if (entry.getValue().equals(value)) {
					return entry.getKey();
				}
			}
		}
		// Lists with no matching entry, and values of any other type, give null rather than "".
		return null;
	}

}
