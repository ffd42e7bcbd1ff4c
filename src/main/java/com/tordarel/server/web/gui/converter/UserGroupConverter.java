/*
 * Converts between UserGroup objects and the id text that JSF components carry. A group is written
 * as its numeric id, and incoming text is parsed as a number and looked up in the GuiUtils cache;
 * null or empty text means no group.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.web.gui.GuiUtils;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class UserGroupConverter implements Converter {
	/**
	 * A null group is written as an empty string, which parseGroup turns back into null, so an
	 * unselected value survives the round trip.
	 */
	public String formatGroupId(FacesContext context, UIComponent component, UserGroup group) {
		return group == null ? "" : String.valueOf(group.getId());
	}

	public UserGroup parseGroup(FacesContext context, UIComponent component, String value) throws ConverterException {
		if (value == null || value.length() == 0) {
			return null;
		}
		long id = GuiUtils.getNumericId(value);
		return GuiUtils.getCache().getGroupById(id);
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object object) {
		return formatGroupId(context, component, (UserGroup) object);
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		return parseGroup(context, component, value);
	}
}
