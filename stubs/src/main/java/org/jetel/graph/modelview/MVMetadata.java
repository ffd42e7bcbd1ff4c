// Stand-in for the ETL engine's model view of a metadata found by metadata propagation.
package org.jetel.graph.modelview;

import org.jetel.metadata.DataRecordMetadata;

public interface MVMetadata {

	/** The metadata id in its graph. */
	String getId();

	/** An id unique across the graph and its subgraphs. */
	String getUniqueId();

	DataRecordMetadata getModel();

	/** The graph that defines the metadata. */
	MVGraph getParent();

	/** True when the metadata was propagated from another edge rather than assigned. */
	boolean isDerived();
}
