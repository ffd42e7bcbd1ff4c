/*
 * Binds the standard JSF EnumConverter to TimeUnit, so it converts by constant name.
 */
package com.tordarel.server.web.gui.converter;

import java.util.concurrent.TimeUnit;

import javax.faces.convert.EnumConverter;

/**
 * Converter for {@link TimeUnit}.
 */
public class TimeUnitConverter extends EnumConverter {

	public TimeUnitConverter() {
		super(TimeUnit.class);
	}

}
