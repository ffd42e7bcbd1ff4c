package com.tordarel.server.facade.api.resp;

import java.io.Serializable;

/**
 * A file that differs between a client's copy of a sandbox and the server: the client's version
 * and the server's version; either is null when the file is missing on that side.
 */
public class SandboxItemDifference implements Serializable {

	private static final long serialVersionUID = -8800437069914536317L;

	private final SandboxItem clientFile;
	private final SandboxItem serverFile;

	public SandboxItemDifference(SandboxItem clientFile, SandboxItem serverFile) {
		this.clientFile = clientFile;
		this.serverFile = serverFile;
	}

	public SandboxItem getClientFile() {
		return clientFile;
	}

	public SandboxItem getServerFile() {
		return serverFile;
	}

	@Override
	public String toString() {
		// A file missing on one side prints as "null" for that side.
		return "SandboxItemDifference[client " + clientFile + ", server " + serverFile + "]";
	}
}
