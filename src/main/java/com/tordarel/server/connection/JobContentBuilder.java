/*
 * Builds the inspector's JobContent view of a graph job from its XML document, and runs metadata
 * propagation for a job. It reads edges, components with their ports, interface components, notes,
 * parameters, metadata and outlines, and adds file metadata and permissions. Edges are read first
 * because registerEdge fills edgesByComponentId, which assignPorts then merges with the port
 * numbers declared in cached component descriptors. A TransformationGraph is loaded lazily into a
 * field and shared by metadata reading and blocked-component marking, and both public flows free
 * it in a finally block. Each instance holds per-job caches and the sandbox state, so
 * JobContentService creates a new builder for every request.
 */
package com.tordarel.server.connection;

import com.tordarel.markuplanguage.MarkupHtmlFormatter;
import com.tordarel.server.api.inspector.generated.v1.model.AbstractComponent;
import com.tordarel.server.api.inspector.generated.v1.model.Component;
import com.tordarel.server.api.inspector.generated.v1.model.ComponentDescriptor;
import com.tordarel.server.api.inspector.generated.v1.model.ComponentPort;
import com.tordarel.server.api.inspector.generated.v1.model.Edge;
import com.tordarel.server.api.inspector.generated.v1.model.EdgeBendPoint;
import com.tordarel.server.api.inspector.generated.v1.model.EdgePort;
import com.tordarel.server.api.inspector.generated.v1.model.InterfaceComponent;
import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.JobMetadata;
import com.tordarel.server.api.inspector.generated.v1.model.Metadata;
import com.tordarel.server.api.inspector.generated.v1.model.Note;
import com.tordarel.server.api.inspector.generated.v1.model.Parameter;
import com.tordarel.server.api.inspector.generated.v1.model.Permissions;
import com.tordarel.server.api.inspector.generated.v1.model.PortDescriptor;
import com.tordarel.server.api.inspector.generated.v1.model.PortTypeEnum;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationMetadataEdge;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResult;
import com.tordarel.server.api.inspector.generated.v1.model.RichTextNote;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.MetadataPropagationOperation;
import com.tordarel.server.execution.PropagationRequest;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.modelview.MVEdge;
import org.jetel.graph.modelview.MVGraph;
import org.jetel.graph.modelview.MVMetadata;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class JobContentBuilder {

	private static final Logger LOG = LogManager.getLogger(JobContentBuilder.class);

	private static final String NOTE_ELEMENT = "Note";
	private static final String RICH_TEXT_NOTE_ELEMENT = "RichTextNote";
	private static final String EDGE_ELEMENT = "Edge";
	private static final String ID_ATTRIBUTE = "id";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String TEXT_ATTRIBUTE = "text";
	/**
	 * Parameter key that markBlockedComponents writes on components, with the value "blocking",
	 * "blockedKept" or "blockedRemoved".
	 */
	private static final String TRASHIFY_ATTRIBUTE = "trashify";

	private final SandboxManager2 sandboxManager;
	private final TransformationGraphLoader transformationGraphManager;
	private final ExecutionHelper executionHelper;
	/**
	 * Not final because only the run constructor sets it; it stays null for design content, so
	 * getWranglerSubgraphContent needs the run constructor.
	 */
	private JobManager executionManager;
	private final MetadataPropagationOperation metadataPropagationManager;
	private final SecurityService security;

	private final User user;
	private final String sandboxCode;
	/**
	 * The run constructor sets this from the run record, and getJobContent and propagateMetadata
	 * set it from sandboxCode; createJobMetadata and getTransformationGraph read it, so it must be
	 * set before they run.
	 */
	private Sandbox sandbox;
	private final String jobPath;
	private final Long runId; // null == job design, not-null == run content

	/**
	 * Set only by getJobContent. It stays null for wrangler subgraph content, which makes
	 * buildJobContent load plain metadata and skip blocked-component marking.
	 */
	private GraphRuntimeContext graphRuntimeContext;
	private TransformationGraph transformationGraph;
	/**
	 * Set after a graph load throws, so later getTransformationGraph calls return null at once
	 * instead of retrying the load.
	 */
	private boolean graphLoadFailed;

	/**
	 * OUTPUT is the edge's fromNode end and INPUT its toNode end, matching parseEdge and
	 * registerEdge.
	 */
	private static enum PortDirection {
		INPUT, OUTPUT;
	}

	/**
	 * Per-direction map from port number to edge, where a null edge means the port is known from a
	 * descriptor but has no edge.
	 */
	private static class PortEdgeMap {
		// direction -> port number -> edge
		private Map<PortDirection, Map<Integer, Edge>> portEdges = new EnumMap<>(PortDirection.class);

		/**
		 * Both directions get an empty map up front, so addEdge, addPortNumbers and getEdges never
		 * meet a missing direction.
		 */
		public PortEdgeMap() {
			for (PortDirection direction : PortDirection.values()) {
				portEdges.put(direction, new HashMap<>());
			}
		}

		/**
		 * A second edge on the same direction and port number replaces the first.
		 */
		public void addEdge(PortDirection direction, Integer portNumber, Edge edge) {
			portEdges.get(direction).put(portNumber, edge);
		}

		/**
		 * Stores null edges, so the numbers appear as unconnected ports until real edges are laid
		 * over them in buildPorts.
		 */
		public void addPortNumbers(PortDirection direction, Collection<Integer> portNumbers) {
			for (Integer portNumber : portNumbers) {
				portEdges.get(direction).put(portNumber, null);
			}
		}

		public Map<Integer, Edge> getEdges(PortDirection direction) {
			return portEdges.get(direction);
		}
	}

	// cache of component's ports edges of the same type
	// key: component type
	private final Map<String, PortEdgeMap> portCacheByType = new HashMap<>();

	// key: component id, value: component's ports edges
	private final Map<String, PortEdgeMap> edgesByComponentId = new HashMap<>();

	// key: component type
	private final Map<String, ComponentDescriptor> descriptorsByType = new HashMap<>();

	/**
	 * Constructor for job design content.
	 */
	public JobContentBuilder(SandboxManager2 sandboxManager,
			TransformationGraphLoader transformationGraphManager, ExecutionHelper executionHelper,
			MetadataPropagationOperation metadataPropagationManager, SecurityService security, User user, String sandboxCode, String jobPath) {
		// Design content: the sandbox is resolved later from sandboxCode, and executionManager
		// stays null.
		this.sandboxManager = sandboxManager;
		this.transformationGraphManager = transformationGraphManager;
		this.executionHelper = executionHelper;
		this.metadataPropagationManager = metadataPropagationManager;
		this.security = security;
		this.user = user;
		this.sandboxCode = sandboxCode;
		this.jobPath = jobPath;

		// A null runId marks design content rather than run content.
		this.runId = null;
	}

	/**
	 * Constructor for job run content.
	 */
	public JobContentBuilder(SandboxManager2 sandboxManager,
			TransformationGraphLoader transformationGraphManager, ExecutionHelper executionHelper,
			JobManager executionManager, MetadataPropagationOperation metadataPropagationManager,
			SecurityService security, User user, RunRecord runRecord) {
		// Run content: sandbox, sandbox code and job path all come from the run record.
		this.sandboxManager = sandboxManager;
		this.transformationGraphManager = transformationGraphManager;
		this.executionHelper = executionHelper;
		this.executionManager = executionManager;
		this.metadataPropagationManager = metadataPropagationManager;
		this.security = security;
		this.user = user;

		this.runId = runRecord.getId();
		this.sandbox = runRecord.getSandbox();
		this.sandboxCode = runRecord.getSandboxCode();
		this.jobPath = runRecord.getJobFile();
	}

	/**
	 * Resolves the sandbox, creates the runtime context and parses the job file from the sandbox,
	 * then builds the content. Sandbox-not-found exceptions pass through unchanged, and anything
	 * else is wrapped with the "sandbox@path" label.
	 */
	public JobContent getJobContent() {
		try {
			sandbox = XmlUtils.findSandbox(sandboxCode, sandboxManager);
			graphRuntimeContext = executionHelper.createGraphRuntimeContext(sandbox, jobPath);
			Document document = XmlUtils.parseSandboxDocument(sandboxManager, user, sandboxCode, jobPath);
			return buildJobContent(document);
		} catch(SandboxItemNotFoundException | SandboxNotFoundException e) {
			throw e;
		} catch(Exception e) {
			throw new CloverServerException(String.format("Unable to create job content of '%s@%s'", sandboxCode, jobPath), e);
		}
	}

	/**
	 * Parses the run's stored job document through executionManager and runId, so it needs the run
	 * constructor. graphRuntimeContext stays null, so the build uses plain metadata and skips
	 * blocked marking. CloverServerException passes through, and anything else is wrapped with the
	 * runId.
	 */
	public JobContent getWranglerSubgraphContent() {
		try {
			Document document = XmlUtils.parseJobDocument(executionManager, user, runId);
			return buildJobContent(document);
		} catch(CloverServerException e) {
			throw e;
		} catch(Exception e) {
			throw new CloverServerException(String.format("Unable to create wrangler subgraph content for runId '%s'", runId), e);
		}
	}

	/**
	 * Processes the contents of the graph document into a job content.
	 *
	 * @param document the graph document
	 */
	private JobContent buildJobContent(Document document) throws ReflectiveOperationException, XMLConfigurationException, IOException {
		// The finally block frees the lazily loaded graph on success and on any exception thrown
		// during the build.
		try
		{
			JobContent jobContent = new JobContent();

			Map<String, String> graphAttrs = readGraphAttributes(document);

			// Must run before assignPorts, because it fills edgesByComponentId, which buildPorts
			// reads.
			List<Edge> edges = readEdges(document);

			List<Component> components = null;
			List<InterfaceComponent> interfaces = null;
			GraphNodeParser.ParseResult parseResult = GraphNodeParser.parse(document);
			components = parseResult.getComponents();
			// Only regular components get port lists; interface components do not.
			for (Component comp : components) {
				assignPorts(comp);
			}
			interfaces = parseResult.getInterfaceComponents();
			// Both lists add to descriptorsByType, and that one map becomes the content's
			// descriptors.
			loadDescriptors(components);
			loadDescriptors(interfaces);

			List<Note> notes = readNotes(document);
			List<RichTextNote> richTextNotes = readRichTextNotes(document);

			JobMetadata jobMetadata = createJobMetadata();

			Map<String, List<Parameter>> parameters = GraphParametersLoader.readGraphParameters(document, graphRuntimeContext);
			// build map of parameters to resolve outlines
			Properties propertyMap = collectParameters(parameters);

			// Each outline receives the flattened parameters, so parameter references in the
			// document can be resolved.
			List connections = ConnectionOutline.createOutline(document, graphRuntimeContext, propertyMap);
			List lookupTables = LookupTableOutline.listLookupTables(document, graphRuntimeContext, propertyMap);
			List dictionaries = DictionaryOutlineBuilder.build(document, graphRuntimeContext, propertyMap);
			List sequences = SequenceOutline.listSequences(document, graphRuntimeContext, propertyMap);

			SubgraphLoader.attachSubgraphs(parameters, components, user, sandboxCode, executionHelper, sandboxManager);

			jobContent.setJobMetadata(jobMetadata);
			jobContent.setJobAttributes(graphAttrs);
			jobContent.setComponents(components);
			jobContent.setInterfaceComponents(interfaces);
			jobContent.setEdges(edges);
			jobContent.setNotes(notes);
			jobContent.setRichTextNotes(richTextNotes);
			jobContent.setDescriptors(descriptorsByType);
			jobContent.setParameters(parameters);
			if (graphRuntimeContext == null) {
				// without a runtime context only plain metadata nodes can be loaded
				List<Metadata> metadata = new MetadataLoader().toMetadataList(document, null);
				jobContent.setMetadata(metadata);
			} else {
				// This may trigger the lazy graph load; if the load fails, the metadata list is
				// empty.
				List<Metadata> metadata = readMetadata(document);
				jobContent.setMetadata(metadata);
			}
			jobContent.setConnections(connections);
			jobContent.setLookupTables(lookupTables);
			jobContent.setDictionaries(dictionaries);
			jobContent.setSequences(sequences);
			
			// Reuses the graph already loaded by readMetadata, if any, since both go through
			// getTransformationGraph.
			if (graphRuntimeContext != null) {
				markBlockedComponents(components);
			}

			return jobContent;
		} finally {
			transformationGraphManager.freeGraph(transformationGraph);
		}
	}

	// reads map of parameters to resolve outlines
	private static Properties collectParameters(Map<String, List<Parameter>> parameters) {
		// putIfAbsent makes the first value seen for a name win across the parameter groups, in
		// the iteration order of the groups map.
		Properties propertyMap = new Properties();
		for (List<Parameter> graphParameters : parameters.values()) {
			for (Parameter parameter : graphParameters) {
				propertyMap.putIfAbsent(parameter.getName(), parameter.getValue());
			}
		}
		return propertyMap;
	}

	/**
	 * Matches graph nodes to components by their id parameter. Each blocking node is tagged
	 * "blocking". Each node it blocks is tagged "blockedKept" if the graph keeps it, otherwise
	 * "blockedRemoved". Example: with A blocking {B, C} and kept {B}, A is "blocking", B is
	 * "blockedKept" and C is "blockedRemoved". A node that appears in several entries keeps the
	 * tag written last.
	 */
	private void markBlockedComponents(List<Component> components) {
		TransformationGraph graph = getTransformationGraph();
		if (graph == null) return;
	    Map<Node, Set<Node>> blocking = graph.getBlockingComponentsInfo();
	    if (blocking == null || blocking.isEmpty()) {
	    	return;
    	}
		Map<String, Component> componentsById = new HashMap<>();
	    for (Component comp : components) {
	    	// If two components share an id, the later one in the list wins.
	    	componentsById.put(comp.getParameters().get(ID_ATTRIBUTE), comp);
	    }
	    // Ids of blocked nodes that the graph keeps; this is empty when the graph reports none.
	    final Set<String> keep;
	    if (graph.getKeptBlockedComponents() != null) {
	    	keep = graph.getKeptBlockedComponents().stream().map(n -> n.getId()).collect(Collectors.toSet());
	    } else {
	    	keep = Collections.emptySet();
	    }
	    for (Map.Entry<Node, Set<Node>> entry : blocking.entrySet()) {
	    	// mark blocking components
			final Component blockingComponent = componentsById.get(entry.getKey().getId());
			blockingComponent.getParameters().put(TRASHIFY_ATTRIBUTE, "blocking");
			for (Node node : entry.getValue()) {
				// mark blocked components
				final Component blockedComponent = componentsById.get(node.getId());
				if (keep.contains(blockedComponent.getParameters().get(ID_ATTRIBUTE))) {
					blockedComponent.getParameters().put(TRASHIFY_ATTRIBUTE, "blockedKept");
				} else {
					blockedComponent.getParameters().put(TRASHIFY_ATTRIBUTE, "blockedRemoved");
				}
			}
		}
	}

	/**
	 * Reads the job XML text and starts an asynchronous propagation operation on it. It then waits
	 * up to ten minutes (600000 ms) for the result. An error response, a missing result or any
	 * exception other than sandbox-not-found produces a response carrying an error message instead
	 * of a thrown exception.
	 */
	public PropagationResponse propagateMetadata() {
		PropagationResponse propagationResponse = new PropagationResponse();
		try {
			String graphContent = XmlUtils.readSandboxFileContent(sandboxManager, user, sandboxCode, jobPath);
			sandbox = XmlUtils.findSandbox(sandboxCode, sandboxManager);
			Response promiseResponse = metadataPropagationManager.startOperation(user, sandbox, jobPath, new PropagationRequest(graphContent));
			// The start response's bean is the operation id used to fetch the result.
			Long operationId = (Long) promiseResponse.getBean();
			Response response = metadataPropagationManager.getOperationResult2(operationId, TimeUnit.MINUTES.toMillis(10));
			if (response.getType() == Response.ResponseType.error) {
				LOG.error("Metadata propagation failed for '{}@{}': {}", sandboxCode, jobPath, response.getErrorMessages());
				propagationResponse.setError("Metadata propagation failed.");
			} else if (response.getBean() != null && ((AsyncOperationResult)response.getBean()).getOperationResult() != null) {
				MetadataPropagationResult result = (MetadataPropagationResult) ((AsyncOperationResult)response.getBean()).getOperationResult();
				propagationResponse.setResult(toPropagationResult(result));
			} else {
				LOG.error("Metadata propagation failed for '{}@{}', operation result not found", sandboxCode, jobPath);
				propagationResponse.setError("Metadata propagation failed.");
			}
		} catch (SandboxItemNotFoundException | SandboxNotFoundException e) {
			throw e;
		} catch (Exception e) {
			String message = ExceptionUtils.getMessage(e);
			LOG.error("Metadata propagation failed for '{}@{}': {}", sandboxCode, jobPath, message);
			propagationResponse.setError(message);
		} finally {
			transformationGraphManager.freeGraph(transformationGraph);
		}
		return propagationResponse;
	}
	
	/**
	 * Keys each edge that has implicit metadata by its edge id. Metadata owned directly by the
	 * root graph and not derived is referenced by its plain id. Any other metadata is referenced
	 * by its unique id, flagged as custom and converted in full into customMetadata under that
	 * same unique id. Edges sharing one unique id therefore share one customMetadata entry.
	 */
	private PropagationResult toPropagationResult(MetadataPropagationResult result) {
		MVGraph rootGraph = result.getRootMVGraph();
		PropagationResult propagationResult = new PropagationResult();
		Map<String, PropagationMetadataEdge> edges = new HashMap<>();
		propagationResult.setEdges(edges);
		Map<String, Metadata> customMetadata = new HashMap<>();
		propagationResult.setCustomMetadata(customMetadata);
		for (MVEdge edge : result.getMVEdges().values()) {
			PropagationMetadataEdge metaEdge = new PropagationMetadataEdge();
			metaEdge.setEdgeId(edge.getId());
			// edges without implicit metadata are left out of the result
			if (edge.hasImplicitMetadata()) {
				MVMetadata mvMeta = edge.getImplicitMetadata();
				if (mvMeta.getParent() == rootGraph && !mvMeta.isDerived()) {
					metaEdge.setMetadataId(mvMeta.getId());
				} else {
					metaEdge.setMetadataId(mvMeta.getUniqueId());
					metaEdge.setCustomMetadata(true);
					Metadata meta = MetadataConverter.toMetadata(mvMeta.getId(), mvMeta.getModel(), null);
					customMetadata.put(mvMeta.getUniqueId(), meta);
				}
				edges.put(edge.getId(), metaEdge);
			}
		}
		return propagationResult;
	}

	/**
	 * @return the jobMetadata
	 */
	private JobMetadata createJobMetadata() {
		// Needs the sandbox field set, since the last-modified lookup and the permission checks
		// both use it.
		JobMetadata metadata = new JobMetadata();
		metadata.setSandbox(sandboxCode);
		metadata.setGraphFile(jobPath);
		BigDecimal lastModified = getFileLastModified();
		metadata.setFileLastModified(lastModified);
		Permissions permissions = createPermissions();
		metadata.setPermissions(permissions);
		return metadata;
	}

	/**
	 * @return the file last modified
	 */
	private BigDecimal getFileLastModified() {
		SandboxItem sandboxItem = sandboxManager.getSandboxItem(user, sandbox, jobPath);
		// Null when the sandbox item does not exist; otherwise the item's last-modified value as a
		// BigDecimal.
		return sandboxItem.exists() ? BigDecimal.valueOf(sandboxItem.getLastModified()) : null;
	}

	/**
	 * @return permissions for job file and data
	 */
	private Permissions createPermissions() {
		Permissions permissions = new Permissions();
		// Execute permission is checked on the sandbox, while debug-data permission is a
		// user-level operation permission.
		permissions.setExecPermission(security.hasSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox));
		permissions.setDebugDataPermission(user.hasPermission(Operation.view_debug_data));
		return permissions;
	}

	private List<Edge> readEdges(Document document) {
		List<Edge> edges = new ArrayList<>();
		NodeList edgeElementNodes = document.getElementsByTagName(EDGE_ELEMENT);
		for (int i=0; i<edgeElementNodes.getLength(); i++) {
			org.w3c.dom.Node edgeElementNode = edgeElementNodes.item(i);
			if (edgeElementNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
				continue;

			Edge edge = parseEdge(edgeElementNode);
			edges.add(edge);
			// Each edge is registered twice: as an OUTPUT port of its fromNode component and as an
			// INPUT port of its toNode component.
			registerEdge(edge, PortDirection.OUTPUT);
			registerEdge(edge, PortDirection.INPUT);
		}
		return edges;
	}

	/**
	 * Looks up each component type once and caches its descriptor. Types with no descriptor are
	 * not cached, so they are looked up again for every component of that type.
	 */
	private void loadDescriptors(List<? extends AbstractComponent> components) {
		for (AbstractComponent component : components) {
			String componentType = component.getParameters().get(TYPE_ATTRIBUTE);
			if (!descriptorsByType.containsKey(componentType)) {
				ComponentDescriptor descriptor = getDescriptor(componentType);
				if (descriptor != null) {
					descriptorsByType.put(componentType, descriptor);
				}
			}
		}
	}

	private Map<String, String> readGraphAttributes(Document document) {
		Map<String, String> graphAttrs = new HashMap<>();
		NodeList graphNodes = document.getElementsByTagName("Graph");
		// Only the first Graph element's attributes are read; without one, the map is empty.
		if (graphNodes.getLength() >= 1) {
			org.w3c.dom.Node graphNode = graphNodes.item(0);
			NamedNodeMap namedNodeMap = graphNode.getAttributes();
			populateAttributes(graphAttrs, namedNodeMap);
		}
		return graphAttrs;
	}

	private List<RichTextNote> readRichTextNotes(Document document) {
		List<RichTextNote> notes = new ArrayList<>();
		MarkupHtmlFormatter markupHtmlFormatter = new MarkupHtmlFormatter();
		NodeList noteNodes = document.getElementsByTagName(RICH_TEXT_NOTE_ELEMENT);
		for (int i=0; i<noteNodes.getLength(); i++) {
			org.w3c.dom.Node noteNode = noteNodes.item(i);

			RichTextNote noteObject = new RichTextNote();

			NamedNodeMap namedNodeMap = noteNode.getAttributes();
			// Every XML attribute whose name matches a bean property is copied onto the note.
			populateAttributes(noteObject, namedNodeMap);

			Map<String, String> attrMap = XmlUtils.readAttributeMap(noteNode);
			String unescapedText = attrMap.get(TEXT_ATTRIBUTE);
			// The text attribute is replaced by its HTML fragment, so the HTML overrides any raw
			// text copied by populateAttributes.
			String formattedText = markupHtmlFormatter.getHtmlFragment(unescapedText);
			noteObject.setText(formattedText);

			notes.add(noteObject);
		}
		return notes;
	}

	private List<Note> readNotes(Document document) {
		List<Note> notes = new ArrayList<>();
		NodeList noteNodes = document.getElementsByTagName(NOTE_ELEMENT);
		for (int i=0; i<noteNodes.getLength(); i++) {
			org.w3c.dom.Node noteNode = noteNodes.item(i);

			Note noteObject = new Note();

			NamedNodeMap namedNodeMap = noteNode.getAttributes();
			populateAttributes(noteObject, namedNodeMap);

			Map<String, String> attrMap = XmlUtils.readAttributeMap(noteNode);
			String text = attrMap.get(TEXT_ATTRIBUTE);
			// Sets text explicitly from the attribute map after the bean population.
			noteObject.setText(text);

			notes.add(noteObject);
		}
		return notes;
	}

	private void assignPorts(Component component) {
		component.setOutputPorts(buildPorts(component, PortDirection.OUTPUT));
		component.setInputPorts(buildPorts(component, PortDirection.INPUT));
	}

	/**
	 * Starts from the type's descriptor ports (single ports with numeric names, no edges), then
	 * lays the component's real edges over them. The TreeMap orders ports by number. Example: a
	 * descriptor with outputs 0 and 1 and edges on outputs 1 and 3 gives ports 0 (no edge), 1 and
	 * 3. A type without a descriptor gives only its connected ports.
	 */
	private List<ComponentPort> buildPorts(Component component, PortDirection direction) {
		Object componentId = component.getParameters().get(ID_ATTRIBUTE);
		String componentType = component.getParameters().get(TYPE_ATTRIBUTE);

		// apply ports' edges of the same type
		Map<Integer, Edge> portEdges = new TreeMap<>();
		PortEdgeMap portEdgesByType = portCacheByType.get(componentType);
		if (portEdgesByType == null) {
			portEdgesByType = buildPortEdgeMap(getDescriptor(componentType));
			if (portEdgesByType != null) {
				portCacheByType.put(componentType, portEdgesByType);
			}
		}
		if (portEdgesByType != null) {
			// Copies into a fresh TreeMap, so the cached per-type map keeps only null edges and is
			// shared safely across components.
			portEdges.putAll(portEdgesByType.getEdges(direction));
		}

		// apply component's ports' edges
		if (edgesByComponentId.containsKey(componentId)) {
			// Applied after the type defaults, so real edges replace the null placeholders for the
			// same port numbers.
			portEdges.putAll(edgesByComponentId.get(componentId).getEdges(direction));
		}

		List<ComponentPort> ports = new ArrayList<>();
		for (Map.Entry<Integer, Edge> entry : portEdges.entrySet()) {
			ComponentPort portObject = new ComponentPort();
			portObject.setNumber(entry.getKey());
			if (entry.getValue() != null) {
				portObject.setEdgeId(entry.getValue().getId());
			}
			ports.add(portObject);
		}

		return ports;
	}

	private PortEdgeMap buildPortEdgeMap(ComponentDescriptor descriptor) {
		// Returning null tells buildPorts not to cache anything for this type.
		if (descriptor == null) {
			return null;
		}

		PortEdgeMap portEdgeMap = new PortEdgeMap();

		Set<Integer> outputs = collectPortNumbers(descriptor.getOutputPorts());
		portEdgeMap.addPortNumbers(PortDirection.OUTPUT, outputs);

		Set<Integer> inputs = collectPortNumbers(descriptor.getInputPorts());
		portEdgeMap.addPortNumbers(PortDirection.INPUT, inputs);

		return portEdgeMap;
	}

	private Set<Integer> collectPortNumbers(List<PortDescriptor> ports) {
		Set<Integer> numbers = new HashSet<>();
		for (PortDescriptor port : ports) {
			// Keeps only SINGLEPORT ports whose name parses as a number; a port named "0" becomes
			// port 0, and other ports are ignored.
			if (port.getPortType() == PortTypeEnum.SINGLEPORT && NumberUtils.isCreatable(port.getName())) {
				numbers.add(NumberUtils.createInteger(port.getName()));
			}
		}
		return numbers;
	}

	private Edge parseEdge(org.w3c.dom.Node edgeElementNode) {
		Element edgeElement = (Element) edgeElementNode;

		Edge edge = new Edge();
		// A missing attribute gives an empty string here, as DOM getAttribute does.
		edge.setId(edgeElement.getAttribute(ID_ATTRIBUTE));
		edge.setMetadataId(edgeElement.getAttribute("metadata"));

		edge.setOutput(parseEdgePort(edgeElement, "fromNode"));
		edge.setInput(parseEdgePort(edgeElement, "toNode"));

		String guiRouter = edgeElement.getAttribute("guiRouter");
		String guiBendpoints = edgeElement.getAttribute("guiBendpoints");
		// Bendpoints are parsed only for manual routing, from the form "x:y|x:y"; for example,
		// "100:20|100:80" gives (100,20) and (100,80). Any parse error is logged and leaves the
		// bendpoints unset, since the list is assigned only after the loop.
		if ("Manual".equals(guiRouter) && !UnicodeBlanks.isBlank(guiBendpoints)) {
			try {
				List<EdgeBendPoint> bendpoints = new ArrayList<>();
				String[] split = guiBendpoints.split("\\|");
				for (String pair : split) {
					String[] xy = pair.split(":");
					EdgeBendPoint bendpoint = new EdgeBendPoint();
					bendpoint.setX(Integer.valueOf(xy[0]));
					bendpoint.setY(Integer.valueOf(xy[1]));
					bendpoints.add(bendpoint);
				}
				edge.setBendpoints(bendpoints);
			} catch (Exception e) {
				LOG.error("Unable to parse guiBendpoints: " + guiBendpoints, e);
			}
		}

		return edge;
	}

	private EdgePort parseEdgePort(Element edgeElement, String attrName) {
		String attrValue = edgeElement.getAttribute(attrName);
		// Expects "componentId:portNumber", so "Reader0:1" gives component Reader0 and port 1. A
		// value without a colon or with a non-numeric port throws, which aborts the whole build.
		String[] value = attrValue.split(":");
		int number = Integer.parseInt(value[1]);
		String componentId = value[0];

		EdgePort edgePort = new EdgePort();
		edgePort.setNumber(number);
		edgePort.setComponentId(componentId);

		return edgePort;
	}

	private void registerEdge(Edge edge, PortDirection direction) {
		EdgePort port = (direction == PortDirection.INPUT) ? edge.getInput() : edge.getOutput();
		// Creates the component's PortEdgeMap on first use and files the edge under the direction
		// and port number at this end.
		edgesByComponentId.computeIfAbsent(port.getComponentId(), s -> new PortEdgeMap()).addEdge(direction, port.getNumber(), edge);
	}

	private void populateAttributes(Object object, NamedNodeMap namedNodeMap) {
		Map<String, String> attrMap = toAttributeMap(namedNodeMap);
		if (attrMap != null) {
			try {
				// Sets the bean properties whose names match the attribute names. A failure is
				// only logged, so the object may be partly filled.
				BeanUtils.populate(object, attrMap);
			} catch (Exception e) {
				LOG.error("Unable to populate attributes", e);
			}
		}
	}

	private Map<String, String> toAttributeMap(NamedNodeMap namedNodeMap) {
		// Nodes without attributes give null, and populateAttributes then does nothing.
		if (namedNodeMap != null) {
			Map<String, String> attrMap = new HashMap<>();
			for (int i=0; i<namedNodeMap.getLength(); i++) {
				org.w3c.dom.Node attrNode = namedNodeMap.item(i);
				attrMap.put(attrNode.getNodeName(), attrNode.getNodeValue());
			}
			return attrMap;
		}
		return null;
	}

	private ComponentDescriptor getDescriptor(String componentType) {
		// Null for a type that is not in the registry.
		return DescriptorRegistry.getComponentDescriptors().get(componentType);
	}

	private List<Metadata> readMetadata(Document document) {
		MetadataLoader metadataLoader = new MetadataLoader();
		TransformationGraph graph = getTransformationGraph();
		// A null graph means the load failed or returned nothing, and then no metadata is
		// reported.
		if (graph != null) {
			return metadataLoader.toMetadataList(document, graph);			
		} else {
			LOG.warn("Invalid job '{}@{}', metadata cannot be obtained.", sandboxCode, jobPath);
			return Collections.emptyList();
		}
	}

	private TransformationGraph getTransformationGraph() {
		if (transformationGraph == null && !graphLoadFailed) {
			try {
				// Uses its own runtime context with strict factorization and metadata propagation
				// turned off, and loads the graph under the current user.
				GraphRuntimeContext runtimeContext = executionHelper.createGraphRuntimeContext(sandbox, jobPath);
				runtimeContext.setStrictGraphFactorization(false);
				runtimeContext.setMetadataPropagation(false);
				transformationGraph = transformationGraphManager.loadGraphAsUser(user, sandbox, jobPath, runtimeContext);
			} catch (Exception e) {
				LOG.warn(String.format("Unable to create transformation graph for '%s@%s'", sandboxCode, jobPath), e);
				graphLoadFailed = true;
			}
		}
		return transformationGraph;
	}

}
