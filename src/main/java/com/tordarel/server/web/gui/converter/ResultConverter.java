/*
 * Renders an org.jetel.graph.Result as its message text and parses text back with
 * Result.fromString.
 */
package com.tordarel.server.web.gui.converter;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import org.jetel.graph.Result;
import org.jetel.util.string.UnicodeBlanks;

public class ResultConverter implements Converter {
	
	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || !(value instanceof Result)) {
			return "";
		} else {
			// The message text is what fromString receives on the way back, so the two must
			// round-trip for a selected value to survive a postback.
			return ((Result) value).message();
		}
	}
	
	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		if (UnicodeBlanks.isBlank(value)) {
			return null;
		}
		
		// Blank text was handled above, so only non-blank text reaches fromString.
		return Result.fromString(value);
	}

}
