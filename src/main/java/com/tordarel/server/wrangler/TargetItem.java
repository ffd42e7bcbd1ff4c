/*
 * Pairs an output target with a last-modified value set once at construction; the file and
 * connector subclasses cast the target back to their own type.
 */
package com.tordarel.server.wrangler;

import org.jetel.wrangler.job.model.target.WTarget;

public class TargetItem {

	private WTarget target;
	private long lastModified;
	
	public TargetItem(WTarget file, long lastModified) {
		this.target = file;
		this.lastModified = lastModified;
	}
	
	public WTarget getTarget() {
		return target;
	}
	
	public long getLastModified() {
		return lastModified;
	}

}
