/*
 * Renders an SslConfiguration as its id and turns an id back into a configuration by looking it up
 * in the GUI cache. It returns the result of createCopy on the cached entry.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import org.jetel.util.string.UnicodeBlanks;

public class SslConfigurationConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) {
		if (UnicodeBlanks.isBlank(value)) {
			return null;
		}
		
		long id = GuiUtils.getNumericId(value);
		SslConfiguration sslConfiguration = GuiUtils.getCache().getSslConfigurationById(id);
		
		// An id the cache does not know gives null instead of a copy.
		return sslConfiguration != null ? sslConfiguration.createCopy() : null;
	}
	
	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value instanceof SslConfiguration) {
    		Long id = ((SslConfiguration) value).getId();
    		// A configuration that has no id yet renders as "", the same as a value of another
    		// type, and so converts back to null.
    		if (id != null) {
    			return id.toString();
    		}
		}
		
		return "";
	}

}
