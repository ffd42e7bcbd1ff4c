// Stand-in for the ETL engine's model view of an edge used by metadata propagation.
package org.jetel.graph.modelview;

public interface MVEdge {

	String getId();

	boolean hasImplicitMetadata();

	/** The metadata the edge carries: its own or the one propagated to it; null if none. */
	MVMetadata getImplicitMetadata();
}
