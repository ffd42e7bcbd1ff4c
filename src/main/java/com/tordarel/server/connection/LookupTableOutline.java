/*
 * Lists the lookup tables defined in a graph document as outline elements, using OutlineBuilder
 * with the "LookupTable" element name. The table type's attribute descriptors come from the lookup
 * descriptors in DescriptorRegistry, and each element's name is read from its lookupConfig
 * attribute.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.OutlineElement;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetel.data.IPluginProperty;
import org.jetel.data.lookup.LookupTableDescription;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LookupTableOutline extends OutlineBuilder {

	private static final String LOOKUP_TABLE_ELEMENT = "LookupTable";
	private static final String LOOKUP_CONFIG_ATTR = "lookupConfig";

	/**
	 * A new outline instance is created for each call with the given document, context and
	 * override properties.
	 */
	public static List<OutlineElement> listLookupTables(Document document, GraphRuntimeContext ctx, Properties overrideProps) throws IOException {
		LookupTableOutline outline = new LookupTableOutline(document, ctx, overrideProps);
		return outline.buildOutline(LOOKUP_TABLE_ELEMENT);
	}

	private LookupTableOutline(Document document, GraphRuntimeContext ctx, Properties overrideProps) {
		super(document, ctx, overrideProps);
	}

	@Override
	protected List<IPluginProperty> getPluginProperties(String tableTypeName) {
		// The plugin attributes of the named table type are exposed as IPluginProperty. An unknown
		// type name returns null rather than an empty list.
		LookupTableDescription tableDef = DescriptorRegistry.getLookupDescriptors().get(tableTypeName);
		if (tableDef != null) {
			return tableDef.getAttributes().stream()
					.map(p -> (IPluginProperty) p)
					.collect(Collectors.toList());
		}
		return null;
	}

	@Override
	protected String getElementName(Element element) {
		// DOM returns an empty string, not null, when lookupConfig is absent.
		return element.getAttribute(LOOKUP_CONFIG_ATTR);
	}

}
