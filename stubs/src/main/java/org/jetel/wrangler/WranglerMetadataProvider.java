/*
 * Stand-in for the ETL engine's WranglerMetadataProvider: how the wrangler learns the layout and
 * the record metadata of data sources; the server detects them in its worker.
 */
package org.jetel.wrangler;

import org.jetel.metadata.DataRecordMetadata;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.metadata.DetectedMetadata;

public abstract class WranglerMetadataProvider {

	/** The layout detected in the file of a new source (header, delimiters, sheets ...). */
	public abstract DetectedMetadata autodetectMetadataForNewSource(WSource source, String sandboxUrl);

	/** The record metadata of the data the source reads, for use in the job's graph. */
	public abstract DataRecordMetadata autodetectMetadataForGraph(WSource source, String sandboxUrl);
}
