package com.tordarel.server.worker.commons.persistent.jaxb;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps {@link Date} to an XML Schema dateTime (ISO 8601 with time zone offset) and back. Null is
 * mapped to null in both directions.
 */
public class DatetimeAdapter extends XmlAdapter<String, Date> {

	@Override
	public Date unmarshal(String value) throws Exception {
		// Blank or whitespace-only text maps to null instead of a parse error.
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return DatatypeConverter.parseDateTime(value.trim()).getTime();
	}

	@Override
	public String marshal(Date value) throws Exception {
		if (value == null) {
			return null;
		}
		// The calendar uses the JVM default time zone, so the printed value carries that zone's
		// offset.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(value);
		return DatatypeConverter.printDateTime(calendar);
	}
}
