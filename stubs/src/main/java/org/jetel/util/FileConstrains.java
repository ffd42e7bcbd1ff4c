/*
 * Stand-in for the ETL engine's FileConstrains: the portion of a file, from a start to an end
 * byte position, that one worker of a partitioned job reads.
 */
package org.jetel.util;

import java.io.Serializable;

public class FileConstrains implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileUrl;
	private final long startPosition;
	private final long endPosition;

	public FileConstrains(String fileUrl, long startPosition, long endPosition) {
		this.fileUrl = fileUrl;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	@Override
	public String toString() {
		return fileUrl + " [" + startPosition + ", " + endPosition + ")";
	}
}
