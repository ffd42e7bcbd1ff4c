// Stand-in for the ETL engine's transformation graph: a job loaded from its file, with its parameters, metadata,
// dictionary, connections and its phases of components joined by edges.
package org.jetel.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetel.database.IConnection;
import org.jetel.enums.EnabledEnum;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RestJobResponseStatus;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.metadata.DataRecordMetadata;

public class TransformationGraph extends GraphElement {

	public static final String DEFAULT_GRAPH_ID = "DEFAULT_GRAPH_ID";

	private String description;
	private String category;
	private String executionLabel;
	private String outputFormat;
	private JobType staticJobType = JobType.DEFAULT;
	private final TreeMap<Integer, Phase> phases = new TreeMap<>();
	private final Map<String, Edge> edges = new LinkedHashMap<>();
	private final Map<String, DataRecordMetadata> dataRecordMetadata = new LinkedHashMap<>();
	private final Map<String, IConnection> connections = new LinkedHashMap<>();
	private final Map<String, String> jobConfigProperties = new LinkedHashMap<>();
	private GraphParameters graphParameters = new GraphParameters();
	private final Dictionary dictionary = new Dictionary();
	private EndpointSettings endpointSettings;
	private RestJobResponseStatus restJobResponseStatus;
	private GraphRuntimeContext initialRuntimeContext;
	private GraphRuntimeContext runtimeContext;
	private final ConfigurationStatus preCheckConfigStatus = new ConfigurationStatus();
	private MetadataPropagationResult metadataPropagationResult;
	private volatile boolean initialized;

	public TransformationGraph() {
		this(DEFAULT_GRAPH_ID);
	}

	public TransformationGraph(String id) {
		super(id);
		setGraph(this);
	}

	// --- descriptive data ---

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getExecutionLabel() {
		return executionLabel;
	}

	public void setExecutionLabel(String executionLabel) {
		this.executionLabel = executionLabel;
	}

	/** The job type declared by the job file. */
	public JobType getStaticJobType() {
		return staticJobType;
	}

	public void setStaticJobType(JobType staticJobType) {
		this.staticJobType = staticJobType;
	}

	/** The type the graph runs as: the runtime context's, else the declared one. */
	public JobType getJobType() {
		GraphRuntimeContext context = getRuntimeContext();
		return context != null && context.getJobType() != null ? context.getJobType() : staticJobType;
	}

	public Map<String, String> getJobConfigProperties() {
		return jobConfigProperties;
	}

	// --- runtime context ---

	public GraphRuntimeContext getRuntimeContext() {
		return runtimeContext != null ? runtimeContext : initialRuntimeContext;
	}

	public void setRuntimeContext(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	public GraphRuntimeContext getInitialRuntimeContext() {
		return initialRuntimeContext;
	}

	public void setInitialRuntimeContext(GraphRuntimeContext initialRuntimeContext) {
		this.initialRuntimeContext = initialRuntimeContext;
	}

	public IAuthorityProxy getAuthorityProxy() {
		GraphRuntimeContext context = getRuntimeContext();
		return context != null ? context.getAuthorityProxy() : IAuthorityProxy.getDefaultProxy();
	}

	// --- parameters, dictionary, metadata, connections ---

	public GraphParameters getGraphParameters() {
		return graphParameters;
	}

	public void setGraphParameters(GraphParameters graphParameters) {
		this.graphParameters = graphParameters;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void addDataRecordMetadata(DataRecordMetadata metadata) throws GraphConfigurationException {
		String id = metadata.getId() != null ? metadata.getId() : metadata.getName();
		if (id == null) {
			throw new GraphConfigurationException("Metadata without id or name");
		}
		dataRecordMetadata.put(id, metadata);
		metadata.setGraph(this);
	}

	public DataRecordMetadata getDataRecordMetadata(String id) {
		return dataRecordMetadata.get(id);
	}

	public Map<String, DataRecordMetadata> getDataRecordMetadata() {
		return Collections.unmodifiableMap(dataRecordMetadata);
	}

	public void addConnection(IConnection connection) {
		connections.put(connection.getId(), connection);
	}

	public IConnection getConnection(String id) {
		return connections.get(id);
	}

	/** The ids of the graph's connections. */
	public Iterator<String> getConnections() {
		return Collections.unmodifiableSet(connections.keySet()).iterator();
	}

	// --- data service settings ---

	public EndpointSettings getEndpointSettings() {
		return endpointSettings;
	}

	public void setEndpointSettings(EndpointSettings endpointSettings) {
		this.endpointSettings = endpointSettings;
	}

	public RestJobResponseStatus getRestJobResponseStatus() {
		return restJobResponseStatus;
	}

	public void setRestJobResponseStatus(RestJobResponseStatus restJobResponseStatus) {
		this.restJobResponseStatus = restJobResponseStatus;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public Node getRestJobOutputComponent() {
		return findNodeOfType("RESTJOB_OUTPUT");
	}

	public Node getSubgraphInputComponent() {
		return findNodeOfType("SUBGRAPH_INPUT");
	}

	public Node getSubgraphOutputComponent() {
		return findNodeOfType("SUBGRAPH_OUTPUT");
	}

	private Node findNodeOfType(String type) {
		for (Node node : getNodes().values()) {
			if (type.equalsIgnoreCase(node.getType())) {
				return node;
			}
		}
		return null;
	}

	// --- structure ---

	/** Adds a phase; an existing phase of the same number is kept and returned. */
	public Phase addPhase(Phase phase) {
		Phase existing = phases.get(phase.getPhaseNum());
		if (existing != null) {
			return existing;
		}
		phases.put(phase.getPhaseNum(), phase);
		phase.setGraph(this);
		return phase;
	}

	public Phase getPhase(int phaseNum) {
		return phases.get(phaseNum);
	}

	public void removePhase(Phase phase) throws GraphConfigurationException {
		if (phases.get(phase.getPhaseNum()) != phase) {
			throw new GraphConfigurationException("Phase " + phase.getPhaseNum() + " is not part of graph " + getId());
		}
		phases.remove(phase.getPhaseNum());
		for (Edge edge : phase.getEdges().values()) {
			edges.remove(edge.getId());
		}
	}

	/** The phases in the order of their numbers. */
	public Collection<Phase> getPhases() {
		return Collections.unmodifiableCollection(phases.values());
	}

	/** All components of all phases, by id. */
	public Map<String, Node> getNodes() {
		Map<String, Node> all = new LinkedHashMap<>();
		for (Phase phase : phases.values()) {
			all.putAll(phase.getNodes());
		}
		return all;
	}

	public Map<String, Edge> getEdges() {
		return Collections.unmodifiableMap(edges);
	}

	/** Registers edges whose ends are already connected; each belongs to its writer's phase. */
	public void addAllEdges(List<Edge> toAdd) throws GraphConfigurationException {
		for (Edge edge : toAdd) {
			addEdge(edge);
		}
	}

	public void addEdge(Edge edge) throws GraphConfigurationException {
		if (edge.getWriter() == null || edge.getReader() == null) {
			throw new GraphConfigurationException("Edge " + edge.getId() + " is not connected on both ends");
		}
		if (edges.containsKey(edge.getId()) && edges.get(edge.getId()) != edge) {
			throw new GraphConfigurationException("Duplicate edge id " + edge.getId());
		}
		edges.put(edge.getId(), edge);
		edge.setGraph(this);
		Phase phase = edge.getWriter().getPhase();
		if (phase != null) {
			phase.addEdge(edge);
		}
	}

	void removeEdge(Edge edge) {
		edges.remove(edge.getId());
	}

	// --- analysis ---

	/**
	 * Disabled components block everything downstream of them: for each disabled component, the
	 * enabled components reachable from its outputs.
	 */
	public Map<Node, Set<Node>> getBlockingComponentsInfo() {
		Map<Node, Set<Node>> result = new LinkedHashMap<>();
		for (Node node : getNodes().values()) {
			if (node.getEnabled() != EnabledEnum.DISABLED && node.getEnabled() != EnabledEnum.NEVER_RUNNABLE) {
				continue;
			}
			Set<Node> blocked = new LinkedHashSet<>();
			Deque<Node> todo = new ArrayDeque<>();
			todo.add(node);
			while (!todo.isEmpty()) {
				Node current = todo.poll();
				for (OutputPort port : current.getOutPorts()) {
					Node reader = port.getReader();
					if (reader != null && reader != node && blocked.add(reader)) {
						todo.add(reader);
					}
				}
			}
			blocked.removeIf(n -> n.getEnabled() == EnabledEnum.DISABLED);
			if (!blocked.isEmpty()) {
				result.put(node, blocked);
			}
		}
		return result;
	}

	/** Blocked components that run anyway: those passed through rather than disabled. */
	public Collection<Node> getKeptBlockedComponents() {
		List<Node> kept = new ArrayList<>();
		for (Set<Node> blocked : getBlockingComponentsInfo().values()) {
			for (Node node : blocked) {
				if (node.getEnabled() == EnabledEnum.PASS_THROUGH && !kept.contains(node)) {
					kept.add(node);
				}
			}
		}
		return kept;
	}

	public MetadataPropagationResult getMetadataPropagationResult() {
		if (metadataPropagationResult == null) {
			metadataPropagationResult = MetadataPropagationResult.propagate(this);
		}
		return metadataPropagationResult;
	}

	/** Problems found while the graph was read, reported again by every check. */
	public ConfigurationStatus getPreCheckConfigStatus() {
		return preCheckConfigStatus;
	}

	/**
	 * Checks the graph: problems found while reading it, unconnected edges, edges without
	 * metadata, required parameters without a value and each component's own check.
	 */
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		ConfigurationStatus result = status == null ? new ConfigurationStatus() : status;
		for (org.jetel.exception.ConfigurationProblem problem : preCheckConfigStatus) {
			result.add(problem);
		}
		for (Edge edge : edges.values()) {
			if (edge.getWriter() == null || edge.getReader() == null) {
				result.addError(edge, null, "Edge " + edge.getId() + " is not connected on both ends.");
			} else if (edge.getMetadata() == null && getMetadataPropagationResult().getMVEdges().get(edge.getId()) != null
					&& !getMetadataPropagationResult().getMVEdges().get(edge.getId()).hasImplicitMetadata()) {
				result.addError(edge, null, "Edge " + edge.getId() + " has no metadata.");
			}
		}
		for (GraphParameter parameter : graphParameters.getAllGraphParameters()) {
			if (parameter.isRequired() && (parameter.getValueRaw() == null || parameter.getValueRaw().isEmpty())) {
				result.addError(null, parameter.getName(), "Required graph parameter " + parameter.getName() + " has no value.");
			}
		}
		for (Node node : getNodes().values()) {
			if (node.getEnabled() == EnabledEnum.ENABLED) {
				node.checkConfig(result);
			}
		}
		return result;
	}

	// --- life cycle ---

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/** Releases the components and connections of the graph. */
	public void free() {
		for (Node node : getNodes().values()) {
			node.free();
		}
		for (IConnection connection : connections.values()) {
			connection.free();
		}
		closeClassLoaders();
		initialized = false;
	}
}
