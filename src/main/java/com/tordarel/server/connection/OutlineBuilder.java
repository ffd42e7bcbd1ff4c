package com.tordarel.server.connection;

import com.tordarel.server.Msg;
import com.tordarel.server.api.inspector.generated.v1.model.OutlineElement;
import com.tordarel.server.api.inspector.generated.v1.model.OutlineProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.data.IPluginProperty;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.FileUtils;
import org.jetel.util.property.PropertyRefResolver;
import org.jetel.util.string.UnicodeBlanks;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract class for parsing XML file with global configuration
 */
public abstract class OutlineBuilder {

	// error messages
	private static final String MSG_UNABLE_OPEN_CONFIG = "OUTLINE_UNABLE_TO_OPEN_CONFIGURATION_FILE";
	private static final String MSG_INVALID_TYPE = "OUTLINE_INVALID_TYPE";
	private static final String MSG_TYPE_NOT_SET = "OUTLINE_TYPE_ATTRIBUTE_IS_NOT_SET";

	// global XML element
	protected static final String GLOBAL_TAG = "Global";

	// attributes
	protected static final String ID_ATTR = "id";
	protected static final String TYPE_ATTR = "type";
	protected static final String NAME_ATTR = "name";

	/**
	 * Only failures converting a single global element are logged; this class writes nothing else
	 * to the log apart from file read errors.
	 */
	private static final Logger LOG = LogManager.getLogger(OutlineBuilder.class);

	private final Document document;
	private final GraphRuntimeContext runtimeContext;
	private final PropertyRefResolver propertyResolver;

	protected OutlineBuilder(Document document, GraphRuntimeContext runtimeContext, Properties properties) {
		this.document = document;
		this.runtimeContext = runtimeContext;
		this.propertyResolver = new PropertyRefResolver(properties);
	}

	/**
	 * Returns properties defined in the plugin descriptor for the given element type.
	 *
	 * @param type type of the element
	 * @return plugin properties or null if the type is unknown
	 */
	protected abstract List<IPluginProperty> getPluginProperties(String type);

	/**
	 * Check if this configuration is valid. If yes then return null otherwise return error message.
	 *
	 * @param properties that should be validated
	 * @return error message if configuration is not valid otherwise null
	 */
	protected String validateProperties(List<OutlineProperty> properties) {
		return null;
	}

	/**
	 * @param element
	 * @return name of the element for display or an empty string if no such name exists
	 */
	protected String getElementName(Element element) {
		return "";
	}

	protected boolean isEnabled() {
		return true;
	}

	/**
	 * Lets the subclass modify the list of properties for the specific element
	 *
	 * @param properties
	 * @param type
	 * @return filtered properties
	 */
	protected List<OutlineProperty> filterProperties(List<OutlineProperty> properties, String type) {
		return properties;
	}

	/**
	 * Each matching element is converted on its own, so one bad element is logged and skipped
	 * while the rest still appear in the outline. Returns an empty list when there is no global
	 * node.
	 */
	protected List<OutlineElement> buildOutline(String tagName) throws IOException {
		// read objects from graph XML document
		List<OutlineElement> result = new ArrayList<>();
		NodeList global = findTagElements(tagName);
		if (global != null) {
			for (int i=0; i < global.getLength(); i++) {
				Node node = global.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					try {
						// A fresh converter per element keeps errorMessage from leaking from one
						// element into the next.
						OutlineElement outlineElement = new ElementOutlineBuilder().convert(element);
						result.add(outlineElement);
					} catch (Exception e) {
						LOG.warn("Cannot add an outline object to the response due to an error: {}", e.getMessage());
					}
				}
			}
		}
		return result;
	}

	protected Node getGlobalNode() {
		// Searches all descendants of the root, not only direct children, and takes the first
		// match in document order.
		NodeList l = document.getDocumentElement().getElementsByTagName(GLOBAL_TAG);
		if (l.getLength() == 0) {
			// no global XML node found
			return null;
		}
		return l.item(0);
	}

	/**
	 * @param tagName
	 * @return list of XML children of the global node that have the given tag name or null if global node does not exist;
	 */
	private NodeList findTagElements(String tagName) {
		// Subclasses may override getGlobalNode to point at a nested container, so the tag search
		// is scoped to whatever node they return.
		Node globalNode = getGlobalNode();
		if (globalNode instanceof Element) {
			Element globalElement = (Element) globalNode;
			return globalElement.getElementsByTagName(tagName);
		}
		return null;
	}

	private class ElementOutlineBuilder {

		private String errorMessage;

		public OutlineElement convert(Element element) {
			List<OutlineProperty> properties = buildProperties(element);
			// Errors set earlier while collecting properties or resolving the type win over the
			// subclass validation, because validation only runs when no error is recorded yet.
			captureError(properties);

			OutlineElement outlineElement = new OutlineElement();
			outlineElement.setProperties(properties);
			String elementName = getElementName(element);
			// getElementName returns an empty string by default, so the plain name attribute is
			// the usual fallback.
			if (elementName.isEmpty()) {
				elementName = element.getAttribute(NAME_ATTR);
			}
			outlineElement.setName(elementName);
			outlineElement.setError(errorMessage);
			return outlineElement;
		}

		private void captureError(List<OutlineProperty> properties) {
			if (errorMessage == null) {
				errorMessage = validateProperties(properties);
			}
		}

		/**
		 * Converts attributes of given XML element to map.
		 *
		 * @param element
		 * @return attribute names and values of given element as map
		 */
		private Map<String, String> collectAttributes(Element element) {
			NamedNodeMap attributes = element.getAttributes();
			Map<String, String> props = new LinkedHashMap<>();
			for (int i=0; i < attributes.getLength(); i++) {
				props.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
			// Values read by XmlUtils are added after the XML attributes and overwrite attributes
			// with the same key.
			props.putAll(XmlUtils.readAttributeMap(element));
			return props;
		}

		/**
		 * Loads properties from .properties file and converts them to map.
		 *
		 * @param path
		 *            to properties file
		 * @return properties and values as map
		 */
		private Map<String, String> loadPropertiesMap(String path) throws IOException {
			// The path may contain property references, which are resolved against the builder's
			// properties before the file is opened.
			Properties p = loadProperties(propertyResolver.resolveRef(path));

			// A sorted map makes the extra properties from a file come out in alphabetical order,
			// while XML attributes keep their document order.
			Map<String, String> configProperties = new TreeMap<>();
			p.entrySet().forEach(e -> configProperties.put(e.getKey().toString(), e.getValue().toString()));
			return configProperties;
		}

		/**
		 * Load properties from .properties file
		 *
		 * @param path to properties file
		 * @return loaded properties
		 */
		private Properties loadProperties(String path) throws IOException {
			Properties props = new Properties();
			// Relative paths are resolved against the graph's context URL, which is why a runtime
			// context is required for external files.
			try (InputStream is = FileUtils.getInputStream(runtimeContext.getContextURL(), path)) {
				props.load(is);
			} catch (IOException e) {
				LOG.warn("Can't open/read configuration file: " + path, e);
				// The error is rethrown so that collectProperties can fall back to the XML
				// attributes and record a message.
				throw e;
			}
			return props;
		}

		/**
		 * Collects all properties and values as map. If the element refers to an external .properties file then
		 * this method loads all property values from file. Otherwise it collects all properties defined in XML.
		 *
		 * @param element
		 * @return collected properties and their values
		 */
		private Map<String, String> collectProperties(Element element) {
			// attributes collected from the XML element
			Map<String, String> attributes = collectAttributes(element);
			Map<String, String> properties;
			// path of an external properties file, empty if the element does not refer to one
			String path = getElementName(element);

			if (path.isEmpty()) {
				properties = attributes;
			} else {
				// This exception is not caught here; it escapes convert and buildOutline logs and
				// skips the element.
				if(runtimeContext == null) {
					throw new IllegalArgumentException("Cannot process properties from external file without graph runtime context.");
				}
				try {
					// load property values from external file
					properties = loadPropertiesMap(path);
					// preserve id attribute from original element
					properties.put(ID_ATTR, attributes.get(ID_ATTR));
				} catch (Exception e) {
					// If .properties file cannot be opened/read then populate error message and collect properties
					// defined in XML
					errorMessage = Msg.getMsg(MSG_UNABLE_OPEN_CONFIG, path);
					// If we cannot load properties from external file we will use properties defined in parent element
					properties = attributes;
				}
			}
			return properties;
		}

		/**
		 * Merges currently defined properties with the properties from the descriptors.
		 *
		 * @param collectedProperties
		 *            properties defined on the element
		 * @param pluginProperties
		 *            properties defined in the plugin descriptor
		 * @return merged properties
		 */
		private List<OutlineProperty> mergeProperties(Map<String, String> collectedProperties, List<IPluginProperty> pluginProperties) {
			List<OutlineProperty> mergedProperties = new ArrayList<>();
			for (IPluginProperty pluginProperty : pluginProperties) {
				// config path properties are not listed
				if (pluginProperty.isConfigPath()) {
					// skip this property
					continue;
				}
				String name = pluginProperty.getName();
				String nameHuman = pluginProperty.getDisplayName();
				// Removing matched names leaves only the properties the descriptor does not know,
				// which are then appended as extra properties.
				String value = collectedProperties.remove(name);
				String defaultValue = null;
				// A secret is masked only when it has a value, so an empty secret still shows its
				// default instead of asterisks.
				if (pluginProperty.isSecret() && !UnicodeBlanks.isBlank(value)) {
					// secret is masked
					value = "*****";
				} else {
					// if value is blank then check if default value exists
					if (UnicodeBlanks.isBlank(value)) {
						if (pluginProperty.getDefaultValue() == null) {
							// to prevent null value
							value = "";
						} else {
							// A null value with a default set tells the client to display the
							// default; an empty string means there is neither a value nor a
							// default.
							value = null;
							defaultValue = pluginProperty.getDefaultValue();
						}
					}
				}
				mergedProperties.add(createProperty(name, nameHuman, value, defaultValue));
			}
			// value of remaining collected properties will be used
			for (Map.Entry<String, String> entry : collectedProperties.entrySet()) {
				mergedProperties.add(createExtraProperty(entry.getKey(), entry.getValue()));
			}
			return mergedProperties;
		}

		/**
		 * Create property that does not exists in provided parameter properties.
		 *
		 * @param name
		 * @param value
		 * @return created extra property
		 */
		private OutlineProperty createExtraProperty(String name, String value) {
			return createProperty(name, name, value, null/*defaultValue*/);
		}

		private OutlineProperty createProperty(String name, String nameHuman, String value, String defaultValue) {
			Objects.requireNonNull(name);
			OutlineProperty property = new OutlineProperty();
			property.setName(name);
			if (nameHuman != null) {
				property.setDisplayName(nameHuman);
			} else {
				property.setDisplayName(name);
			}
			property.setValue(value);
			property.setDefaultValue(defaultValue);
			return property;
		}

		/**
		 * Find type of the element, load the plugin properties and set them as child element of OutlineElement.
		 *
		 * @param element
		 */
		private List<OutlineProperty> buildProperties(Element element) {
			/*
			 * The process of building properties for this element: 1. Loads properties from .properties file if this
			 * element refers to an external properties file, otherwise uses properties defined in XML. 2. Properties
			 * are merged with properties collected from plugin descriptor file. 3. Properties are filtered by the
			 * subclass according to the element type.
			 */

			// get properties defined on this element
			Map<String, String> collectedProperties = collectProperties(element);
			String type = element.getAttribute(TYPE_ATTR);
			// Elements that point to an external file usually carry the type inside that file,
			// which is why collected properties are checked second.
			if (type.isEmpty()) { // if type is not set on this element then it is probably defined in properties file
				type = collectedProperties.get(TYPE_ATTR);
			}
			// get list of properties defined in plugin descriptor
			List<IPluginProperty> pluginProperties;
			if (UnicodeBlanks.isBlank(type)) {
				errorMessage = Msg.getMsg(MSG_TYPE_NOT_SET);
				pluginProperties = Collections.emptyList();
			} else {
				pluginProperties = getPluginProperties(type);
				if (pluginProperties == null) {
					errorMessage = Msg.getMsg(MSG_INVALID_TYPE, type);
					pluginProperties = Collections.emptyList();
				}
			}
			// Merge them together
			List<OutlineProperty> mergedProperties = mergeProperties(collectedProperties, pluginProperties);
			// Add the type if it has not already been added by default
			if (!mergedProperties.stream().anyMatch(property -> "type".equalsIgnoreCase(property.getName()))) {
				// An empty display name is passed here, so createProperty keeps it empty rather
				// than falling back to the name.
				mergedProperties.add(createProperty("type", "", type, null));
			}
			// Let the subclass filter the properties by type
			return filterProperties(mergedProperties, type);
		}
	}
}
