// Stand-in for the ETL engine's description of the file a data service job answers with: where it is and how to send it.
package org.jetel.graph.runtime;

import java.io.Serializable;

public class RestJobOutputData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileUrl;
	private final String contextUrl;
	private final String contentType;
	private final String encoding;
	private final boolean attachment;

	public RestJobOutputData(String fileUrl, String contextUrl, String contentType, String encoding, boolean attachment) {
		this.fileUrl = fileUrl;
		this.contextUrl = contextUrl;
		this.contentType = contentType;
		this.encoding = encoding;
		this.attachment = attachment;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	/** The URL relative file URLs are resolved against; may be null. */
	public String getContextUrl() {
		return contextUrl;
	}

	public String getContentType() {
		return contentType;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isAttachment() {
		return attachment;
	}
}
