/*
 * Stand-in for the ETL engine's SourceCacheProvider: where the parsed records of a data source
 * are cached between previews.
 */
package org.jetel.wrangler;

import java.nio.file.Path;

import org.jetel.wrangler.job.model.source.WSource;

public interface SourceCacheProvider {

	/** The file to write the parsed records of the source to, or null when they are not to be cached. */
	Path newCacheFileName(WSource source);

	/** The cache file holding the parsed records of the source as it is now, or null when there is none. */
	Path getExistingCache(WSource source);
}
