/*
 * Builds a process-wide catalog of descriptors for plugin extension points: components,
 * connections, lookup tables, dictionary types and sequences, each keyed by its type. Any public
 * getter starts init while the flag is unset, and init loads all five maps under one lock from
 * Plugins.getExtensions. Component descriptors are read from each extension's XML definition:
 * ETLComponent attributes are copied onto the bean, along with description texts, port lists and
 * property attribute maps. The other four kinds come from their library description constructors.
 * The getters return the static maps themselves, so callers share one instance per kind.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.ComponentDescriptor;
import com.tordarel.server.api.inspector.generated.v1.model.PortDescriptor;
import com.tordarel.server.api.inspector.generated.v1.model.PortTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.data.lookup.LookupTableDescription;
import org.jetel.data.sequence.SequenceDescription;
import org.jetel.database.ConnectionDescription;
import org.jetel.graph.dictionary.DictionaryTypeDescription;
import org.jetel.plugin.Extension;
import org.jetel.plugin.Plugins;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains catalog of descriptors for all GraphElement types
 */
public class DescriptorRegistry {

	private static final Logger LOG = LogManager.getLogger(DescriptorRegistry.class);

	/**
	 * All maps are filled together on first use and never cleared afterwards.
	 */
	private static final Map<String, ComponentDescriptor> componentDescriptors = new HashMap<>();
	private static final Map<String, ConnectionDescription> connectionDescriptors = new HashMap<>();
	private static final Map<String, LookupTableDescription> lookupDescriptors = new HashMap<>();
	private static final Map<String, DictionaryTypeDescription> dictionaryDescriptors = new HashMap<>();
	private static final Map<String, SequenceDescription> sequenceDescriptors = new HashMap<>();

	/**
	 * Single monitor that serialises init, so concurrent first callers do not load the maps twice.
	 */
	private static Object LOCK = new Object();

	/**
	 * Set under the lock once init has filled the maps with components; the getters read the maps
	 * without the lock only after that.
	 */
	private static volatile boolean initialized;

	/**
	 * Yields null for a type that no loaded component declares.
	 */
	public static ComponentDescriptor getComponentDescriptor(String type) {
		return getComponentDescriptors().get(type);
	}

	public static Map<String, ComponentDescriptor> getComponentDescriptors() {
		// The flag is read outside the lock; init checks again inside it so the loading runs once.
		if (!initialized) {
			init();
		}
		return componentDescriptors;
	}

	public static Map<String, ConnectionDescription> getConnectionDescriptors() {
		if (!initialized) {
			init();
		}
		return connectionDescriptors;
	}

	public static Map<String, LookupTableDescription> getLookupDescriptors() {
		if (!initialized) {
			init();
		}
		return lookupDescriptors;
	}

	public static Map<String, DictionaryTypeDescription> getDictionaryDescriptors() {
		if (!initialized) {
			init();
		}
		return dictionaryDescriptors;
	}

	public static Map<String, SequenceDescription> getSequenceDescriptors() {
		if (!initialized) {
			init();
		}
		return sequenceDescriptors;
	}

	private static void init() {
		synchronized (LOCK) {
			// Only the component map is checked, so if no components are registered all five loads
			// run again on every later call.
			if (componentDescriptors.isEmpty()) {
				// Loads go into the shared maps with putAll, so a rerun replaces entries of the
				// same type instead of duplicating them.
				componentDescriptors.putAll(loadComponentDescriptors());
				connectionDescriptors.putAll(loadConnectionDescriptors());
				lookupDescriptors.putAll(loadLookupDescriptors());
				dictionaryDescriptors.putAll(loadDictionaryDescriptors());
				sequenceDescriptors.putAll(loadSequenceDescriptors());
				// The volatile write comes after all five maps are filled, so a thread that later
				// reads the flag as true also sees the filled maps.
				initialized = !componentDescriptors.isEmpty();
			}
		}
	}

	private static Map<String, ComponentDescriptor> loadComponentDescriptors() {
		Map<String, ComponentDescriptor> result = new HashMap<>();
		List<Extension> components = Plugins.getExtensions("component");
		for (Extension component : components) {
			// Extensions whose definition has no ETLComponent element are skipped and get no
			// descriptor.
			Node descriptor = findElement(component.getXMLDefinition(), "ETLComponent");
			if (descriptor != null) {
				ComponentDescriptor desc = new ComponentDescriptor();
				// populateBean runs afterwards, so an ETLComponent attribute that maps to the same
				// bean property would replace this value.
				desc.setPluginId(component.getPlugin().getId());
				populateBean(desc, descriptor.getAttributes());

				Node shortDesc = findElement(component.getXMLDefinition(), "shortDescription");
				if (shortDesc != null) {
					desc.setShortDescription(shortDesc.getTextContent());
				}

				Node description = findElement(component.getXMLDefinition(), "description");
				if (description != null) {
					desc.setDescription(description.getTextContent());
				}
				// Each list is empty, not null, when the definition lacks the matching ports
				// element.
				desc.setInputPorts(getPortDescriptors(component, "inputPorts"));
				desc.setOutputPorts(getPortDescriptors(component, "outputPorts"));

				List<Map<String, String>> properties = new ArrayList<>();
				Node propertiesEl = findElement(component.getXMLDefinition(), "properties");
				if (propertiesEl != null) {
					// Direct children are walked and whitespace text nodes fail the name check, so
					// <properties><property name="a" secret="true"/></properties> gives one map
					// {name=a, secret=true}.
					for (int i=0; i < propertiesEl.getChildNodes().getLength(); i++) {
						Node propertyEl = propertiesEl.getChildNodes().item(i);
						if ("property".equals(propertyEl.getNodeName())) {
							properties.add(attributesToMap(propertyEl.getAttributes()));
						}
					}
				}
				// Always set, to an empty list when there is no properties element.
				desc.setProperties(properties);
				// Types come from the ETLComponent attributes through populateBean. A duplicate
				// type keeps the last one loaded.
				result.put(desc.getType(), desc);
			}
		}
		return result;
	}

	private static Map<String, ConnectionDescription> loadConnectionDescriptors() {
		Map<String, ConnectionDescription> result = new HashMap<>();
		List<Extension> connections = Plugins.getExtensions("connection");
		for (Extension connection : connections) {
			// The descriptor is built from the whole extension. A duplicate type keeps the last
			// one loaded, as with components.
			ConnectionDescription desc = new ConnectionDescription(connection);
			result.put(desc.getType(), desc);
		}
		return result;
	}

	private static Map<String, LookupTableDescription> loadLookupDescriptors() {
		Map<String, LookupTableDescription> result = new HashMap<>();
		List<Extension> components = Plugins.getExtensions("lookup");
		for (Extension component : components) {
			// Same pattern as the connection loader, keyed by the description's type.
			LookupTableDescription desc = new LookupTableDescription(component);
			result.put(desc.getType(), desc);
		}
		return result;
	}

	private static Map<String, DictionaryTypeDescription> loadDictionaryDescriptors() {
		Map<String, DictionaryTypeDescription> result = new HashMap<>();
		List<Extension> components = Plugins.getExtensions("dictionaryType");
		for (Extension component : components) {
			// Same pattern as the connection loader, keyed by the description's type.
			DictionaryTypeDescription desc = new DictionaryTypeDescription(component);
			result.put(desc.getType(), desc);
		}
		return result;
	}

	private static Map<String, SequenceDescription> loadSequenceDescriptors() {
		Map<String, SequenceDescription> result = new HashMap<>();
		List<Extension> components = Plugins.getExtensions("sequence");
		for (Extension component : components) {
			// Same pattern as the connection loader, keyed by the description's type.
			SequenceDescription desc = new SequenceDescription(component);
			result.put(desc.getType(), desc);
		}
		return result;
	}

	/**
	 * Reads the first portParentTag element in the definition. For <inputPorts><singlePort
	 * name="0"/><multiplePort name="1"/></inputPorts> it returns two descriptors in document
	 * order, with port types singlePort and multiplePort.
	 */
	private static List<PortDescriptor> getPortDescriptors(Extension component, String portParentTag) {
		List<PortDescriptor> result = new ArrayList<>();
		Node ports = findElement(component.getXMLDefinition(), portParentTag);
		if (ports != null) {
			for (int i = 0; i < ports.getChildNodes().getLength(); i++) {
				Node portEl = ports.getChildNodes().item(i);
				// Only direct children are read, and the element name becomes the port type.
				if ("singlePort".equals(portEl.getNodeName()) || "multiplePort".equals(portEl.getNodeName())) {
					PortDescriptor portDescriptor = new PortDescriptor();
					// Attributes such as name are copied by matching bean property names. The port
					// type is set afterwards from the element name.
					populateBean(portDescriptor, portEl.getAttributes());
					portDescriptor.setPortType(PortTypeEnum.fromValue(portEl.getNodeName()));
					result.add(portDescriptor);
				}
			}
		}
		return result;
	}

	private static Node findElement(Element parent, String tagName) {
		// Searches all descendants, so the first matching tag anywhere in the definition is used.
		NodeList el = parent.getElementsByTagName(tagName);
		// Only the first match is returned; later ones are ignored.
		if (el.getLength() > 0) {
			return el.item(0);
		} else {
			// Callers treat null as "tag absent" and skip that part of the descriptor.
			return null;
		}
	}

	private static void populateBean(Object bean, NamedNodeMap attributes) {
		Map<String, String> map = attributesToMap(attributes);
		if (map != null) {
			try {
				// BeanUtils.populate sets each bean property whose name matches a map key,
				// converting the string value to the property's type.
				BeanUtils.populate(bean, map);
			} catch (Exception e) {
				// A populate failure is only logged, which leaves the bean partly filled.
				LOG.error("Unable to populate attributes", e);
			}
		}
	}

	/**
	 * Returns null for a node that has no attributes, and populateBean then skips it.
	 */
	private static Map<String, String> attributesToMap(NamedNodeMap attributes) {
		if (attributes != null) {
			Map<String, String> result = new HashMap<>();
			// Each attribute becomes one entry, with the attribute name as key and its text value
			// as value, so <singlePort name="0" label="in"/> gives {name=0, label=in}.
			for (int i=0; i < attributes.getLength(); i++) {
				Node attr = attributes.item(i);
				result.put(attr.getNodeName(), attr.getNodeValue());
			}
			return result;
		} else {
			return null;
		}
	}

}
