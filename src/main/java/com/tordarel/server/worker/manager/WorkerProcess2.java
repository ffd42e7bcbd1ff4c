package com.tordarel.server.worker.manager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An operating system process running a worker, as seen by the worker life cycle.
 */
public interface WorkerProcess2 {

	/**
	 * Launches the process.
	 */
	void start2() throws IOException;

	/**
	 * Stops the process, forcibly when it does not stop in time. Does nothing when the process is
	 * not running.
	 */
	void shutdown();

	/**
	 * getExitValue may be read only after the process was started and this returns false;
	 * otherwise it throws IllegalStateException.
	 */
	boolean isRunning();

	/**
	 * @throws IllegalStateException when the process has not been started or is still running
	 */
	int getExitValue();

	/**
	 * Waits for the process to end.
	 * 
	 * @return exit value of the process
	 * @throws IllegalStateException when the process has not been started
	 */
	int waitFor() throws InterruptedException;

	/**
	 * @return sequence ID of the process run; the worker reports it in its heartbeats
	 */
	long getPid();

	/**
	 * @return command line of the process, formatted for logging
	 */
	String getCommandLine();

	/**
	 * @return command line of the process, one item per argument
	 */
	List<String> getArguments();

	/**
	 * @return lock file shared by the server and the worker process
	 */
	File getLogFile();

}
