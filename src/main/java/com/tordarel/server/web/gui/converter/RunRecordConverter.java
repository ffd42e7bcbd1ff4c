/*
 * Renders a RunRecord as its id and, on the way back, asks the persistence service for the record
 * with that run id.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class RunRecordConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		// getAsObject passes this getId value to findRunRecordByRunId, so this id is what the
		// reverse lookup treats as the run id.
		return String.valueOf(((RunRecord) value).getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		if (value == null || value.length() == 0) {
			return null;
		}
		
		long runId = GuiUtils.getNumericId(value);
		return GuiUtils.getPersistenceService().findRunRecordByRunId(runId);
	}
}
