// Stand-in for the ETL engine's graph analysis: base of inspected components: walks the component's output ports, then its input ports.
package org.jetel.graph.analyse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetel.graph.Edge;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;

public abstract class AbstractInspectedComponent implements InspectedComponent {

	protected final GraphProvider graphProvider;
	protected final Node component;
	protected final Edge entryEdge;
	private Iterator<OutputPort> outputs;
	private Iterator<InputPort> inputs;

	protected AbstractInspectedComponent(GraphProvider graphProvider, Node component, Edge entryEdge) {
		this.graphProvider = graphProvider;
		this.component = component;
		this.entryEdge = entryEdge;
	}

	@Override
	public Node getComponent() {
		return component;
	}

	@Override
	public Edge getEntryEdge() {
		return entryEdge;
	}

	@Override
	public InspectedComponent getNextComponent() {
		if (outputs == null) {
			List<OutputPort> out = new ArrayList<>(component.getOutPorts());
			List<InputPort> in = new ArrayList<>(component.getInPorts());
			outputs = out.iterator();
			inputs = in.iterator();
		}
		while (outputs.hasNext()) {
			OutputPort port = outputs.next();
			if (port.getEdge() != entryEdge) {
				InspectedComponent next = getNextComponent(port);
				if (next != null) {
					return next;
				}
			}
		}
		while (inputs.hasNext()) {
			InputPort port = inputs.next();
			if (port.getEdge() != entryEdge) {
				InspectedComponent next = getNextComponent(port);
				if (next != null) {
					return next;
				}
			}
		}
		return null;
	}

	protected boolean isInputEdgeAllowed(Edge edge) {
		return graphProvider.isInputEdgeAllowed(edge);
	}

	protected boolean isOutputEdgeAllowed(Edge edge) {
		return graphProvider.isOutputEdgeAllowed(edge);
	}

	/** The component behind an output port; null when the edge does not count. */
	protected abstract InspectedComponent getNextComponent(OutputPort port);

	/** The component behind an input port; null when the edge does not count. */
	protected abstract InspectedComponent getNextComponent(InputPort port);

	protected abstract InspectedComponent createInspectedComponent(Node node, Edge edge);

	@Override
	public String toString() {
		return component.getId() + (entryEdge == null ? "" : " via " + entryEdge.getId());
	}
}
