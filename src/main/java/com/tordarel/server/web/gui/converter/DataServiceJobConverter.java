/*
 * Renders a DataServiceJob as its numeric id and turns that id back into a job by looking it up in
 * the GUI cache. Null or blank values give "" on the way out and null on the way back.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import org.jetel.util.string.UnicodeBlanks;

public class DataServiceJobConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		// String values are treated like null and render empty. Every other value must be a
		// DataServiceJob for this cast to work.
		return String.valueOf(((DataServiceJob) value).getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		if (UnicodeBlanks.isBlank(value)) {
			return null;
		}

		long id = GuiUtils.getNumericId(value);
		DataServiceJob dataService = GuiUtils.getCache().getDataServiceById(id);

		// Hands back the result of createCopy on the cached entry, not the entry itself. An id the
		// cache does not know gives null.
		return dataService != null ? dataService.createCopy() : null;
	}
}
