// Stand-in for the ETL engine's graph analysis: source of the components to inspect and the rules which components and edges count.
package org.jetel.graph.analyse;

import org.jetel.graph.Edge;
import org.jetel.graph.Node;

public interface GraphProvider {

	/** Starts the iteration over the components again. */
	void reset();

	/** The next component to start an inspection from; null when all were given. */
	InspectedComponent getNextComponent();

	boolean isAllowedComponent(Node node);

	boolean isInputEdgeAllowed(Edge edge);

	boolean isOutputEdgeAllowed(Edge edge);
}
