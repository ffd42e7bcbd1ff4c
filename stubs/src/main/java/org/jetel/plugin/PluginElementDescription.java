// Stand-in for the ETL engine's description of an element type a plugin contributes (connection, lookup table, sequence,
// dictionary type): its type from the extension's "type" parameter and its properties from
// <property name displayName defaultValue secret configPath/> elements of its definition.
package org.jetel.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetel.data.IPluginProperty;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PluginElementDescription {

	/** One declared property. */
	public static class Property implements IPluginProperty {
		private final String name;
		private final String displayName;
		private final String defaultValue;
		private final boolean secret;
		private final boolean configPath;

		Property(Element element) {
			this.name = element.getAttribute("name");
			this.displayName = element.hasAttribute("displayName") ? element.getAttribute("displayName") : name;
			this.defaultValue = element.hasAttribute("defaultValue") ? element.getAttribute("defaultValue") : null;
			this.secret = Boolean.parseBoolean(element.getAttribute("secret"));
			this.configPath = Boolean.parseBoolean(element.getAttribute("configPath"));
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public String getDefaultValue() {
			return defaultValue;
		}

		@Override
		public boolean isSecret() {
			return secret;
		}

		@Override
		public boolean isConfigPath() {
			return configPath;
		}
	}

	private final Extension extension;
	private final String type;
	private final List<Property> attributes = new ArrayList<>();

	protected PluginElementDescription(Extension extension) {
		this.extension = extension;
		ExtensionParameter typeParameter = extension.getParameter("type");
		this.type = typeParameter == null ? null : typeParameter.getString();
		NodeList properties = extension.getXMLDefinition().getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			attributes.add(new Property((Element) properties.item(i)));
		}
	}

	public Extension getExtension() {
		return extension;
	}

	public String getType() {
		return type;
	}

	public List<Property> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}
}
