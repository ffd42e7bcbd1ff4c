package com.tordarel.server.api.rest;

import com.tordarel.server.api.rest.generated.v1.model.ImportExportInclude;

import java.beans.PropertyEditorSupport;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * Configuration of custom {@link java.beans.PropertyEditor} conversions to apply to incoming HTTP request parameters.
 */
@ControllerAdvice
public class CustomTypeConverters {

	/**
	 * Runs for every controller because the class is a ControllerAdvice, so each request binder
	 * gets this editor before it converts request parameters.
	 */
	@InitBinder
	public void initBinder(WebDataBinder dataBinder) {

		// register custom property editor for ImportExportInclude types in incoming requests
		dataBinder.registerCustomEditor(ImportExportInclude.class, new StringToIncludeConverter());
	}

	/**
	 * Lets request parameters of type ImportExportInclude be given as their text values instead of
	 * enum constant names.
	 */
	private static class StringToIncludeConverter extends PropertyEditorSupport {

		@Override
		public void setAsText(String text) throws IllegalArgumentException {
			// Whatever fromValue does with unknown or null text is what binding does; any
			// IllegalArgumentException it throws is reported as a binding failure.
			setValue(ImportExportInclude.fromValue(text));
		}

	}

}
