package com.tordarel.server.persistent;

/**
 * Object that belongs to a sandbox (a storage, a job listener, a task working with a job file).
 * Permission checks and sandbox clean-up use it to find the sandbox.
 */
public interface SandboxRelated {

	/**
	 * @return the code of the sandbox the object belongs to, or null when it belongs to none
	 */
	String getSandboxCode();

	/**
	 * Sets the sandbox code, e.g. when the object is read from XML before its sandbox is resolved.
	 */
	void setSandboxCode(String sandboxCode);

	/**
	 * @return the sandbox the object belongs to, or null when it is not loaded or there is none
	 */
	Sandbox getSandbox();
}
