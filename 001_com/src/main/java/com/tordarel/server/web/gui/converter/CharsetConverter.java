package com.tordarel.server.web.gui.converter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Converter for charset strings to {@link Charset} object. 
 */
public class CharsetConverter implements Converter {

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
        if (value instanceof Charset) {
            return ((Charset) value).name();
        } else {
            return null;
        }
    }

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
    	// A blank input clears the value.
    	if (UnicodeBlanks.isBlank(value)) {
    		return null;
    	} else if (Charset.isSupported(value)) {
    		return Charset.forName(value);
    	} else {
    		// Unsupported charset names fall back to UTF-8 silently instead of failing.
    		return StandardCharsets.UTF_8;
    	}
    }
}
