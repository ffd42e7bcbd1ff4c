/*
 * Renders a Sandbox as its id and turns an id back into a sandbox by looking it up in the cache's
 * sandbox map.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class SandboxConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		return String.valueOf(((Sandbox) value).getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		if (value == null || value.length() == 0) {
			return null;
		}
		long id = GuiUtils.getNumericId(value);
		// The long is boxed to a Long key for Map.get, and a key missing from the map yields null.
		return GuiUtils.getCache().getCachedSandboxesMap().get(id);
	}
}
