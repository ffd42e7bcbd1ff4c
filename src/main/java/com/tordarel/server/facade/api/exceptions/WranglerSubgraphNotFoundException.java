package com.tordarel.server.facade.api.exceptions;

/**
 * The subgraph a wrangler job execution needs is not there (any more).
 */
public class WranglerSubgraphNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = 1L;

	private final long runRecordId;

	public WranglerSubgraphNotFoundException(long runRecordId) {
		// The message is built from the id, e.g. id 42 gives "Subgraph of wrangler job execution
		// #42 not found".
		super("Subgraph of wrangler job execution #" + runRecordId + " not found");
		this.runRecordId = runRecordId;
	}

	public long getRunRecordId() {
		return runRecordId;
	}
}
