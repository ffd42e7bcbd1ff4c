/*
 * Renders a Monitor as its id and turns an id string back into a monitor through the GUI cache.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import org.apache.log4j.Logger;

public class MonitorConverter implements Converter {

	private static final Logger logger = Logger.getLogger(MonitorConverter.class);

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) {
		final Cache cache = GuiUtils.getCache();
		try {
			// Long.valueOf throws NumberFormatException for null, "" or non-numeric text such as
			// "abc". That case is logged and ends in null instead of a conversion error.
			return cache.getMonitorById(Long.valueOf(value));
		} catch (NumberFormatException e) {
			logger.error("Value should be nubmer", e);
		}
		return null;
	}

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		// Non-Monitor values, null included, render as "". getAsObject then logs "" as a parse
		// failure and returns null.
		if (value instanceof Monitor) {
			return String.valueOf(((Monitor) value).getId());
		}
		return "";
	}
}
