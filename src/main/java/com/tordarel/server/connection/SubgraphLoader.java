/*
 * Attaches icon paths and a category to components that point at a subgraph job file.
 * attachSubgraphs flattens the caller's parameters into Properties, builds one loader and calls
 * resolveSubgraph for each component. That call resolves the jobURL, parses the job XML from a
 * sandbox, reads the single Graph element's icon attributes and category, and returns the Subgraph
 * only if something was found. The fields document, sandboxCode, jobPath and subgraph hold the
 * state of one component. loadJobFile and resolveSubgraph set them, and later steps read them, so
 * calls on one loader must not overlap.
 */
package com.tordarel.server.connection;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.api.inspector.generated.v1.model.Component;
import com.tordarel.server.api.inspector.generated.v1.model.Parameter;
import com.tordarel.server.api.inspector.generated.v1.model.Subgraph;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.plugin.PluginDescriptor;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.property.PropertyRefResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubgraphLoader {

	/**
	 * Every "./" is removed from icon paths by joinPath, so "./img/a.png" in sandbox "dev" is
	 * stored as "dev/img/a.png".
	 */
	public static final String CURRENT_DIR = "./";
	private static final Log LOG = LogFactory.getLog(SubgraphLoader.class);
	/**
	 * Graph attributes read as icon paths; each name must match a case in setIconByName, or a
	 * found icon is not stored.
	 */
	private static final Set<String> ICON_ATTRIBUTES = new HashSet<>(
			Arrays.asList(new String[] { "largeIconPath", "mediumIconPath", "smallIconPath" }));

	private final String defaultSandbox;
	private final User user;
	private final ExecutionHelper runtimeFactory;
	private final SandboxManager2 sandboxProvider;
	/**
	 * Resolves references in a jobURL against the caller's parameters; icon paths use a separate
	 * resolver built from the subgraph's own graph parameters.
	 */
	private final PropertyRefResolver propertyResolver;

	/**
	 * Per-component state, overwritten for each component and read by parseGraph, resolveIconPath
	 * and loadSubgraphProperties.
	 */
	private Document document;
	private String sandboxCode;
	private String jobPath;
	private Subgraph subgraph;

	private SubgraphLoader(String defaultSandbox, User user, ExecutionHelper factory,
			SandboxManager2 sandboxProvider, Properties properties) {
		this.defaultSandbox = defaultSandbox;
		this.user = user;
		this.runtimeFactory = factory;
		this.sandboxProvider = sandboxProvider;
		this.propertyResolver = new PropertyRefResolver(properties);
	}

	/**
	 * The same loader serves every component, and each component's subgraph is replaced, with null
	 * when no metadata is found.
	 */
	public static void attachSubgraphs(Map<String, List<Parameter>> params, List<Component> components, User user,
			String defaultSandbox, ExecutionHelper factory, SandboxManager2 sandboxProvider) {
		Properties properties = toProperties(params);
		SubgraphLoader loader = new SubgraphLoader(defaultSandbox, user, factory, sandboxProvider, properties);
		components.forEach(c -> c.setSubgraph(loader.resolveSubgraph(c)));
	}

	/**
	 * For a SUBGRAPH component, if any reference is still left in the jobURL after resolving, null
	 * is returned without reading any file.
	 */
	private Subgraph resolveSubgraph(Component component) {
		String type = component.getParameters().get("type");
		String jobUrl = component.getParameters().get("jobURL");
		if ("SUBGRAPH".equals(type) && jobUrl != null) {
			jobUrl = propertyResolver.resolveRef(jobUrl);
			if (PropertyRefResolver.containsProperty(jobUrl)) {
				LOG.debug("Job URL still contains unresolved parameter: " + jobUrl + ". Skipping this subgraph.");
				return null;
			}
		}

		// A fresh Subgraph keeps the previous component's metadata from carrying over;
		// hasNoMetadata then turns an empty result into null.
		subgraph = new Subgraph();
		loadJob(jobUrl);
		return hasNoMetadata(subgraph) ? null : subgraph;
	}

	/**
	 * A sandbox URL names its own sandbox; any other URL is read as a path inside the default
	 * sandbox.
	 */
	private void loadJob(String url) {
		if (SandboxUrlUtils.isSandboxUrl(url))
			loadSandboxJob(url);
		else
			loadJobFile(defaultSandbox, url);
	}

	private void loadSandboxJob(String url) {
		String sandbox = SandboxUrlUtils.getSandboxCode(url);
		String path = SandboxUrlUtils.getRelativeUrl(url);
		loadJobFile(sandbox, path);
	}

	/**
	 * sandboxCode and jobPath are set before parsing because resolveIconPath and
	 * loadSubgraphProperties read them. Any exception from parsing or parseGraph is logged at
	 * debug level and swallowed, so fields already set on the subgraph stay and the rest stay
	 * null.
	 */
	private void loadJobFile(String sandbox, String path) {
		sandboxCode = sandbox;
		jobPath = path;
		try {
			document = XmlUtils.parseSandboxDocument(sandboxProvider, user, sandbox, path);
			parseGraph();
		} catch (Exception e) {
			LOG.debug("Job File load failed from the sandbox: " + sandbox + path + ". Skipping this subgraph.");
		}
	}

	/**
	 * Metadata is read only when the document has exactly one Graph element; zero or several leave
	 * the subgraph empty.
	 */
	private void parseGraph() {
		NodeList nodes = document.getElementsByTagName("Graph");
		if (nodes.getLength() == 1) {
			Node node = nodes.item(0);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				applyIconPaths(element);
				applyCategory(element);
			}
		}
	}

	/**
	 * The resolver is built lazily, at most once per graph and only if some icon path holds a
	 * reference, because building it loads graph parameters through a runtime context.
	 */
	private void applyIconPaths(Element element) {
		PropertyRefResolver resolver = null;
		for (String attributeName : ICON_ATTRIBUTES) {
			String attributeValue = element.getAttribute(attributeName);
			String path = attributeValue;

			// no icon specified
			if (StringUtils.isEmpty(path))
				continue;

			// resolve icon fileURL path
			if (PropertyRefResolver.containsProperty(path)) {
				if (resolver == null)
					resolver = createPropertyResolver();
				path = resolver.resolveRef(path);
			}

			// check path after resolving
			if (PropertyRefResolver.containsProperty(path))
				continue;

			// skip plugin paths
			resolveIconPath(attributeName, path);
		}
	}

	/**
	 * Plugin URLs are ignored; a sandbox URL in the icon path overrides the sandbox, otherwise the
	 * path is taken relative to the sandbox holding the job file.
	 */
	private void resolveIconPath(String attributeName, String path) {
		if (PluginDescriptor.isPluginURL(path))
			return;

		String sandbox = sandboxCode;
		if (SandboxUrlUtils.isSandboxUrl(path)) {
			sandbox = SandboxUrlUtils.getSandboxCode(path);
			path = SandboxUrlUtils.getRelativeUrl(path);
		}
		setIconIfExists(attributeName, sandbox, path);
	}

	/**
	 * The icon is recorded only if the item exists for this user; a missing file leaves that icon
	 * null.
	 */
	private void setIconIfExists(String attributeName, String sandboxCode, String path) {
		Storage storage = sandboxProvider.getStorage(sandboxCode, path);
		if (sandboxProvider.getSandboxItem(user, storage, path).exists()) {
			String resolved = joinPath(sandboxCode, path);
			setIconByName(attributeName, resolved);
		}
	}

	private String joinPath(String sandbox, String path) {
		return sandbox + "/" + path.replace(CURRENT_DIR, "");
	}

	/**
	 * DOM getAttribute returns "" for an absent attribute, so both absent and empty leave the
	 * category null.
	 */
	private void applyCategory(Element element) {
		String category = element.getAttribute("category");
		if (!StringUtils.isEmpty(category))
			subgraph.setCategory(category);
	}

	private void setIconByName(String name, String path) {
		switch (name) {
		case "largeIconPath":
			subgraph.setLargeIconPath(path);
			break;
		case "mediumIconPath":
			subgraph.setMediumIconPath(path);
			break;
		case "smallIconPath":
			subgraph.setSmallIconPath(path);
			break;
		}
	}

	/**
	 * If loading the subgraph's parameters throws, an empty resolver is used; references then stay
	 * unresolved and applyIconPaths skips those icons.
	 */
	private PropertyRefResolver createPropertyResolver() {
		PropertyRefResolver resolver;
		try {
			resolver = new PropertyRefResolver(loadSubgraphProperties());
		} catch (Exception e) {
			LOG.debug("Unable to load subgraph properties.");
			resolver = new PropertyRefResolver();
		}
		return resolver;
	}

	/**
	 * Reads parameters from the currently loaded document, using a runtime context built for the
	 * job's sandbox and path.
	 */
	private Properties loadSubgraphProperties() throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, XMLConfigurationException, MalformedURLException {
		Sandbox sandbox = XmlUtils.findSandbox(sandboxCode, sandboxProvider);
		GraphRuntimeContext context = runtimeFactory.createGraphRuntimeContext(sandbox, jobPath);
		return toProperties(GraphParametersLoader.readGraphParameters(document, context));
	}

	/**
	 * All parameter lists are flattened into one Properties; when two parameters share a name, the
	 * one set later wins, which depends on the map's iteration order.
	 */
	private static Properties toProperties(Map<String, List<Parameter>> params) {
		List<Parameter> paramList = new ArrayList<Parameter>();
		params.values().forEach(paramList::addAll);
		Properties properties = new Properties();
		paramList.forEach(p -> properties.setProperty(p.getName(), p.getValue()));
		return properties;
	}

	/**
	 * True only when no icon and no category were set.
	 */
	private boolean hasNoMetadata(Subgraph subgraph) {
		String smallIconPath = subgraph.getSmallIconPath();
		String mediumIconPath = subgraph.getMediumIconPath();
		String largeIconPath = subgraph.getLargeIconPath();
		String category = subgraph.getCategory();
		return smallIconPath == null && mediumIconPath == null && largeIconPath == null && category == null;
	}

}
