package com.tordarel.server.worker.check;

import com.tordarel.server.events.types.WorkerStateChangedEvent;

/**
 * Interface of classes that perform various checks and validations related to embedded Worker.
 */
public interface WorkerChecker {

	/**
	 * Validates the configuration on startup.
	 */
	public void validateOnStartup();

	/**
	 * Called on shutdown.
	 */
	public void onShutdown();

	/**
	 * Notification about the change of embedded worker's configuration.
	 */
	public void onConfigChanged();

	/**
	 * Notification about the change of embedded worker's lifecycle state.
	 *
	 * @param event the state change
	 */
	public void onWorkerStateChanged(final WorkerStateChangedEvent event);

}
