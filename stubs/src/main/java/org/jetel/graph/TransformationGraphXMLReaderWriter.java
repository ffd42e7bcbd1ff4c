// Stand-in for the ETL engine's reader of job files (graph .grf, jobflow .jbf, subgraph .sgrf, data service .rjob):
//   <Graph id name description category nature executionLabel>
//     <Global> <GraphParameters>, <Metadata id>(<Record>|fileURL), <Connection id type ...>,
//       <Dictionary><Entry .../></Dictionary>, <JobConfig><Property name value/></JobConfig>,
//       <EndpointSettings>, <RestJobResponseStatus> </Global>
//     <Phase number> <Node id type enabled guiName ...>(<attr name>text</attr>)*</Node>
//       <Edge id fromNode="NODE:port" toNode="NODE:port" metadata edgeType/> </Phase>
//   </Graph>
// into a TransformationGraph; and writer of graph parameter (.prm) files.
package org.jetel.graph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetel.component.ComponentFactory;
import org.jetel.database.ConnectionFactory;
import org.jetel.database.IConnection;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.distribution.EngineComponentAllocation;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RestJobResponseStatus;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordMetadataXMLReaderWriter;
import org.jetel.metadata.QueryBasedDataRecordMetadata;
import org.jetel.util.file.FileUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TransformationGraphXMLReaderWriter {

	public static final String GRAPH_ELEMENT = "Graph";
	public static final String PHASE_ELEMENT = "Phase";
	public static final String NODE_ELEMENT = "Node";
	public static final String EDGE_ELEMENT = "Edge";
	public static final String METADATA_ELEMENT = "Metadata";
	public static final String CONNECTION_ELEMENT = "Connection";
	public static final String DICTIONARY_ELEMENT = "Dictionary";
	public static final String ENDPOINT_SETTINGS_ELEMENT = "EndpointSettings";
	public static final String RESPONSE_STATUS_ELEMENT = "RestJobResponseStatus";
	public static final String JOB_CONFIG_ELEMENT = "JobConfig";
	public static final String REST_JOB_OUTPUT_TYPE = "RESTJOB_OUTPUT";

	private final GraphRuntimeContext runtimeContext;

	public TransformationGraphXMLReaderWriter(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	/** Reads a job file from a stream. */
	public static TransformationGraph loadGraph(InputStream in, GraphRuntimeContext runtimeContext)
			throws XMLConfigurationException, GraphConfigurationException {
		return new TransformationGraphXMLReaderWriter(runtimeContext).read(parse(in));
	}

	public TransformationGraph read(String xml) throws XMLConfigurationException, GraphConfigurationException {
		return read(parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	public TransformationGraph read(InputStream in) throws XMLConfigurationException, GraphConfigurationException {
		return read(parse(in));
	}

	static Document parse(InputStream in) throws XMLConfigurationException {
		if (in == null) {
			throw new XMLConfigurationException("No job file content");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			document.normalize();
			return document;
		} catch (Exception e) {
			throw new XMLConfigurationException("Job file is not valid XML: " + e.getMessage(), e);
		}
	}

	public TransformationGraph read(Document document) throws XMLConfigurationException, GraphConfigurationException {
		Element root = document.getDocumentElement();
		if (root == null || !GRAPH_ELEMENT.equals(root.getNodeName())) {
			throw new XMLConfigurationException("Job file root element is not <" + GRAPH_ELEMENT + ">");
		}
		String id = root.hasAttribute("id") ? root.getAttribute("id") : TransformationGraph.DEFAULT_GRAPH_ID;
		TransformationGraph graph = new TransformationGraph(id);
		graph.setName(root.hasAttribute("name") ? root.getAttribute("name") : id);
		graph.setDescription(attrOrChild(root, "description"));
		graph.setCategory(attrOrChild(root, "category"));
		graph.setExecutionLabel(attrOrChild(root, "executionLabel"));
		graph.setStaticJobType(readJobType(root));
		graph.setInitialRuntimeContext(runtimeContext);

		GraphParametersXMLReader parametersReader = new GraphParametersXMLReader(runtimeContext);
		GraphParameters parameters = parametersReader.read(document);
		if (runtimeContext != null) {
			Properties additional = runtimeContext.getAdditionalProperties();
			for (String name : additional.stringPropertyNames()) {
				GraphParameter existing = parameters.getGraphParameter(name);
				if (existing != null) {
					existing.setValue(additional.getProperty(name));
				} else {
					parameters.addGraphParameter(name, additional.getProperty(name));
				}
			}
		}
		graph.setGraphParameters(parameters);
		if (runtimeContext != null && runtimeContext.getAuthorityProxy() != null) {
			for (GraphParameter parameter : parameters.getAllGraphParameters()) {
				runtimeContext.getAuthorityProxy().modifyGraphParameter(parameter);
			}
		}

		Element global = parametersReader.getGlobalElement(document);
		readMetadata(graph, parametersReader, global);
		readConnections(graph, parametersReader, global);
		readDictionary(graph, parametersReader, global);
		readJobConfig(graph, parametersReader, global);
		graph.setEndpointSettings(unmarshal(parametersReader.getChildElements(global, ENDPOINT_SETTINGS_ELEMENT), EndpointSettings.class));
		graph.setRestJobResponseStatus(unmarshal(parametersReader.getChildElements(global, RESPONSE_STATUS_ELEMENT), RestJobResponseStatus.class));

		List<Element> edgeElements = new ArrayList<>();
		for (Element phaseElement : parametersReader.getChildElements(root, PHASE_ELEMENT)) {
			Phase phase = graph.addPhase(new Phase(parsePhaseNumber(phaseElement.getAttribute("number"))));
			for (Element nodeElement : parametersReader.getChildElements(phaseElement, NODE_ELEMENT)) {
				phase.addNode(readNode(graph, nodeElement));
			}
			edgeElements.addAll(parametersReader.getChildElements(phaseElement, EDGE_ELEMENT));
		}
		for (Element edgeElement : edgeElements) {
			readEdge(graph, edgeElement);
		}
		if (graph.getStaticJobType() == JobType.RESTJOB) {
			graph.setOutputFormat(findOutputFormat(graph));
		}
		return graph;
	}

	private JobType readJobType(Element root) {
		String nature = root.hasAttribute("nature") ? root.getAttribute("nature") : root.getAttribute("jobType");
		if (nature != null && !nature.isEmpty()) {
			if ("graph".equalsIgnoreCase(nature)) {
				return JobType.ETL_GRAPH;
			}
			try {
				return JobType.fromString(nature);
			} catch (IllegalArgumentException e) {
				// fall back to the file name
			}
		}
		if (runtimeContext != null && runtimeContext.getJobUrl() != null) {
			return JobType.fromFileName(runtimeContext.getJobUrl());
		}
		return JobType.DEFAULT;
	}

	private static int parsePhaseNumber(String number) throws XMLConfigurationException {
		try {
			return Integer.parseInt(number.trim());
		} catch (NumberFormatException e) {
			throw new XMLConfigurationException("Invalid phase number: " + number);
		}
	}

	private static String attrOrChild(Element element, String name) {
		if (element.hasAttribute(name)) {
			return element.getAttribute(name);
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element child = (Element) children.item(i);
				if ("attr".equals(child.getNodeName()) && name.equals(child.getAttribute("name"))) {
					return child.getTextContent();
				}
			}
		}
		return null;
	}

	/** All attributes of an element and its <attr name> children, with parameter references resolved. */
	private static Properties readAttributes(Element element, GraphParameters parameters) {
		Properties properties = new Properties();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			properties.setProperty(attribute.getName(), parameters.resolve(attribute.getValue(), null));
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element child = (Element) children.item(i);
				if ("attr".equals(child.getNodeName()) && child.hasAttribute("name")) {
					properties.setProperty(child.getAttribute("name"), parameters.resolve(child.getTextContent(), null));
				}
			}
		}
		return properties;
	}

	private void readMetadata(TransformationGraph graph, GraphParametersXMLReader reader, Element global)
			throws XMLConfigurationException, GraphConfigurationException {
		DataRecordMetadataXMLReaderWriter metadataReader = new DataRecordMetadataXMLReaderWriter();
		for (Element element : reader.getChildElements(global, METADATA_ELEMENT)) {
			String id = element.getAttribute("id");
			DataRecordMetadata metadata;
			if (element.hasAttribute("fileURL")) {
				String fileUrl = graph.getGraphParameters().resolve(element.getAttribute("fileURL"), null);
				try (InputStream in = FileUtils.getInputStream(contextUrl(), fileUrl)) {
					if (in == null) {
						throw new IOException("not found");
					}
					metadata = metadataReader.parseMetadata(parse(in).getDocumentElement());
				} catch (IOException e) {
					graph.getPreCheckConfigStatus().addError(null, "fileURL", "Metadata " + id + " cannot be read from " + fileUrl + ": " + e.getMessage());
					continue;
				}
			} else if (element.hasAttribute("connection") || element.hasAttribute("sqlQuery")) {
				metadata = new QueryBasedDataRecordMetadata(id, readAttributes(element, graph.getGraphParameters()));
			} else {
				List<Element> records = reader.getChildElements(element, DataRecordMetadataXMLReaderWriter.RECORD_ELEMENT);
				if (records.isEmpty()) {
					throw new XMLConfigurationException("Metadata " + id + " has no Record element");
				}
				metadata = metadataReader.parseMetadata(records.get(0));
			}
			metadata.setId(id);
			graph.addDataRecordMetadata(metadata);
		}
	}

	private void readConnections(TransformationGraph graph, GraphParametersXMLReader reader, Element global) {
		for (Element element : reader.getChildElements(global, CONNECTION_ELEMENT)) {
			Properties properties = new Properties();
			String configAttribute = element.hasAttribute("dbConfig") ? "dbConfig" : "config";
			String configUrl = null;
			if (element.hasAttribute(configAttribute)) {
				configUrl = graph.getGraphParameters().resolve(element.getAttribute(configAttribute), null);
				try (InputStream in = FileUtils.getInputStream(contextUrl(), configUrl)) {
					if (in != null) {
						properties.load(in);
					}
				} catch (IOException e) {
					graph.getPreCheckConfigStatus().addError(null, "dbConfig", "Connection configuration " + configUrl + " cannot be read: " + e.getMessage());
				}
			}
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				properties.setProperty(attribute.getName(), attribute.getValue());
			}
			if (configUrl != null) {
				// the configuration file is known by its URL resolved against the graph, as other file URLs
				try {
					configUrl = FileUtils.getFileURL(contextUrl(), configUrl).toString();
				} catch (MalformedURLException e) {
					// kept as written, with its parameters resolved
				}
				properties.setProperty(configAttribute, configUrl);
			}
			String type = element.hasAttribute("type") ? element.getAttribute("type") : "JDBC";
			IConnection connection = ConnectionFactory.createConnection(graph, type, properties);
			graph.addConnection(connection);
		}
	}

	private void readDictionary(TransformationGraph graph, GraphParametersXMLReader reader, Element global) {
		for (Element dictionary : reader.getChildElements(global, DICTIONARY_ELEMENT)) {
			for (Element entry : reader.getChildElements(dictionary, "Entry")) {
				String value = entry.hasAttribute("value") ? entry.getAttribute("value") : attrOrChild(entry, "value");
				graph.getDictionary().addEntry(entry.getAttribute("name"), entry.hasAttribute("type") ? entry.getAttribute("type") : "string",
						Boolean.parseBoolean(entry.getAttribute("input")), Boolean.parseBoolean(entry.getAttribute("output")),
						Boolean.parseBoolean(entry.getAttribute("required")), entry.hasAttribute("contentType") ? entry.getAttribute("contentType") : null,
						value == null ? null : graph.getGraphParameters().resolve(value, null));
			}
		}
	}

	private void readJobConfig(TransformationGraph graph, GraphParametersXMLReader reader, Element global) {
		for (Element config : reader.getChildElements(global, JOB_CONFIG_ELEMENT)) {
			for (Element property : reader.getChildElements(config, null)) {
				String name = property.hasAttribute("name") ? property.getAttribute("name") : property.getAttribute("key");
				if (!name.isEmpty()) {
					graph.getJobConfigProperties().put(name, property.hasAttribute("value") ? property.getAttribute("value") : property.getTextContent());
				}
			}
		}
	}

	private Node readNode(TransformationGraph graph, Element element) throws XMLConfigurationException {
		String id = element.getAttribute("id");
		String type = element.getAttribute("type");
		if (id.isEmpty() || type.isEmpty()) {
			throw new XMLConfigurationException("Component without id or type in phase");
		}
		Node node = ComponentFactory.createComponent(graph, type, new Object[] { id }, new Class<?>[] { String.class });
		if (!ComponentFactory.isComponentTypeKnown(type)) {
			graph.getPreCheckConfigStatus().addError(node, "type", "Component " + id + " is of unknown type " + type);
		}
		Properties attributes = readAttributes(element, graph.getGraphParameters());
		node.setAttributes(attributes);
		if (attributes.getProperty("guiName") != null) {
			node.setName(attributes.getProperty("guiName"));
		}
		try {
			node.setEnabled(attributes.getProperty("enabled"));
			node.setAllocation(EngineComponentAllocation.fromString(attributes.getProperty("allocation")));
		} catch (IllegalArgumentException e) {
			throw new XMLConfigurationException("Component " + id + ": " + e.getMessage(), e);
		}
		return node;
	}

	private void readEdge(TransformationGraph graph, Element element) throws XMLConfigurationException, GraphConfigurationException {
		String id = element.getAttribute("id");
		String[] from = splitPort(id, element.getAttribute("fromNode"));
		String[] to = splitPort(id, element.getAttribute("toNode"));
		Node writer = graph.getNodes().get(from[0]);
		Node reader = graph.getNodes().get(to[0]);
		if (writer == null || reader == null) {
			throw new GraphConfigurationException("Edge " + id + " connects an unknown component: " + (writer == null ? from[0] : to[0]));
		}
		String metadataRef = element.hasAttribute("metadata") ? element.getAttribute("metadata") : null;
		DataRecordMetadata metadata = metadataRef == null ? null : graph.getDataRecordMetadata(metadataRef);
		if (metadataRef != null && metadata == null) {
			graph.getPreCheckConfigStatus().addError(null, "metadata", "Edge " + id + " refers to unknown metadata " + metadataRef);
		}
		Edge edge = new Edge(id, metadata);
		edge.setMetadataRef(metadataRef);
		edge.setEdgeType(EdgeTypeEnum.fromString(element.getAttribute("edgeType")));
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			edge.getAttributes().setProperty(attribute.getName(), attribute.getValue());
		}
		writer.addOutputPort(Integer.parseInt(from[1]), edge);
		reader.addInputPort(Integer.parseInt(to[1]), edge);
		graph.addEdge(edge);
	}

	private static String[] splitPort(String edgeId, String reference) throws XMLConfigurationException {
		int colon = reference.lastIndexOf(':');
		if (colon <= 0 || colon == reference.length() - 1) {
			throw new XMLConfigurationException("Edge " + edgeId + ": invalid port reference '" + reference + "'");
		}
		String port = reference.substring(colon + 1).trim();
		if (!port.matches("\\d+")) {
			throw new XMLConfigurationException("Edge " + edgeId + ": invalid port number in '" + reference + "'");
		}
		return new String[] { reference.substring(0, colon), port };
	}

	private java.net.URL contextUrl() {
		return runtimeContext == null ? null : runtimeContext.getContextURL();
	}

	private static <T> T unmarshal(List<Element> elements, Class<T> type) throws XMLConfigurationException {
		if (elements.isEmpty()) {
			return null;
		}
		try {
			return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(elements.get(0), type).getValue();
		} catch (JAXBException e) {
			throw new XMLConfigurationException(type.getSimpleName() + " cannot be read: " + e.getMessage(), e);
		}
	}

	private static String findOutputFormat(TransformationGraph graph) {
		Node output = graph.getRestJobOutputComponent();
		if (output != null) {
			String format = output.getAttributes().getProperty("responseFormat");
			if (format != null && !format.isEmpty()) {
				return format;
			}
		}
		return null;
	}

	// --- partial reads of data service job files ---

	public EndpointSettings readEndpointSettings(InputStream in) throws XMLConfigurationException {
		Document document = parse(in);
		GraphParametersXMLReader reader = new GraphParametersXMLReader(runtimeContext);
		EndpointSettings settings = unmarshal(reader.getChildElements(reader.getGlobalElement(document), ENDPOINT_SETTINGS_ELEMENT), EndpointSettings.class);
		return settings == null ? new EndpointSettings() : settings;
	}

	public RestJobResponseStatus readResponseStatuses(InputStream in) throws XMLConfigurationException {
		Document document = parse(in);
		GraphParametersXMLReader reader = new GraphParametersXMLReader(runtimeContext);
		RestJobResponseStatus statuses = unmarshal(reader.getChildElements(reader.getGlobalElement(document), RESPONSE_STATUS_ELEMENT),
				RestJobResponseStatus.class);
		return statuses == null ? new RestJobResponseStatus() : statuses;
	}

	/** The response format of a data service job: the responseFormat of its output component. */
	public String readOutputFormat(InputStream in) throws XMLConfigurationException {
		Document document = parse(in);
		NodeList nodes = document.getElementsByTagName(NODE_ELEMENT);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			if (REST_JOB_OUTPUT_TYPE.equalsIgnoreCase(node.getAttribute("type"))) {
				String format = attrOrChild(node, "responseFormat");
				return format == null || format.isEmpty() ? null : format;
			}
		}
		return null;
	}

	// --- parameter files ---

	/** Reads a parameter file (.prm XML or properties) given relative to the context URL. */
	public GraphParameters readGraphParameters(String fileUrl) throws XMLConfigurationException {
		GraphParameters parameters = new GraphParameters();
		new GraphParametersXMLReader(runtimeContext).readParameterFile(parameters, fileUrl);
		return parameters;
	}

	/** Writes parameters as a .prm file: <GraphParameters> with one <GraphParameter> each. */
	public void writeGraphParameters(GraphParameters parameters, OutputStream out) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(GraphParametersXMLReader.GRAPH_PARAMETERS_ELEMENT);
			document.appendChild(root);
			javax.xml.bind.Marshaller marshaller = JAXBContext.newInstance(GraphParameter.class).createMarshaller();
			for (GraphParameter parameter : parameters.getAllGraphParameters()) {
				marshaller.marshal(parameter, root);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			throw new JetelRuntimeException("Graph parameters cannot be written: " + e.getMessage(), e);
		}
	}
}
