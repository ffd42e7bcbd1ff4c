package com.tordarel.server.allocation;

import com.tordarel.server.worker.commons.cluster.RemoteEdge;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.cluster.WorkerId;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;

import java.util.Iterator;
import java.util.Map;

import org.jetel.graph.Edge;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.analyse.AbstractGraphProvider;
import org.jetel.graph.analyse.AbstractInspectedComponent;
import org.jetel.graph.analyse.GraphProvider;
import org.jetel.graph.analyse.InspectedComponent;

/**
 * A GraphProvider that provides RemoteInspectedComponents, following edges between worker graphs.
 */
public class ClusterGraphProvider extends AbstractGraphProvider {
	
	private TransformationPlan2 transformationPlan;
	private Map<WorkerId, TransformationGraph> workerGraphs;
	private Iterator<TransformationGraph> graphIterator;
	private Iterator<Node> nodeIterator;
	
	/**
	 * Creates a new ClusterGraphProvider.
	 * @param transformationPlan the transformation plan with the worker plans
	 * @param workerGraphs a map of WorkerIds to respective worker graphs
	 */
	public ClusterGraphProvider(TransformationPlan2 transformationPlan, Map<WorkerId, TransformationGraph> workerGraphs) {
		this.transformationPlan = transformationPlan;
		this.workerGraphs = workerGraphs;
		reset();
	}
	
	@Override
	public void reset() {
		nodeIterator = null;
		graphIterator = workerGraphs.values().iterator();
	}
	
	@Override
	public InspectedComponent getNextComponent() {
		// Advances to the next worker graph whenever the current one has no nodes left, so graphs
		// without nodes are skipped; returns null only once every graph is exhausted.
		while (nodeIterator == null || !nodeIterator.hasNext()) {
			if (!graphIterator.hasNext()) {
				return null;
			}
			TransformationGraph graph = graphIterator.next();
			nodeIterator = graph.getNodes().values().iterator();
		}
		Node node = nodeIterator.next();
		if (isAllowedComponent(node)) {
			// Top-level components start with no incoming edge; traversal across workers happens
			// only through RemoteInspectedComponent.
			return new RemoteInspectedComponent(this, node, null);
		}
		// Disallowed nodes are skipped by recursing, so a long run of them deepens the call stack
		// by one frame each.
		return getNextComponent();
	}

	/**
	 * An InspectedComponent that traverses edges between worker graphs.
	 */
	private class RemoteInspectedComponent extends AbstractInspectedComponent {
		
		/**
		 * Inner class, so it reads the enclosing provider's plan and worker graphs directly.
		 */
		public RemoteInspectedComponent(GraphProvider graphProvider, Node node, Edge edge) {
			super(graphProvider, node, edge);
		}

		@Override
		protected InspectedComponent getNextComponent(OutputPort port) {
			Edge outputEdge = findOutputEdge(port);
			if (isOutputEdgeAllowed(outputEdge)) {
				// For a remote edge the reader is taken from the edge instance in the other
				// worker's graph, so traversal continues there.
				return createInspectedComponent(outputEdge.getReader(), outputEdge);
			}
			return null;
		}

		@Override
		protected InspectedComponent getNextComponent(InputPort port) {
			if (isInputEdgeAllowed(port.getEdge())) {
				// The edge passed on is the local one, while the writer may belong to another
				// worker's graph.
				return createInspectedComponent(findInputWriter(port), port.getEdge());
			}
			return null;
		}
		
		@Override
		protected InspectedComponent createInspectedComponent(Node node, Edge edge) {
			return new RemoteInspectedComponent(graphProvider, node, edge);
		}
	
		/**
		 * Find actual instance of the output edge (local edge or remote edge in another worker)
		 * @param port output port of the current node 
		 * @return edge instance for traversal
		 */
		private Edge findOutputEdge(OutputPort port) {
			// The worker is found from the graph that owns the port's edge, which must be one of
			// the provided worker graphs or findWorkerId throws.
			WorkerId workerId = findWorkerId(port.getEdge().getGraph());
			String edgeId = port.getEdge().getId();
			WorkerPlan workerPlan = transformationPlan.getWorkerPlans().get(workerId);
			// A null remote edge means both ends of the edge live in this worker's graph.
			RemoteEdge remoteEdge = workerPlan.getRemoteEdge(edgeId);
			if (remoteEdge == null) {
				return port.getEdge(); // local edge
			}
			// get edge from the remote worker graph
			return getWorkerGraph(remoteEdge.getRemoteWorkerId()).getEdges().get(remoteEdge.getUniqueEdgeId());
		}

		private Node findInputWriter(InputPort port) {
			WorkerId workerId = findWorkerId(port.getEdge().getGraph());
			String edgeId = port.getEdge().getId();
			WorkerPlan workerPlan = transformationPlan.getWorkerPlans().get(workerId);
			RemoteEdge remoteEdge = workerPlan.getRemoteEdge(edgeId);
			if (remoteEdge == null) {
				return port.getWriter(); // local edge
			}
			// get edge from the remote worker graph
			TransformationGraph remoteGraph = getWorkerGraph(remoteEdge.getRemoteWorkerId());
			Edge edge = remoteGraph.getEdges().get(remoteEdge.getUniqueEdgeId());
			return edge.getWriter();
		}

		private WorkerId findWorkerId(TransformationGraph graph) {
			for (Map.Entry<WorkerId, TransformationGraph> entry: workerGraphs.entrySet()) {
				// Identity comparison: the graph must be the exact instance held in the map, not
				// just an equal one.
				if (entry.getValue() == graph) {
					return entry.getKey();
				}
			}
			// Reached only when the graph belongs to none of the worker graphs.
			throw new IllegalStateException(); 
		}

		private TransformationGraph getWorkerGraph(WorkerId workerId) {
			return workerGraphs.get(workerId);
		}
	}
	
}
