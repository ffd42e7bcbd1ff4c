/*
 * Turns every Node element of a graph document into either a plain component or an interface
 * component. The choice depends on whether its type is one of four subgraph/REST-job input/output
 * types. Each component gets a parameter map built from its attributes and text-valued children,
 * with secret values masked using the component descriptor, and a phase read from its parent
 * element. Interface components also get their Port elements, enriched with keepEdge/required
 * flags from the matching singlePort under the graph's global inputPorts or outputPorts. The two
 * lists live on a parser instance created per parse call.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.AbstractComponent;
import com.tordarel.server.api.inspector.generated.v1.model.Component;
import com.tordarel.server.api.inspector.generated.v1.model.ComponentDescriptor;
import com.tordarel.server.api.inspector.generated.v1.model.InterfaceComponent;
import com.tordarel.server.api.inspector.generated.v1.model.InterfaceComponentPort;
import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates list of {@link Component} elements from Document.
 */
public class GraphNodeParser {

	// XML tags
	private static final String SINGLE_PORT_TAG = "singlePort";
	private static final String NODE_TAG = "Node";
	private static final String PORT_TAG = "Port";

	// XML attributes
	private static final String GUI_Y_ATTR = "guiY";
	private static final String TYPE_ATTR = "type";
	private static final String NAME_ATTR = "name";
	private static final String REQUIRED_ATTR = "required";
	private static final String KEEP_EDGE_ATTR = "keepEdge";

	private static final String SUBGRAPH_INPUT = "SUBGRAPH_INPUT";

	/**
	 * Membership decides interface versus plain component. Only SUBGRAPH_INPUT reads global
	 * inputPorts; the other three types read outputPorts.
	 */
	private static final Set<String> SUBGRAPH_TYPES = new HashSet<>(Arrays.asList(new String[] {
			SUBGRAPH_INPUT, "SUBGRAPH_OUTPUT", "RESTJOB_INPUT", "RESTJOB_OUTPUT" }));

	private final Document document;
	/**
	 * These list instances are passed directly into the ParseResult.
	 */
	private final List<Component> components = new ArrayList<>();
	private final List<InterfaceComponent> interfaceComponents = new ArrayList<>();

	/**
	 * Components and interface components parsed from a document.
	 */
	public static class ParseResult {

		private final List<Component> components;
		private final List<InterfaceComponent> interfaceComponents;
		
		private ParseResult(List<Component> components, List<InterfaceComponent> interfaceComponents) {
			this.components = components;
			this.interfaceComponents = interfaceComponents;
		}
		
		public List<Component> getComponents() {
			return components;
		}
		
		public List<InterfaceComponent> getInterfaceComponents() {
			return interfaceComponents;
		}
		
	}
	
	/**
	 * Create list of components and list of input/output ports from given document.
	 *
	 * @param document
	 * @return parse result with components and interface components
	 */
	public static ParseResult parse(Document document) { 
		// A fresh parser per call keeps the result lists from carrying over between documents.
		return new GraphNodeParser(document).parseDocument();
	}

	private GraphNodeParser(Document document) {
		this.document = document;
	}

	private ParseResult parseDocument() {

		// All Node elements at any depth are returned in document order.
		NodeList nodeList = document.getElementsByTagName(NODE_TAG);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String type = element.getAttribute(TYPE_ATTR);
				// getAttribute returns an empty string when type is absent, so an untyped node
				// becomes a plain component.
				if (SUBGRAPH_TYPES.contains(type)) {
					// create input/output component
					interfaceComponents.add(parseInterfaceComponent(element));
				} else {
					// create component
					components.add(parseComponent(element));
				}
			}
		}
		return new ParseResult(components, interfaceComponents);
	}

	private Component parseComponent(Element element) {
		Component component = new Component();
		populateComponent(element, component);
		return component;
	}

	private InterfaceComponent parseInterfaceComponent(Element element) {
		InterfaceComponent interfaceComponent = new InterfaceComponent();
		interfaceComponent.setPorts(parsePorts(element));
		populateComponent(element, interfaceComponent);
		return interfaceComponent;
	}

	/**
	 * Attributes go in first, so a child value with the same key overwrites them. The phase line
	 * needs a parent with a number attribute; otherwise getNamedItem returns null and a
	 * NullPointerException follows.
	 */
	private void populateComponent(Element element, AbstractComponent component) {
		Map<String, String> parameters = new HashMap<>();
		component.setParameters(parameters);
		// collect all attributes
		NamedNodeMap attributes = element.getAttributes();
		for (int x=0; x < attributes.getLength(); x++) {
			Node item = attributes.item(x);
			String nodeName = item.getNodeName();
			if (nodeName != null) {
				parameters.put(nodeName, item.getNodeValue());
			}
		}
		// collect all child nodes that contains text value
		parameters.putAll(XmlUtils.readAttributeMap(element));
		// Masking runs after the XmlUtils values are merged, so secret values that come from
		// child content are masked too.
		maskSecretParameters(parameters);
		// phase is taken from the parent element
		component.setPhase(element.getParentNode().getAttributes().getNamedItem("number").getNodeValue());
	}

	private void maskSecretParameters(Map<String, String> parameters) {
		// Without a type parameter or a registered descriptor, nothing is masked.
		String componentType = parameters.get("type");
		if (componentType != null) {
			ComponentDescriptor descriptor = DescriptorRegistry.getComponentDescriptors().get(componentType);
			if (descriptor != null) {
				for (Map<String, String> property : descriptor.getProperties()) {
					String secretAttributeStr = property.get("secret");
					String propertyName = property.get("name");
					// Only descriptor properties whose secret entry is exactly "true" count.
					// Masking replaces only keys already present and adds none: for example,
					// password=abc becomes password=*****.
					if (!"true".equals(secretAttributeStr)) {
						continue;
					} else if (parameters.containsKey(propertyName)) {
						parameters.put(propertyName, "*****");
					}
				}
			}
		}
	}

	private Map<String, InterfaceComponentPort> loadGlobalPorts(String hostType) {
		Map<String, InterfaceComponentPort> result = new HashMap<>();
		XPath xPath =  XPathFactory.newInstance().newXPath();
		String expression = null;
		// Any type other than SUBGRAPH_INPUT, including RESTJOB_INPUT, reads outputPorts.
		if (hostType.equals(SUBGRAPH_INPUT))  {
			expression = "/Graph/Global/" + "inputPorts";
		} else {
			expression = "/Graph/Global/" + "outputPorts";
		}
		NodeList globalPorts;
		try {
			// The XPath is evaluated once per interface component. An expression failure is
			// rethrown as CloverServerException.
			globalPorts = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);
		} catch (XPathExpressionException e1) {
			throw new CloverServerException("Couldn't find global port definition", e1);
		}
		// Only the first matching global element is used, and its singlePort elements are matched
		// at any depth.
		if (globalPorts.getLength() > 0) {
			Node inputNode = globalPorts.item(0);
			if (inputNode.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) inputNode;
				NodeList nodeList = element.getElementsByTagName(SINGLE_PORT_TAG);
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node portNode = nodeList.item(i);
					if (portNode.getNodeType() == Node.ELEMENT_NODE) {
						Element portEl = (Element) portNode;
						InterfaceComponentPort port = new InterfaceComponentPort();

						String keepEdge = portEl.getAttribute(KEEP_EDGE_ATTR);
						// An absent attribute leaves the flag unset. Boolean.valueOf yields true
						// only for "true" ignoring case, so "yes" becomes false.
						if (!keepEdge.isEmpty()) {
							port.setKeepEdge(Boolean.valueOf(keepEdge));
						}
						String required = portEl.getAttribute(REQUIRED_ATTR);
						if (!required.isEmpty()) {
							port.setRequired(Boolean.valueOf(required));
						}

						String name = portEl.getAttribute(NAME_ATTR);
						// Unnamed global ports are dropped, and a later port with the same name
						// replaces an earlier one.
						if (!name.isEmpty()) {
							result.put(name, port);
						}
					}
				}
			}
		}
		return result;
	}

	private List<InterfaceComponentPort> parsePorts(Element element) {
		Map<String, InterfaceComponentPort> globalPortsMap = loadGlobalPorts(element.getAttribute(TYPE_ATTR));
		// Keying by name sorts ports by string order, not document order: names "2" and "10" come
		// out as "10", "2". Duplicate names keep the last one, and ports with empty names are
		// dropped.
		Map<String, InterfaceComponentPort> result = new TreeMap<>();
		NodeList nodeList = element.getElementsByTagName(PORT_TAG);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node portNode = nodeList.item(i);
			if (portNode.getNodeType() == Node.ELEMENT_NODE) {
				Element portEl = (Element) portNode;
				InterfaceComponentPort port = new InterfaceComponentPort();
				port.setGuiY(portEl.getAttribute(GUI_Y_ATTR));
				String name = portEl.getAttribute(NAME_ATTR);
				port.setName(name);
				/* If global port can be found we set 'keepEdge' and 'required' to
				 * port.
				 */
				InterfaceComponentPort globalPort = globalPortsMap.get(name);
				// Without a matching global port, keepEdge and required stay unset.
				if (globalPort != null) {
					port.setKeepEdge(globalPort.getKeepEdge());
					port.setRequired(globalPort.getRequired());
				}
				if (!name.isEmpty()) {
					result.put(name, port);
				}
			}
		}
		return new ArrayList<>(result.values());
	}
}
