/*
 * File target item; getFileTarget casts the target held by the base class back to its file type.
 */
package com.tordarel.server.wrangler;

import org.jetel.wrangler.job.model.target.WFileTarget;

public class FileTargetItem extends TargetItem {

	public FileTargetItem(WFileTarget file, long lastModified) {
		super(file, lastModified);
	}
	
	public WFileTarget getFileTarget() {
		return (WFileTarget) getTarget();
	}

}
