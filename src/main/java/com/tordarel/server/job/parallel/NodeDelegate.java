package com.tordarel.server.job.parallel;

import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractRuntimeEnvironment;
import com.tordarel.server.job.RuntimeEnvironmentCore;

/**
 * Instances of this class represent job objects that are only launched on this server node,
 * for example object delegated to other node for execution.
 */
public class NodeDelegate extends AbstractRuntimeEnvironment {
	
	/**
	 * Null until recreateRuntimeEnvironment has wrapped an existing environment.
	 */
	protected IRuntimeEnvironment originalRuntimeEnvironment;
	
	public NodeDelegate(RuntimeEnvironmentCore core) {
		super(core);
	}
	
	@Override
	public String toString() {
		return "NodeDelegate" + super.toString();
	}
	
	/**
	 * Sets the runtime environment that this object replaces that is passed to
	 * node delegation second phase for actual execution through
	 * {@link #getOriginalRuntimeEnvironment()}.
	 * @param runtimeEnvironment
	 */
	public void setOriginalRuntimeEnvironment(IRuntimeEnvironment runtimeEnvironment) {
		this.originalRuntimeEnvironment = runtimeEnvironment;
	}
	
	/**
	 * @return the original runtime environment replaced by this object,
	 * or <code>null</code> if no environment was set.
	 */
	public IRuntimeEnvironment getOriginalRuntimeEnvironment() {
		return originalRuntimeEnvironment;
	}
	
	/**
	 * A mark counts as set if it is set on this delegate or on the wrapped environment. With
	 * nothing wrapped, only this delegate's own marks count.
	 */
	@Override
	public boolean isRuntimeEnvMark(IRuntimeEnvironment.IMark mark) {
		boolean isMarkSet = super.isRuntimeEnvMark(mark);
		if (isMarkSet) {
			return isMarkSet;
		}
		if (originalRuntimeEnvironment != null) {
			return originalRuntimeEnvironment.isRuntimeEnvMark(mark);
		}
		return false;
	}
	
	@Override
	public void afterStartupCleanup() {
		if (originalRuntimeEnvironment != null) {
			originalRuntimeEnvironment.afterStartupCleanup();
		}
	}

}
