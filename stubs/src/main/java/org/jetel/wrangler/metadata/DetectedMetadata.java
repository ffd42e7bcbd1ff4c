/*
 * Stand-in for the ETL engine's DetectedMetadata: what was detected about the layout of a new
 * data source's file, such as whether its first row is a header.
 */
package org.jetel.wrangler.metadata;

import java.io.Serializable;

public class DetectedMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean headerAvailable;

	public DetectedMetadata(boolean headerAvailable) {
		this.headerAvailable = headerAvailable;
	}

	/** Whether the first row holds column names. */
	public boolean isHeaderAvailable() {
		return headerAvailable;
	}
}
