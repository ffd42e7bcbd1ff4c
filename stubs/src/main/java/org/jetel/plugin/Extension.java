// Stand-in for the ETL engine's extension a plugin contributes to an extension point (component, connection, lookup,
// sequence, dictionaryType, ...): its parameters and its XML definition.
package org.jetel.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Extension {

	private final String pointId;
	private final PluginDescriptor plugin;
	private final Element xmlDefinition;
	private final Map<String, ExtensionParameter> parameters = new LinkedHashMap<>();

	/** Reads an <extension point-id="..."> element with its <parameter id value> children. */
	public Extension(PluginDescriptor plugin, Element xmlDefinition) {
		this.plugin = plugin;
		this.xmlDefinition = xmlDefinition;
		this.pointId = xmlDefinition.getAttribute("point-id");
		Map<String, List<String>> values = new LinkedHashMap<>();
		NodeList children = xmlDefinition.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && "parameter".equals(child.getNodeName())) {
				Element parameter = (Element) child;
				String value = parameter.hasAttribute("value") ? parameter.getAttribute("value") : parameter.getTextContent().trim();
				values.computeIfAbsent(parameter.getAttribute("id"), k -> new ArrayList<>()).add(value);
			}
		}
		for (Map.Entry<String, List<String>> e : values.entrySet()) {
			parameters.put(e.getKey(), new ExtensionParameter(e.getValue()));
		}
	}

	public String getPointId() {
		return pointId;
	}

	public PluginDescriptor getPlugin() {
		return plugin;
	}

	public Element getXMLDefinition() {
		return xmlDefinition;
	}

	public ExtensionParameter getParameter(String id) {
		return parameters.get(id);
	}

	public Map<String, ExtensionParameter> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return pointId + " " + parameters + " of " + plugin.getId();
	}
}
