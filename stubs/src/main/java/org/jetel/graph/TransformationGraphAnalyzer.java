// Stand-in for the ETL engine's graph analysis: analysis of a graph's edges: edges between phases join phases; edges closing a cycle of
// directly connected components become buffered.
package org.jetel.graph;

import java.util.Collection;
import java.util.Iterator;

import org.jetel.graph.analyse.AbstractGraphProvider;
import org.jetel.graph.analyse.AbstractInspectedComponent;
import org.jetel.graph.analyse.GraphCycleInspector;
import org.jetel.graph.analyse.InspectedComponent;

public final class TransformationGraphAnalyzer {

	private TransformationGraphAnalyzer() {
	}

	/**
	 * Sets the types of the edges of the given phases (all phases for null).
	 */
	public static void analyseEdgeTypes(TransformationGraph graph, Collection<Phase> phases) {
		Collection<Phase> inspected = phases == null ? graph.getPhases() : phases;
		for (Phase phase : inspected) {
			for (Edge edge : phase.getEdges().values()) {
				Node writer = edge.getWriter();
				Node reader = edge.getReader();
				if (writer != null && reader != null && writer.getPhaseNum() != reader.getPhaseNum()) {
					edge.setEdgeType(EdgeTypeEnum.PHASE_CONNECTION);
				}
			}
		}
		new GraphCycleInspector(new SingleGraphProvider(graph)).inspectGraph();
	}

	private static final class SingleGraphProvider extends AbstractGraphProvider {
		private final TransformationGraph graph;
		private Iterator<Node> nodes;

		SingleGraphProvider(TransformationGraph graph) {
			this.graph = graph;
			reset();
		}

		@Override
		public void reset() {
			nodes = graph.getNodes().values().iterator();
		}

		@Override
		public InspectedComponent getNextComponent() {
			while (nodes.hasNext()) {
				Node node = nodes.next();
				if (isAllowedComponent(node)) {
					return new LocalComponent(this, node, null);
				}
			}
			return null;
		}
	}

	private static final class LocalComponent extends AbstractInspectedComponent {
		LocalComponent(SingleGraphProvider provider, Node node, Edge edge) {
			super(provider, node, edge);
		}

		@Override
		protected InspectedComponent getNextComponent(OutputPort port) {
			Edge edge = port.getEdge();
			return isOutputEdgeAllowed(edge) ? createInspectedComponent(edge.getReader(), edge) : null;
		}

		@Override
		protected InspectedComponent getNextComponent(InputPort port) {
			Edge edge = port.getEdge();
			return isInputEdgeAllowed(edge) ? createInspectedComponent(edge.getWriter(), edge) : null;
		}

		@Override
		protected InspectedComponent createInspectedComponent(Node node, Edge edge) {
			return new LocalComponent((SingleGraphProvider) graphProvider, node, edge);
		}
	}
}
