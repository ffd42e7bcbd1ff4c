// Stand-in for the ETL engine's metadata provider that can travel with a job to another JVM: gives the metadata of
// graph elements by id.
package org.jetel.component;

import java.io.Serializable;

import org.jetel.metadata.DataRecordMetadata;

public interface SerializableMetadataProvider extends Serializable {

	/** The metadata of the given id, or null if the provider does not know it. */
	DataRecordMetadata getMetadata(String metadataId);
}
