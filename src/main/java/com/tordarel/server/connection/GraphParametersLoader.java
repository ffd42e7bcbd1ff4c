/*
 * Reads the graph parameters declared in a graph XML document and returns them grouped by where
 * they came from. Inline Property name/value pairs and the inline GraphParameters element go into
 * the group "internal", and each external parameter file gets its own group keyed by its raw
 * fileURL attribute. File URLs that still contain property references are deferred and retried in
 * rounds, resolving against everything loaded so far. Each external file is parsed as XML first
 * and read as a properties file if that fails. The groups are finally copied into API Parameter
 * beans, with secure values masked.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.GraphParametersXMLReader;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.FileUtils;
import org.jetel.util.property.PropertyRefResolver;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public class GraphParametersLoader extends GraphParametersXMLReader {

	private static final Log LOG = LogFactory.getLog(GraphParametersLoader.class);
	private final Document document;
	/**
	 * Keys are "internal" or an unresolved fileURL string. Insertion order is kept, so the
	 * returned map lists groups in the order they were first touched. The map only grows, so a
	 * loader instance is meant for one load.
	 */
	private final Map<String, GraphParameters> parameterGroups = new LinkedHashMap<String, GraphParameters>();

	/**
	 * A null context is accepted, but then any external file reference throws
	 * IllegalArgumentException during loading.
	 */
	private GraphParametersLoader(Document document, GraphRuntimeContext ctx) {
		super(ctx);
		this.document = document;
		if (ctx != null) {
			ctx.setStrictGraphFactorization(false);
		}
	}

	/**
	 * A fresh loader is built on each call because the parameter groups are per-instance state.
	 */
	public static Map<String, List<Parameter>> readGraphParameters(Document document, GraphRuntimeContext ctx)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, XMLConfigurationException {
		GraphParametersLoader loader = new GraphParametersLoader(document, ctx);
		return loader.loadParameters();
	}

	private Map<String, List<Parameter>> loadParameters()
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, XMLConfigurationException {
		final Element globalElement;
		try {
			// get the global element
			globalElement = getGlobalElement(document);
		} catch (XMLConfigurationException e) {
			// A document without a global element gives an empty map, since nothing has been
			// loaded at this point.
			LOG.warn(e);
			return collectParameters();
		}
		// extract properties from global element
		loadPropertyFiles(getChildElements(globalElement, "Property"));
		loadInternalParameters(getChildElements(globalElement, "GraphParameters"));
		return collectParameters();
	}

	/**
	 * Produces one list per non-empty group, in group order. A parameter whose bean copy throws is
	 * logged and left out, and the rest of its group is still returned.
	 */
	private Map<String, List<Parameter>> collectParameters()
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Map<String, List<Parameter>> result = new LinkedHashMap<>();
		for (Map.Entry<String, GraphParameters> entry : parameterGroups.entrySet()) {
			List<Parameter> list = new LinkedList<Parameter>();
			List<GraphParameter> params = entry.getValue().getAllGraphParameters();
			if (params.isEmpty()) {
				continue; // skip empty groups
			}
			for (GraphParameter param : params) {
				// This changes the GraphParameter in place, so the dynamic value is what
				// BeanUtils.describe sees as the value.
				resolveDynamicValue(param);
				// describe turns the parameter's bean properties into strings, and populate copies
				// those with matching names onto the API Parameter.
				Map<String, String> props = BeanUtils.describe(param);
				Parameter p = new Parameter();
				try {
					BeanUtils.populate(p, props);
					if (p.getSecure()) {
						// The mask is applied after populate, so the real value of a secure
						// parameter never leaves this method.
						p.setValue("*****");
					}
					list.add(p);
				} catch (Exception e) {
					LOG.warn("Unable to populate parameter", e);
				}
			}
			result.put(entry.getKey(), list);
		}
		return result;
	}

	/**
	 * Replaces the stored value with the dynamic value when there is one, and drops any component
	 * reference so it is not copied into the result.
	 */
	private void resolveDynamicValue(GraphParameter param) {
		if (param.hasDynamicValue()) {
			param.setValue(param.getDynamicValue());
		}
		if (param.getComponentReference() != null) {
			param.setComponentReference(null);
		}
	}

	private void loadPropertyFiles(List<Element> elements) throws XMLConfigurationException {
		// Resolve external file URLs which can contain property references
		List<String> unresolvedExternalsRefs = new ArrayList<String>();
		for (Element child : elements) {
			if (child.hasAttribute("fileURL")) {
				// External files are resolved relative to the context URL in loadXmlDocument, so
				// there is nothing to read them against without a context.
				if (runtimeContext == null) {
					throw new IllegalArgumentException("Cannot process properties from external file without graph runtime context.");
				}
				final String externalProperties = child.getAttribute("fileURL");
				if (PropertyRefResolver.containsProperty(externalProperties)) {
					// Deferred until more parameters are known, because the reference cannot be
					// resolved yet.
					unresolvedExternalsRefs.add(externalProperties);
				} else {
					loadParametersFrom(getOrCreateGroup(externalProperties), externalProperties);
				}
			} else if (child.hasAttribute("name")) {
				String name = child.getAttribute("name");
				// Names that fail validation are dropped without a warning.
				if (isValidGraphParameterName(name)) {
					String value = child.getAttribute("value");
					// Shares the "internal" group with the inline GraphParameters element loaded
					// later.
					getOrCreateGroup("internal").addGraphParameter(name, value);
				}
			} else {
				LOG.warn("Invalid property definition: " + child);
			}
		}
		// try to resolve previously unresolved file URLs
		if (unresolvedExternalsRefs.size() == 0)
			return;

		boolean loadFinished = true;
		// Each round loads at most one deferred file and then restarts, because that file may
		// define what other references need. For example, with "${A}/x.prm" and "${B}/y.prm",
		// where x.prm defines B and A is already known, round one loads x.prm and round two can
		// then resolve and load y.prm. The loop stops when the list is empty or a round loads
		// nothing.
		while (!unresolvedExternalsRefs.isEmpty() && loadFinished) {
			loadFinished = false;

			// The resolver is rebuilt every round because the merged set grows each time a file is
			// loaded.
			PropertyRefResolver refResolver = new PropertyRefResolver(mergeAllParameters());

			List<String> removeRefs = new ArrayList<String>();
			for (String ref: unresolvedExternalsRefs) {
				final String location = refResolver.resolveRef(ref);
				if (!PropertyRefResolver.containsProperty(location)) {
					// The group is keyed by the original reference, not by the resolved location.
					loadParametersFrom(getOrCreateGroup(ref), location);
					loadFinished = true;
					removeRefs.add(ref);
					break;
				}
			}
			unresolvedExternalsRefs.removeAll(removeRefs);
			// A round that loads nothing sets loadFinished to false, so this warning is logged
			// once and the loop exits with the remaining references unloaded.
			if (!loadFinished) {
				LOG.warn("Failed to resolve following propertis file URL(s): "
						+ StringUtils.stringArraytoString(unresolvedExternalsRefs.toArray(new String[0]), ", "));
			}
		}
	}

	private void loadInternalParameters(List<Element> elements) throws XMLConfigurationException {
		GraphParameters innerParameters = getOrCreateGroup("internal");
		instantiateGraphParameters(innerParameters, elements);
	}

	/**
	 * Convert XML structure to Java structure
	 *
	 * @param graphParameters
	 *            holder of graph parameters
	 * @param graphParamsElements
	 *            the GraphParameters elements
	 * @throws XMLConfigurationException
	 */
	@Override
	protected void instantiateGraphParameters(GraphParameters graphParameters, List<Element> graphParamsElements) throws XMLConfigurationException {
		// This is called both for the document's GraphParameters element and, through
		// loadParametersFrom, for the root element of each XML parameter file. In the second case
		// the parameters go into that file's group.
		if (graphParamsElements.isEmpty()) {
			return;
		}
		// With more than one GraphParameters element, none of them are loaded.
		if (graphParamsElements.size() > 1) {
			LOG.warn("XML element GraphParameters has max occurences 1, but is " + graphParamsElements.size());
			return;
		}
		// first pass : load internal parameters from current graph
		List<Element> fileElements = new ArrayList<Element>();
		for (Element element : getChildElements(graphParamsElements.get(0), null)) {
			if (element.getNodeName().equals("GraphParameter")) {
				instantiateGraphParameter(graphParameters, element);
			} else if (element.getNodeName().equals("GraphParameterFile")) {
				if (runtimeContext == null) {
					throw new IllegalArgumentException("Cannot process parameters from external file without graph runtime context.");
				}
				// The first pass resolves a file URL only against the group being filled. Files
				// that cannot be resolved yet are kept for the second pass.
				if (!loadParameterFile(graphParameters, element)) {
					fileElements.add(element);
				}
			} else {
				LOG.warn("Unexpected XML element " + element.getNodeName());
			}
		}

		// second pass : load external parameters from other files
		boolean loadFinished = true;
		// The second pass works like the retry loop in loadPropertyFiles: it resolves against all
		// groups merged, loads one file per round, and gives up after a round that loads nothing.
		// The warning names only the first file still pending.
		while (!fileElements.isEmpty() && loadFinished) {
			loadFinished = false;
			List<Element> removeElements = new ArrayList<Element>();
			for (Element element : fileElements) {
				// The merged holder only serves to resolve references. The file's parameters are
				// written to its own fileURL group by loadParameterFile.
				if (loadParameterFile(mergeAllParameters(), element)) {
					loadFinished = true;
					removeElements.add(element);
					break;
				}
			}
			fileElements.removeAll(removeElements);
			if (!loadFinished) {
				LOG.warn("Failed to resolve following parameter file URL: "
						+ fileElements.get(0).getAttribute("fileURL"));
			}
		}
	}

	@Override
	protected void instantiateGraphParameter(GraphParameters graphParameters, Element graphParamElement) {
		// An element that fails to unmarshal is logged and skipped, so the other parameters still
		// load.
		try {
			graphParameters.addGraphParameter((GraphParameter) graphParameterUnmarshaller.unmarshal(graphParamElement));
		} catch (Exception e) {
			LOG.warn("Deserialisation of graph parameters failed.", e);
		}
	}

	/**
	 * Returns false only when the URL still holds an unresolved reference, which asks the caller
	 * to retry later. A missing fileURL, a successful load and the NullPointerException case all
	 * return true, so the element is not retried.
	 */
	private boolean loadParameterFile(GraphParameters graphParameters, Element element) throws XMLConfigurationException {
		if (!element.hasAttribute("fileURL")) {
			LOG.warn("A graph parameter file does not specify fileURL attribute.");
			// ignore this graph parameter file
			return true;
		}
		String parameterFileLocation = element.getAttribute("fileURL");
		try {
			// resolve property references in the file URL
			PropertyRefResolver refResolver = new PropertyRefResolver(graphParameters);
			parameterFileLocation = refResolver.resolveRef(parameterFileLocation);
			if (!PropertyRefResolver.containsProperty(parameterFileLocation)) {
				// load parameters from the resolved location
				loadParametersFrom(getOrCreateGroup(element.getAttribute("fileURL")), parameterFileLocation);
				return true;
			}
			return false; // Cannot resolve property reference, try other properties and then come back to this one.
		} catch (NullPointerException e) {
			// Stores the raw fileURL as a parameter named "fileURL" in the file's group, so the
			// group is non-empty and appears in the result.
			getOrCreateGroup(element.getAttribute("fileURL"))
					.addGraphParameter("fileURL", element.getAttribute("fileURL"));
			LOG.warn("Unable to resolve property reference from dynamicValue");
		}
		return true;
	}

	/**
	 * Load graph parameters from external location
	 *
	 * @param graphParameters
	 *            holder the loaded parameters are added to
	 * @param location
	 *            location of properties file
	 * @throws XMLConfigurationException
	 */
	public void loadParametersFrom(GraphParameters graphParameters, String location) throws XMLConfigurationException {
		// A null document means the location could not be opened or parsed as XML. The location is
		// then read as a properties file, and a read error only logs a warning.
		Document tmpDocument = loadXmlDocument(location);
		if (tmpDocument != null) {
			instantiateGraphParameters(graphParameters, Arrays.asList(tmpDocument.getDocumentElement()));
		} else {
			// try parse property file to list of graph parameters
			try {
				graphParameters.addProperties(loadGraphProperties(location));
			} catch (IOException e) {
				LOG.debug("Cannot load property definition from " + location, e);
				LOG.warn("Loading parameters failed from parameters file: " + location);
			}
		}
	}

	private Document loadXmlDocument(String url) {
		Document doc = null;
		// This uses runtimeContext without a null check. Both callers that lead here throw earlier
		// when the context is null.
		try (InputStream input = FileUtils.getInputStream(runtimeContext.getContextURL(), url)) {
			if (input != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// external entities and DTDs are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Any parse failure leaves doc null, which tells loadParametersFrom to fall back
				// to the properties format.
				doc = factory.newDocumentBuilder().parse(input);
				doc.normalize();
			}
		} catch (SAXParseException e) {
			// expected when a non-XML file is used; it is then read as a properties file
			LOG.debug("Error when parsing graph's XML definition"
					+ "  --> on line " + e.getLineNumber() + " column " + e.getColumnNumber(), e);
		} catch (Exception e) {
			// XML document has wrong structure
			LOG.debug("Error when parsing graph's XML definition", e);
		}
		return doc;
	}

	private GraphParameters getOrCreateGroup(String name) {
		// Creates a new GraphParameters on every call, but it is stored only when the name is new.
		// Repeated calls return the same group instance.
		parameterGroups.putIfAbsent(name, new GraphParameters());
		return parameterGroups.get(name);
	}

	/**
	 * Builds a new holder on each call from the parameters of every group, in group order. It is
	 * used only to resolve references and is not added to parameterGroups.
	 */
	private GraphParameters mergeAllParameters() {
		GraphParameters merged = new GraphParameters();
		merged.addGraphParameters(parameterGroups.values().stream()
				.flatMap(param -> param.getAllGraphParameters().stream())
				.collect(Collectors.toList()));
		return merged;
	}
}
