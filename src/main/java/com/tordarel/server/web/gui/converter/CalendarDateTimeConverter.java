package com.tordarel.server.web.gui.converter;

import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.MessagesBean;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.TimeZone;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;

import org.primefaces.component.calendar.Calendar;
import org.primefaces.convert.DateTimeConverter;

/**
 * Converter for {@link org.primefaces.component.calendar.Calendar} component.
 * Pattern and locale are taken from the Calendar component (Calendar.calculatePattern, Calendar.calculateLocale).
 * TimeZone of the component is set to the provided value or to the default time zone 
 * ({@link TimeZone#getDefault()}).
 */
public class CalendarDateTimeConverter extends DateTimeConverter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		// The component must be a PrimeFaces Calendar; any other component fails with a
		// ClassCastException.
		Calendar cal = (Calendar) component;
		MessagesBean messagesBean = (MessagesBean) GuiUtils.getJsfBean("messagesBean");

		// Pattern, time zone and locale are copied from the component on every call, because one
		// converter instance may serve calendars with different settings.
		setPattern(cal.calculatePattern());

		setTimeZone(toTimeZone(cal.getTimeZone()));

		setLocale(cal.calculateLocale(context));

		// error message location is taken from a component attribute
		String messageLocation = (String) component.getAttributes().get("converterMessageLocation");

		String converterMessage = cal.getConverterMessage();

		try {
			return super.getAsObject(context, cal, value);
		} catch (ConverterException e) {
			// The component's converter message is shown in the messages bean, and the exception
			// is still rethrown so JSF marks the value invalid.
			messagesBean.addMessage(Message.createTextMsg(Response.MessageType.error, converterMessage), messageLocation);
			throw e;
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		Calendar cal = (Calendar) component;

		// Configured the same way as parsing so that formatting and parsing agree.
		setPattern(cal.calculatePattern());
		setTimeZone(toTimeZone(cal.getTimeZone()));
		setLocale(cal.calculateLocale(context));

		return super.getAsString(context, component, value);
	}

	/**
	 * Accepts a TimeZone or a zone ID string; both go through toString, and an unknown ID gives
	 * GMT through TimeZone.getTimeZone.
	 */
	private TimeZone toTimeZone(Object timeZone) {
		if (timeZone == null) {
			return TimeZone.getDefault();
		} else {
			return TimeZone.getTimeZone(timeZone.toString());
		}
	}

}
