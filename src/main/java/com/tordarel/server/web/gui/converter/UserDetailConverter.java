/*
 * Renders a UserDetail as its user's id. On the way back it wraps the cached user for that id in a
 * new UserDetail.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.persistent.UserDetail;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class UserDetailConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		// The id comes from the wrapped user, so getUser must not be null here.
		return String.valueOf(((UserDetail) value).getUser().getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) throws ConverterException {
		if (value == null || value.length() == 0) {
			return null;
		}
		long id = GuiUtils.getNumericId(value);
		Cache cache = GuiUtils.getCache();
		// Only the user is restored, and the other two constructor arguments are fixed at 0 and
		// null. An id the cache does not know still yields a UserDetail, wrapping whatever
		// getUserById returns.
		return new UserDetail(cache.getUserById(Long.valueOf(id)), 0, null);
	}

}
