package com.tordarel.server.worker.commons.facade.api;

/**
 * Unlike toString, the result may include sensitive values, so keep it out of logs and
 * user-visible text.
 */
public interface IToStringComplete {
	
	/**
	 * Returns all data in String format.
	 * In general, do not use in Strings where security principles must be respected, because
	 * the String could contain plain-text passwords etc.
	 */
	public String toStringComplete();

}
