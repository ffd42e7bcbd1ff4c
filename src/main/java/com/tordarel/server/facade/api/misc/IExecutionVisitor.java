package com.tordarel.server.facade.api.misc;

/**
 * 
 * Visitor will be notified about some events in execution of job from queue. Also
 * serves information to high-availability.
 * 
 */
public interface IExecutionVisitor {

	/**
	 * called after whole IRuntimeEnvironment initialization
	 * 
	 * @param environment
	 *            IRuntimeEnvironment information about context
	 * @throws Exception
	 *             exception is thrown to indicate, the execution should be
	 *             interrupted
	 */
	void preExecution(IRuntimeEnvironment environment) throws Exception;

	/**
	 * called periodically during execution
	 * 
	 * @param environment
	 *            IRuntimeEnvironment information about context
	 * @throws Exception
	 *             exception is thrown to indicate, the execution should be
	 *             interrupted
	 */
	void update(IRuntimeEnvironment environment) throws Exception;
	
	/**
	 * called after whole IRuntimeEnvironment initialization, but before termination
	 * 
	 * @param environment
	 *            IRuntimeEnvironment information about context
	 * @throws Exception
	 *             all exception are thrown to indicate, some problems during termination
	 */
	void preRelease(IRuntimeEnvironment environment) throws Exception;

	/**
	 * called after whole IRuntimeEnvironment initialization, and after termination runnables 
	 * 
	 * @param environment
	 *            IRuntimeEnvironment information about context
	 * @throws Exception
	 *             all exception are thrown to indicate, some problems during release
	 */
	void postRelease(IRuntimeEnvironment environment) throws Exception;
}
