/*
 * Renders an AwsRegion as its key and uses AwsRegion.getRegion to turn text back into a region.
 * The typed Converter methods call toRegion and regionToString.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.web.gui.aws.AwsRegion;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public class RegionConverter implements Converter<AwsRegion> {

	public AwsRegion toRegion(FacesContext context, UIComponent component, String string) throws ConverterException {
		// The string, null or blank included, goes straight to AwsRegion.getRegion with no check
		// here.
		return AwsRegion.getRegion(string);
	}

	public String regionToString(FacesContext context, UIComponent component, AwsRegion region) throws ConverterException {
		// A null region yields a null string, not an empty one.
		if (region == null) {
			return null;
		}
		return region.getKey();
	}

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, AwsRegion value) {
		return regionToString(ctx, component, value);
	}

	@Override
	public AwsRegion getAsObject(FacesContext ctx, UIComponent component, String value) {
		return toRegion(ctx, component, value);
	}
}
