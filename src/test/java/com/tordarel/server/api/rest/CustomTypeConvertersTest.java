package com.tordarel.server.api.rest;

import static org.junit.Assert.assertEquals;

import com.tordarel.server.api.rest.generated.v1.model.ImportExportInclude;

import org.junit.Test;
import org.springframework.web.bind.WebDataBinder;

/**
 * Request parameter conversion of the REST API (export/import of the server
 * configuration): the include filter is given by its API text, not by the enum constant name.
 */
public class CustomTypeConvertersTest {

	private static WebDataBinder binder() {
		// A binder without a target is used only for its type conversion.
		WebDataBinder binder = new WebDataBinder(null);
		new CustomTypeConverters().initBinder(binder);
		return binder;
	}

	@Test
	public void includeIsBoundFromItsApiText() {
		// "userGroups" is the API text; plain enum lookup by the constant name USERGROUPS would
		// not match it.
		assertEquals(ImportExportInclude.USERGROUPS, binder().convertIfNecessary("userGroups", ImportExportInclude.class));
	}

}
