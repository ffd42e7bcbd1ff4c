package com.tordarel.server.wrangler;

import com.tordarel.server.facade.api.misc.AbstractExecutionVisitor;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.wrangler.WranglerRuntimeEnvironment;

import org.jetel.util.LogUtils;

/**
 * Execution visitor of the graph generated for a Wrangler job. Every state of the child run
 * (start, periodic updates and the final state after release) is passed to the parent Wrangler
 * run, which updates its tracking from it and finishes once the child has stopped.
 */
public class WranglerParentJobListener extends AbstractExecutionVisitor {

	private final WranglerRuntimeEnvironment parent;

	public WranglerParentJobListener(WranglerRuntimeEnvironment parent) {
		this.parent = parent;
	}

	@Override
	public void preExecution(IRuntimeEnvironment environment) throws Exception {
		// All three hooks forward the same way, so the parent gets no sign of which hook fired.
		notifyParent(environment);
	}

	@Override
	public void update(IRuntimeEnvironment environment) throws Exception {
		notifyParent(environment);
	}

	@Override
	public void postRelease(IRuntimeEnvironment environment) throws Exception {
		notifyParent(environment);
	}

	/**
	 * The parent's run id is the log context while it handles the child's run record, so its log
	 * lines go to the Wrangler job's log.
	 */
	private void notifyParent(IRuntimeEnvironment environment) {
		// States with no run record are skipped, so the parent never receives a null child record.
		if (environment.getRunRecord() == null) {
			return;
		}
		LogUtils.runWithRunIdContext(parent.getRunRecord().getId(),
				() -> parent.updateChildRun(environment.getRunRecord(), null));
	}
}
