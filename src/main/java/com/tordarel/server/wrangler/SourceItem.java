/*
 * Pairs an import source with a last-modified value set once at construction; the file and
 * connector subclasses cast the source back to their own type.
 */
package com.tordarel.server.wrangler;

import org.jetel.wrangler.job.model.source.WSource;

public class SourceItem {

	private WSource source;
	private long lastModified;
	
	public SourceItem(WSource file, long lastModified) {
		this.source = file;
		this.lastModified = lastModified;
	}
	
	public WSource getSource() {
		return source;
	}
	
	public long getLastModified() {
		return lastModified;
	}

}
