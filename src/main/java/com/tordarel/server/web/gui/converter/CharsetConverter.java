/*
 * Converts charset names typed into a JSF component to Charset objects, and renders a Charset back
 * as its canonical name. Blank input gives null, and names the runtime cannot use end as a
 * ConverterException.
 */
package com.tordarel.server.web.gui.converter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Converter for charset strings to {@link Charset} object. 
 */
public class CharsetConverter implements Converter {

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
        // Anything that is not a Charset, null included, renders as null rather than an empty
        // string.
        if (value instanceof Charset) {
            return ((Charset) value).name();
        } else {
            return null;
        }
    }

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
    	if (UnicodeBlanks.isBlank(value)) {
    		return null;
    	} else if (isSupportedName(value)) {
    		return Charset.forName(value);
    	} else {
    		// Unsupported charset names are reported as a conversion error.
    		throw new ConverterException("Unsupported charset: " + value);
    	}
    }

    private static boolean isSupportedName(String value) {
    	try {
    		// Charset.isSupported throws IllegalCharsetNameException, a subclass of
    		// IllegalArgumentException, for malformed names such as one containing a space.
    		// Mapping that to false sends such names into the ConverterException branch.
    		return Charset.isSupported(value);
    	} catch (IllegalArgumentException e) {
    		return false;
    	}
    }
}
