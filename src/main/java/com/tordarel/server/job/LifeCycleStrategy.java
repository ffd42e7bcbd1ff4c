/*
 * Lifecycle hooks for runtime environments; JobManager uses the first applicable one to release
 * environments and decide registry removals.
 */
package com.tordarel.server.job;

import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;

public interface LifeCycleStrategy {
	
	boolean isApplicableForRequest(IRuntimeEnvironment env);

	void releaseEnvironment(IRuntimeEnvironment env);

	void removeFromRunning(IRuntimeEnvironment env);

	boolean canRemoveFromDone(IRuntimeEnvironment env);

}
