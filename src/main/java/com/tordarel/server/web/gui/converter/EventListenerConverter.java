/*
 * Renders an AbstractEventListener as its id and turns an id back into a listener by looking it up
 * in the GUI cache.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class EventListenerConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		// A String value counts as not yet converted and renders empty, like null. Every other
		// value must be an AbstractEventListener.
		if (value == null || value instanceof String) {
			return "";
		}
		return String.valueOf(((AbstractEventListener) value).getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		// Only null and "" count as empty here, so whitespace such as " " goes on to getNumericId.
		if (value == null || value.length() == 0) {
			return null;
		}
		
		long id = GuiUtils.getNumericId(value);
		return GuiUtils.getCache().getEventListenerById(id);
	}
}
