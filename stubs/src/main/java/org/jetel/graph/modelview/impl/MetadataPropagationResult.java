// Stand-in for the ETL engine's result of metadata propagation over a graph: for each edge, the metadata it carries. An
// edge with assigned metadata carries that; an edge without takes the metadata of its writer's
// first input edge that has some (the pass-through rule), repeated until nothing changes.
package org.jetel.graph.modelview.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetel.graph.Edge;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.modelview.MVEdge;
import org.jetel.graph.modelview.MVGraph;
import org.jetel.graph.modelview.MVMetadata;
import org.jetel.metadata.DataRecordMetadata;

public class MetadataPropagationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private static class Graph implements MVGraph, Serializable {
		private static final long serialVersionUID = 1L;
		private final String id;
		private final Map<String, MVEdge> edges = new LinkedHashMap<>();

		Graph(String id) {
			this.id = id;
		}

		@Override
		public MVEdge getMVEdge(String edgeId) {
			MVEdge edge = edges.get(edgeId);
			if (edge == null) {
				throw new IllegalArgumentException("Unknown edge " + edgeId + " in graph " + id);
			}
			return edge;
		}
	}

	private static class Metadata implements MVMetadata, Serializable {
		private static final long serialVersionUID = 1L;
		private final String id;
		private final DataRecordMetadata model;
		private final MVGraph parent;
		private final boolean derived;
		private final String uniqueId;

		Metadata(String id, DataRecordMetadata model, MVGraph parent, boolean derived, String uniqueId) {
			this.id = id;
			this.model = model;
			this.parent = parent;
			this.derived = derived;
			this.uniqueId = uniqueId;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getUniqueId() {
			return uniqueId;
		}

		@Override
		public DataRecordMetadata getModel() {
			return model;
		}

		@Override
		public MVGraph getParent() {
			return parent;
		}

		@Override
		public boolean isDerived() {
			return derived;
		}
	}

	private static class EdgeView implements MVEdge, Serializable {
		private static final long serialVersionUID = 1L;
		private final String id;
		private MVMetadata metadata;

		EdgeView(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public boolean hasImplicitMetadata() {
			return metadata != null;
		}

		@Override
		public MVMetadata getImplicitMetadata() {
			return metadata;
		}
	}

	private final Graph rootGraph;

	private MetadataPropagationResult(Graph rootGraph) {
		this.rootGraph = rootGraph;
	}

	/** Propagates the metadata of the graph's edges. */
	public static MetadataPropagationResult propagate(TransformationGraph graph) {
		Graph root = new Graph(graph.getId());
		for (Edge edge : graph.getEdges().values()) {
			EdgeView view = new EdgeView(edge.getId());
			if (edge.getMetadata() != null) {
				String id = edge.getMetadataRef() != null ? edge.getMetadataRef() : edge.getMetadata().getId();
				view.metadata = new Metadata(id, edge.getMetadata(), root, false, graph.getId() + "/" + id);
			}
			root.edges.put(edge.getId(), view);
		}
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Edge edge : graph.getEdges().values()) {
				EdgeView view = (EdgeView) root.edges.get(edge.getId());
				if (view.metadata != null || edge.getWriter() == null) {
					continue;
				}
				MVMetadata source = findInputMetadata(root, edge.getWriter());
				if (source != null) {
					view.metadata = new Metadata(source.getId(), source.getModel(), root, true,
							graph.getId() + "/" + edge.getId() + "/" + source.getId());
					changed = true;
				}
			}
		}
		return new MetadataPropagationResult(root);
	}

	private static MVMetadata findInputMetadata(Graph root, Node writer) {
		for (InputPort port : writer.getInPorts()) {
			MVEdge in = root.edges.get(port.getEdge().getId());
			if (in != null && in.hasImplicitMetadata()) {
				return in.getImplicitMetadata();
			}
		}
		return null;
	}

	public MVGraph getRootMVGraph() {
		return rootGraph;
	}

	public Map<String, MVEdge> getMVEdges() {
		return Collections.unmodifiableMap(rootGraph.edges);
	}
}
