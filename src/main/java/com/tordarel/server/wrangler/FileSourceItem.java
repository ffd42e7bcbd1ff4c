/*
 * File source item that adds a Long file size, which may be null; getFileSource casts the stored
 * base-class source back to its file type.
 */
package com.tordarel.server.wrangler;

import org.jetel.wrangler.job.model.source.WFileSource;

public class FileSourceItem extends SourceItem {

	private Long fileSize;
	
	public FileSourceItem(WFileSource file, long lastModified, Long fileSize) {
		super(file, lastModified);
		this.fileSize = fileSize;
	}
	
	public Long getFileSize() {
		return fileSize;
	}
	
	public WFileSource getFileSource() {
		return (WFileSource) getSource();
	}

}
