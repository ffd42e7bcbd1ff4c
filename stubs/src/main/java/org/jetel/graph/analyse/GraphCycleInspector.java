// Stand-in for the ETL engine's graph analysis: finder of cycles among directly connected components. Components joined by two paths
// (e.g. a split whose branches merge again) wait for each other when their edges pass records
// directly; one edge of every such cycle is made buffered.
package org.jetel.graph.analyse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.jetel.graph.Edge;
import org.jetel.graph.EdgeTypeEnum;
import org.jetel.graph.Node;

public class GraphCycleInspector {

	private final GraphProvider graphProvider;
	private final Set<Edge> bufferedEdges = new HashSet<>();

	public GraphCycleInspector(GraphProvider graphProvider) {
		this.graphProvider = graphProvider;
	}

	/** Walks all components; returns the edges made buffered. */
	public Set<Edge> inspectGraph() {
		graphProvider.reset();
		Set<Node> finished = new HashSet<>();
		InspectedComponent start;
		while ((start = graphProvider.getNextComponent()) != null) {
			if (!finished.contains(start.getComponent())) {
				inspect(start, finished);
			}
		}
		return bufferedEdges;
	}

	private void inspect(InspectedComponent start, Set<Node> finished) {
		Deque<InspectedComponent> stack = new ArrayDeque<>();
		Set<Node> onStack = new HashSet<>();
		Set<Edge> usedEdges = new HashSet<>();
		stack.push(start);
		onStack.add(start.getComponent());
		while (!stack.isEmpty()) {
			InspectedComponent current = stack.peek();
			InspectedComponent next = current.getNextComponent();
			if (next == null) {
				stack.pop();
				onStack.remove(current.getComponent());
				finished.add(current.getComponent());
				continue;
			}
			Edge edge = next.getEntryEdge();
			if (edge == null || usedEdges.contains(edge) || bufferedEdges.contains(edge)) {
				continue;
			}
			usedEdges.add(edge);
			if (onStack.contains(next.getComponent()) || finished.contains(next.getComponent())) {
				if (edge.getEdgeType() == EdgeTypeEnum.DIRECT || edge.getEdgeType() == EdgeTypeEnum.DIRECT_FAST_PROPAGATE) {
					edge.setEdgeType(EdgeTypeEnum.BUFFERED);
				}
				bufferedEdges.add(edge);
				continue;
			}
			stack.push(next);
			onStack.add(next.getComponent());
		}
	}
}
