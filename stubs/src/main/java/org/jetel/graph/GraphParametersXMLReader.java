// Stand-in for the ETL engine's reader of graph parameters: the <GraphParameters> of a job file's <Global> element (with
// <GraphParameter> entries and <GraphParameterFile fileURL> includes), .prm parameter files and
// plain properties files.
package org.jetel.graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GraphParametersXMLReader {

	public static final String GLOBAL_ELEMENT = "Global";
	public static final String GRAPH_PARAMETERS_ELEMENT = "GraphParameters";
	public static final String GRAPH_PARAMETER_ELEMENT = "GraphParameter";
	public static final String GRAPH_PARAMETER_FILE_ELEMENT = "GraphParameterFile";
	public static final String PROPERTY_ELEMENT = "Property";

	private static final Pattern PARAMETER_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

	private static volatile JAXBContext jaxbContext;

	protected final GraphRuntimeContext runtimeContext;
	protected final Unmarshaller graphParameterUnmarshaller;

	public GraphParametersXMLReader(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
		try {
			this.graphParameterUnmarshaller = getJaxbContext().createUnmarshaller();
		} catch (JAXBException e) {
			throw new IllegalStateException("Graph parameter binding cannot be created", e);
		}
	}

	private static JAXBContext getJaxbContext() throws JAXBException {
		if (jaxbContext == null) {
			synchronized (GraphParametersXMLReader.class) {
				if (jaxbContext == null) {
					jaxbContext = JAXBContext.newInstance(GraphParameter.class);
				}
			}
		}
		return jaxbContext;
	}

	/** The <Global> element of a job document. */
	public Element getGlobalElement(Document document) throws XMLConfigurationException {
		Element root = document.getDocumentElement();
		if (root == null) {
			throw new XMLConfigurationException("Empty job document");
		}
		if (GLOBAL_ELEMENT.equals(root.getNodeName())) {
			return root;
		}
		List<Element> globals = getChildElements(root, GLOBAL_ELEMENT);
		if (globals.isEmpty()) {
			throw new XMLConfigurationException("The job has no " + GLOBAL_ELEMENT + " element");
		}
		if (globals.size() > 1) {
			throw new XMLConfigurationException("The job has more than one " + GLOBAL_ELEMENT + " element");
		}
		return globals.get(0);
	}

	/** The child elements of the given name (all child elements for null). */
	public List<Element> getChildElements(Element parent, String name) {
		if (parent == null) {
			return Collections.emptyList();
		}
		List<Element> result = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && (name == null || name.equals(child.getNodeName()))) {
				result.add((Element) child);
			}
		}
		return result;
	}

	public static boolean isValidGraphParameterName(String name) {
		return name != null && PARAMETER_NAME.matcher(name).matches();
	}

	/** Reads a properties file given relative to the context URL. */
	public Properties loadGraphProperties(String location) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = FileUtils.getInputStream(runtimeContext == null ? null : runtimeContext.getContextURL(), location)) {
			if (in == null) {
				throw new IOException("Properties file " + location + " not found");
			}
			properties.load(in);
		}
		return properties;
	}

	/** Reads all parameters of a job document's <Global> element. */
	public GraphParameters read(Document document) throws XMLConfigurationException {
		GraphParameters parameters = new GraphParameters();
		Element global = getGlobalElement(document);
		for (Element property : getChildElements(global, PROPERTY_ELEMENT)) {
			if (property.hasAttribute("fileURL")) {
				try {
					parameters.addProperties(loadGraphProperties(resolve(parameters, property.getAttribute("fileURL"))));
				} catch (IOException e) {
					handleMissingFile(property.getAttribute("fileURL"), e);
				}
			} else if (isValidGraphParameterName(property.getAttribute("name"))) {
				parameters.addGraphParameter(property.getAttribute("name"), property.getAttribute("value"));
			}
		}
		instantiateGraphParameters(parameters, getChildElements(global, GRAPH_PARAMETERS_ELEMENT));
		return parameters;
	}

	/** Reads the parameters of the given <GraphParameters> elements (in a job or in a .prm file). */
	protected void instantiateGraphParameters(GraphParameters graphParameters, List<Element> graphParamsElements) throws XMLConfigurationException {
		for (Element parametersElement : graphParamsElements) {
			for (Element element : getChildElements(parametersElement, null)) {
				if (GRAPH_PARAMETER_ELEMENT.equals(element.getNodeName())) {
					instantiateGraphParameter(graphParameters, element);
				} else if (GRAPH_PARAMETER_FILE_ELEMENT.equals(element.getNodeName())) {
					String fileUrl = resolve(graphParameters, element.getAttribute("fileURL"));
					readParameterFile(graphParameters, fileUrl);
				}
			}
		}
	}

	/** Reads one <GraphParameter> element. */
	protected void instantiateGraphParameter(GraphParameters graphParameters, Element graphParamElement) throws XMLConfigurationException {
		try {
			GraphParameter parameter = (GraphParameter) graphParameterUnmarshaller.unmarshal(graphParamElement);
			if (!isValidGraphParameterName(parameter.getName())) {
				throw new XMLConfigurationException("Invalid graph parameter name: " + parameter.getName());
			}
			graphParameters.addGraphParameter(parameter);
		} catch (JAXBException e) {
			throw new XMLConfigurationException("Graph parameter cannot be read: " + e.getMessage(), e);
		}
	}

	private String resolve(GraphParameters parameters, String text) {
		String resolved = parameters.resolve(text, null);
		if (runtimeContext != null && resolved != null && resolved.contains("${")) {
			GraphParameters context = new GraphParameters(runtimeContext.getAdditionalProperties());
			resolved = context.resolve(resolved, null);
		}
		return resolved;
	}

	/** Adds the parameters of a .prm file (XML) or of a properties file. */
	public void readParameterFile(GraphParameters graphParameters, String fileUrl) throws XMLConfigurationException {
		Document document;
		try (InputStream in = FileUtils.getInputStream(runtimeContext == null ? null : runtimeContext.getContextURL(), fileUrl)) {
			if (in == null) {
				throw new IOException("Parameter file " + fileUrl + " not found");
			}
			byte[] content = in.readAllBytes();
			document = parseXml(content);
			if (document == null) {
				Properties properties = new Properties();
				properties.load(new java.io.ByteArrayInputStream(content));
				graphParameters.addProperties(properties);
				return;
			}
		} catch (IOException e) {
			handleMissingFile(fileUrl, e);
			return;
		}
		instantiateGraphParameters(graphParameters, Collections.singletonList(document.getDocumentElement()));
	}

	private void handleMissingFile(String fileUrl, IOException e) throws XMLConfigurationException {
		if (runtimeContext != null && runtimeContext.isSkipNonExistingPrmFiles()) {
			return;
		}
		throw new XMLConfigurationException("Parameter file " + fileUrl + " cannot be read: " + e.getMessage(), e);
	}

	/** Parses XML content; null when the content is not XML. */
	static Document parseXml(byte[] content) {
		int i = 0;
		while (i < content.length && Character.isWhitespace(content[i])) {
			i++;
		}
		if (i >= content.length || content[i] != '<') {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(content));
		} catch (Exception e) {
			return null;
		}
	}
}
