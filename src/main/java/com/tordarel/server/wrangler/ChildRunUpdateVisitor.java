/*
 * On each update, passes the visited engine's run record to the Wrangler job's updateChildRun, and
 * runs that call inside LogUtils' run-id context for the job's own run id.
 */
package com.tordarel.server.wrangler;

import com.tordarel.server.facade.api.misc.AbstractExecutionVisitor;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.wrangler.WranglerRuntimeEnvironment;

import org.jetel.util.LogUtils;

/**
 * Execution visitor, which just updates the child run of the given running Wrangler job.
 * 
 */
public class ChildRunUpdateVisitor extends AbstractExecutionVisitor {

	private WranglerRuntimeEnvironment job;
	
	public ChildRunUpdateVisitor(WranglerRuntimeEnvironment job) {
		this.job = job;
	}
	
	@Override
	public void update(IRuntimeEnvironment engine) throws Exception {
		LogUtils.runWithRunIdContext(job.getRunRecord().getId(),
				() -> job.updateChildRun(engine.getRunRecord(), null));
	}

	
}
