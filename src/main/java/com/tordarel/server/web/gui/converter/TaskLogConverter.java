/*
 * Renders a TaskLog as its id and, on each conversion back, fetches the log from the persistence
 * service.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class TaskLogConverter implements Converter {
	
	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		return String.valueOf(((TaskLog) value).getId());
	}
	
	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		// Only null and "" stop here, so whitespace reaches getNumericId.
		if (value == null || value.length() == 0) {
			return null;
		}
		
		long id = GuiUtils.getNumericId(value);
		return GuiUtils.getPersistenceService().findTaskLog(id);
	}
}
