/*
 * Lists the sequences defined in a graph document as outline elements, using OutlineBuilder with
 * the "Sequence" element name. Attribute descriptors come from the sequence descriptors in
 * DescriptorRegistry, and each element's name is read from its seqConfig attribute.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.OutlineElement;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetel.data.IPluginProperty;
import org.jetel.data.sequence.SequenceDescription;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SequenceOutline extends OutlineBuilder {

	private static final String SEQUENCE_ELEMENT = "Sequence";
	private static final String SEQ_CONFIG_ATTR = "seqConfig";

	/**
	 * A new outline instance is created for each call with the given document, context and
	 * override properties.
	 */
	public static List<OutlineElement> listSequences(Document document, GraphRuntimeContext ctx, Properties overrideProps) throws IOException {
		SequenceOutline outline = new SequenceOutline(document, ctx, overrideProps);
		return outline.buildOutline(SEQUENCE_ELEMENT);
	}

	private SequenceOutline(Document document, GraphRuntimeContext ctx, Properties overrideProps) {
		super(document, ctx, overrideProps);
	}

	@Override
	protected List<IPluginProperty> getPluginProperties(String sequenceName) {
		// An unknown sequence type returns null rather than an empty list. Otherwise its
		// attributes are exposed as IPluginProperty.
		SequenceDescription sequenceDef = DescriptorRegistry.getSequenceDescriptors().get(sequenceName);
		if (sequenceDef != null) {
			return sequenceDef.getAttributes().stream()
					.map(p -> (IPluginProperty) p)
					.collect(Collectors.toList());
		}
		return null;
	}

	@Override
	protected String getElementName(Element element) {
		// DOM returns an empty string when seqConfig is absent.
		return element.getAttribute(SEQ_CONFIG_ATTR);
	}

}
