/*
 * Sets up the standard JSF date/time converter from attributes on the component, then leaves the
 * conversion to the superclass. The settings are stored on this instance, so both directions
 * resolve all four values again from the component they are given. That lets one instance serve
 * components with different attributes. Missing or non-string attributes fall back to type "date"
 * and style "default", while a missing time zone is passed on as null.
 */
package com.tordarel.server.web.gui.converter;

import java.util.TimeZone;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.DateTimeConverter;

/**
 * Date/time converter configured from the component's "timeZone", "type", "dateStyle" and "timeStyle" attributes.
 */
public class DateTimeAttributeConverter extends DateTimeConverter {
	
	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String string) {
		// All four setters run before super, so parsing uses this component's settings and not
		// those left over from an earlier call.
		setTimeZone(this.resolveTimeZone(component));
		setDateStyle(this.resolveDateStyle(component));
		setTimeStyle(this.resolveTimeStyle(component));
		setType(this.resolveType(component));
		return super.getAsObject(context, component, string);
	}
	
	@Override
	public String getAsString(FacesContext context, UIComponent component, Object object) {
		setTimeZone(this.resolveTimeZone(component));
		setDateStyle(this.resolveDateStyle(component));
		setTimeStyle(this.resolveTimeStyle(component));
		setType(this.resolveType(component));
		return super.getAsString(context, component, object);
	}
	
	protected TimeZone resolveTimeZone(UIComponent component) {
		// TimeZone objects and zone ID strings are both accepted.
		Object timeZone = component.getAttributes().get("timeZone");
		if (timeZone instanceof TimeZone) {
			return (TimeZone) timeZone;
		} else if (timeZone instanceof String) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so "Mars/Base"
			// resolves to GMT instead of failing.
			return TimeZone.getTimeZone((String) timeZone);
		} else {
			// Any other attribute type, or no attribute at all, yields null, which goes straight
			// to setTimeZone.
			return null;
		} 
	}
	
	protected String resolveType(UIComponent component) {
		Object type = component.getAttributes().get("type");
		if (type instanceof String) {
			return (String) type;
		} else {
			return "date";
		}
	}
	
	protected String resolveDateStyle(UIComponent component) {
		Object style = component.getAttributes().get("dateStyle");
		if (style instanceof String) {
			return (String) style;
		} else {
			return "default";
		}
	}
	
	protected String resolveTimeStyle(UIComponent component) {
		Object style = component.getAttributes().get("timeStyle");
		if (style instanceof String) {
			return (String) style;
		} else {
			return "default";
		}
	}

}
