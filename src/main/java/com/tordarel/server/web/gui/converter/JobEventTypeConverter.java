/*
 * Renders a JobEventType as its enum constant name and lets JobEventTypeUtils turn text back into
 * a constant.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.utils.JobEventTypeUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import org.jetel.util.string.UnicodeBlanks;

public class JobEventTypeConverter implements Converter {

    @Override
    public String getAsString(FacesContext ctx, UIComponent component, Object value) {
    	// Anything that is not a JobEventType, null included, renders as "". getAsObject treats
    	// that as blank and maps it back to null.
    	if (!(value instanceof JobEventType)) {
    		return "";
    	}
    	return ((JobEventType)value).name();
    }

    @Override
    public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
    	if (UnicodeBlanks.isBlank(value)) {
    		return null;
    	}

    	// Non-blank text goes unchanged to JobEventTypeUtils.getInstance, which decides what
    	// happens with unknown names.
    	return JobEventTypeUtils.getInstance(value);
    }

}
