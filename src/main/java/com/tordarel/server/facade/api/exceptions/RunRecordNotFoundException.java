/*
 * A not-found exception for a run ID that puts the ID into the message; for example, 42 gives
 * "Cannot find runRecord for job:42".
 */
package com.tordarel.server.facade.api.exceptions;

public class RunRecordNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = 4763332893041661671L;

	/**
	 * Boxed from the long constructor argument, so it is non-null once constructed.
	 */
	Long runId = null;
	
	public RunRecordNotFoundException(long runId) {
		super("Cannot find runRecord for job:" + runId);
		this.runId = runId;
	}

}
