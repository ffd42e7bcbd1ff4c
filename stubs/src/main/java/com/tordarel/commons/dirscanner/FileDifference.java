/*
 * Stand-in for the shared commons library's FileDifference: a path whose client and server
 * versions differ; a null side means the file is missing there.
 */
package com.tordarel.commons.dirscanner;

import java.io.Serializable;

public class FileDifference implements Serializable {

	private static final long serialVersionUID = 1L;

	private final FileInfo clientFile;
	private final FileInfo serverFile;

	public FileDifference(FileInfo clientFile, FileInfo serverFile) {
		this.clientFile = clientFile;
		this.serverFile = serverFile;
	}

	public FileInfo getClientFile() {
		return clientFile;
	}

	public FileInfo getServerFile() {
		return serverFile;
	}

	@Override
	public String toString() {
		return "client: " + clientFile + ", server: " + serverFile;
	}
}
