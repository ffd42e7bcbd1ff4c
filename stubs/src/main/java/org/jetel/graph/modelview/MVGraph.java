// Stand-in for the ETL engine's model view of a graph used by metadata propagation.
package org.jetel.graph.modelview;

public interface MVGraph {

	/** The edge of the given id; throws IllegalArgumentException for an unknown id. */
	MVEdge getMVEdge(String edgeId);
}
