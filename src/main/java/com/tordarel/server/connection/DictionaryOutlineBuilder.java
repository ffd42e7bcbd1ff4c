/*
 * Lists the Entry elements of the graph's dictionary as outline elements, using the shared
 * OutlineBuilder flow. The global node is narrowed to the first Dictionary element under the first
 * Global element. Entry properties are merged with the attributes from the dictionary type
 * descriptor. An entry is flagged with an error unless it has a non-blank name.
 */
package com.tordarel.server.connection;

import com.tordarel.server.Msg;
import com.tordarel.server.api.inspector.generated.v1.model.OutlineElement;
import com.tordarel.server.api.inspector.generated.v1.model.OutlineProperty;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jetel.data.IPluginProperty;
import org.jetel.graph.dictionary.DictionaryTypeDescription;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.string.UnicodeBlanks;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DictionaryOutlineBuilder extends OutlineBuilder {

	private static final String MSG_NAME_NOT_SET = "OUTLINE_NAME_ATTRIBUTE_IS_NOT_SET";

	public static List<OutlineElement> build(Document document, GraphRuntimeContext runtimeContext, Properties properties) throws IOException {
		// A new builder is made for each call. Entry elements are matched at any depth under the
		// Dictionary node, and an entry whose conversion throws is logged and left out of the
		// result.
		return new DictionaryOutlineBuilder(document, runtimeContext, properties).buildOutline(ENTRY_TAG);
	}

	private static final String DICTIONARY_TAG = "Dictionary";
	private static final String ENTRY_TAG = "Entry";
	private static final String NAME_ATTR = "name";

	private DictionaryOutlineBuilder(Document document, GraphRuntimeContext runtimeContext, Properties properties) {
		super(document, runtimeContext, properties);
	}

	@Override
	protected List<IPluginProperty> getPluginProperties(String type) {
		// Returning null for an unregistered type makes the base class record the invalid-type
		// message and merge against an empty descriptor list.
		DictionaryTypeDescription desc = DescriptorRegistry.getDictionaryDescriptors().get(type);
		if (desc != null) {
			return desc.getAttributes().stream()
					.map(attribute -> (IPluginProperty) attribute)
					.collect(Collectors.toList());
		}
		return null;
	}

	@Override
	protected Node getGlobalNode() {
		Node globalNode = super.getGlobalNode();
		if (globalNode instanceof Element) {
			Element globalElement = (Element) globalNode;
			// getElementsByTagName searches all descendants, not only direct children. Returning
			// null when no Dictionary exists makes buildOutline return an empty list.
			NodeList l = globalElement.getElementsByTagName(DICTIONARY_TAG);
			if (l.getLength() > 0) {
				return l.item(0);
			}
		}
		return null;
	}

	@Override
	protected String validateProperties(List<OutlineProperty> properties) {
		// The name lookup ignores case. The base class calls this only when no earlier error is
		// recorded, so a missing or invalid type message takes precedence over this one.
		Optional<OutlineProperty> nameProp = properties.stream().filter(p -> NAME_ATTR.equalsIgnoreCase(p.getName())).findFirst();
		if (nameProp.isPresent() && !UnicodeBlanks.isBlank(nameProp.get().getValue())) {
			return null;
		} else {
			return Msg.getMsg(MSG_NAME_NOT_SET);
		}
	}

}
