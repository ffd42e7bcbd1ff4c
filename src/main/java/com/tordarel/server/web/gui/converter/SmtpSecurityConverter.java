/*
 * Renders SmtpSecurity values as text and turns text back into a value. The typed Converter
 * methods call toSecurity and securityToString.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.web.gui.setup.SmtpController.SmtpSecurity;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

public class SmtpSecurityConverter implements Converter<SmtpSecurity> {

	public SmtpSecurity toSecurity(FacesContext context, UIComponent component, String string) {
		// The text is matched with SmtpSecurity.valueOfLabel, so it is read as a label rather than
		// as a constant name.
		return SmtpSecurity.valueOfLabel(string);
	}

	public String securityToString(FacesContext context, UIComponent component, SmtpSecurity security) {
		if (security != null) {
			// valueOfLabel receives this toString output on the way back, so the two must agree
			// for a selection to round-trip.
			return security.toString();
		}
		return null;
	}

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, SmtpSecurity value) {
		return securityToString(ctx, component, value);
	}

	@Override
	public SmtpSecurity getAsObject(FacesContext ctx, UIComponent component, String value) {
		return toSecurity(ctx, component, value);
	}
}
