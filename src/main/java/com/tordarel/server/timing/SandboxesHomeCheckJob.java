/*
 * Once initialized and while the node is not stopped, asks the base class's node status manager to
 * check the sandbox home on each run. Messages go to NodeStatusLogger.
 */
package com.tordarel.server.timing;

import org.apache.log4j.Logger;

public class SandboxesHomeCheckJob extends AbstractTimingJob {

	public final static String BEAN_NAME = "sandboxesHomeCheckJob";
	
	private static final Logger LOGGER = Logger.getLogger("NodeStatusLogger");

	@Override
	public void run() {
		try {
			if (isStopped()) {
				// The runtime class's simple name is used, so a subclass would log under its own
				// name instead of SandboxesHomeCheckJob.
				LOGGER.debug(String.format("%s STOPPED", getClass().getSimpleName()));
			} else if (isInitialized()) {
				LOGGER.debug(String.format("%s processing...", getClass().getSimpleName()));
				nodeStatusManager.checkSandboxHome();
				LOGGER.debug(String.format("%s done", getClass().getSimpleName()));
			} else {
				LOGGER.debug(String.format("%s still not enabled", getClass().getSimpleName()));
			}
		} catch (Throwable e) {
			LOGGER.error(String.format("%s job error:%s", getClass().getSimpleName(), e.getMessage()),e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug(String.format("%s enabled", getClass().getSimpleName()));
		super.setInitialized();
	}
}
