/*
 * Renders a NodeStatus as its id and, on each conversion back, reads the status from the
 * persistence service by that id.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class NodeStatusConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		return String.valueOf(((NodeStatus) value).getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		// Null or empty input returns null before any parsing. Any other text goes to
		// GuiUtils.getNumericId, which decides how non-numbers are handled.
		if (value == null || value.length() == 0) {
			return null;
		}
		
		long id = GuiUtils.getNumericId(value);
		
		return GuiUtils.getPersistenceService().findNodeStatusById(id);
	}
}
