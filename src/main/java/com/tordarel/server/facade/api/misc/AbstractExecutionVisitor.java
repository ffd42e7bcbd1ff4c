/*
 * Gives every IExecutionVisitor callback an empty body that throws nothing, so a subclass
 * overrides only the hooks it needs.
 */
package com.tordarel.server.facade.api.misc;

public class AbstractExecutionVisitor implements IExecutionVisitor {

	@Override
	public void preExecution(IRuntimeEnvironment environment) throws Exception {
	}

	@Override
	public void preRelease(IRuntimeEnvironment environment) throws Exception {
	}

	@Override
	public void postRelease(IRuntimeEnvironment environment) throws Exception {
	}

	@Override
	public void update(IRuntimeEnvironment environment) throws Exception {
	}

}
