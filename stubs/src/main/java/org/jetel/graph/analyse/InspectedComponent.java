// Stand-in for the ETL engine's graph analysis: component reached during an inspection, with the edge it was reached by.
package org.jetel.graph.analyse;

import org.jetel.graph.Edge;
import org.jetel.graph.Node;

public interface InspectedComponent {

	Node getComponent();

	/** The edge the component was reached by; null for a starting component. */
	Edge getEntryEdge();

	/** The next neighbour (through an output, then an input port); null when none is left. */
	InspectedComponent getNextComponent();
}
