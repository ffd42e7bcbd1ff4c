// Stand-in for the ETL engine's base of record transformations: turns the records read from a component's inputs into
// the records it writes to its outputs.
package org.jetel.component;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.graph.Node;
import org.jetel.metadata.DataRecordMetadata;

public abstract class DataRecordTransform {

	/** Return value of transform: send the target records to all outputs. */
	public static final int ALL = Integer.MAX_VALUE;
	/** Return value of transform: drop the record. */
	public static final int SKIP = -1;

	protected Node node;
	protected Properties parameters = new Properties();
	protected DataRecordMetadata[] sourceMetadata = new DataRecordMetadata[0];
	protected DataRecordMetadata[] targetMetadata = new DataRecordMetadata[0];

	/** Binds the transformation to its component and the metadata of its ports. */
	public boolean init(Node node, Properties parameters, DataRecordMetadata[] sourceMetadata, DataRecordMetadata[] targetMetadata)
			throws ComponentNotReadyException {
		this.node = node;
		this.parameters = parameters == null ? new Properties() : parameters;
		this.sourceMetadata = sourceMetadata;
		this.targetMetadata = targetMetadata;
		return true;
	}

	public Node getNode() {
		return node;
	}

	/** Called before each run. */
	public void preExecute() throws ComponentNotReadyException {
		if (node != null && node.getGraph() == null) {
			throw new ComponentNotReadyException("Component " + node.getId() + " of the transformation is not part of a graph");
		}
	}

	/**
	 * Fills the target records from the source records.
	 *
	 * @return the index of the output to send the targets to, ALL for every output, SKIP to drop
	 */
	public abstract int transform(DataRecord[] source, DataRecord[] target) throws TransformException;

	/** Called after each run. */
	public void postExecute() throws ComponentNotReadyException {
		// nothing held between runs
	}
}
