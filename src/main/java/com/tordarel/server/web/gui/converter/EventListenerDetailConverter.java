/*
 * Renders an EventListenerDetail as the id of its event listener. It turns that id back into a
 * detail by querying the persistence service with a filter on that one id.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.web.gui.GuiUtils;

import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

public class EventListenerDetailConverter implements Converter {

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, Object value) {
		if (value == null || value instanceof String) {
			return "";
		}
		// The string carries the listener's id, not a detail id, which is why getAsObject filters
		// listeners by it.
		return String.valueOf(((EventListenerDetail) value).getEventListener().getId());
	}

	@Override
	public Object getAsObject(FacesContext ctx, UIComponent component, String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		
		long id = GuiUtils.getNumericId(value);
		
		EventListenerFilter filter = new EventListenerFilter();
		filter.setIds(Long.valueOf(id));

		// Offset 0 and count 1 request only the first matching detail.
		List<EventListenerDetail> result = GuiUtils.getPersistenceService().findEventListenersDetail(filter, null, 0, 1);
		
		// An id that matches no listener gives an empty list and therefore null, not an exception.
		return result.isEmpty() ? null : result.get(0);
	}

}
