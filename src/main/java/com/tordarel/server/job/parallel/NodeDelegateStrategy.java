/*
 * Handles only NodeDelegate environments, and leaves removal from running, environment release and
 * job event creation empty, so these lifecycle steps do nothing for delegates.
 */
package com.tordarel.server.job.parallel;

import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractLifeCycleStrategy;

/**
 * A life cycle for node delegates that does nothing.
 */
public class NodeDelegateStrategy extends AbstractLifeCycleStrategy {

	@Override
	public boolean isApplicableForRequest(IRuntimeEnvironment jobExecutionCommand) {
		if (jobExecutionCommand instanceof NodeDelegate) {
			return true;
		}
		return false;
	}

	@Override
	public void removeFromRunning(IRuntimeEnvironment runtimeEnvironment) {
		
	}

	@Override
	protected void doReleaseEnvironment(IRuntimeEnvironment runtimeEnv) {
		
	}

	@Override
	protected void createJobEvent(IRuntimeEnvironment runtimeEnv) {
		// do nothing
	}

}
