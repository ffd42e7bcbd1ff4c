/*
 * Launches an external worker process from a preset command line and creates and locks a lock file
 * first, refusing to start when an old one cannot be removed. It copies the process's stdout and
 * stderr into the log on executor threads. setCommandLine and setLockFile must be called before
 * start2, since start2 reads both. shutdown releases the lock, waits up to five seconds on the
 * executor for the process to exit, then destroys it if it is still alive.
 */
package com.tordarel.server.worker.manager;

import com.tordarel.server.worker.commons.utils.WorkerLock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WorkerProcess implements WorkerProcess2 {

	private static final Logger LOG = Logger.getLogger(WorkerProcess.class);

	private static final AtomicLong ID_SEQUENCE = new AtomicLong();

	/**
	 * Taken from a static counter starting at 1; getPid returns this counter value, not an
	 * operating-system process id.
	 */
	private final long id = ID_SEQUENCE.incrementAndGet();

	private final String workerName;

	private final ExecutorService executor;

	/**
	 * Null until start2 has launched the process; isRunning reports false and the other queries
	 * throw while it is null.
	 */
	private Process process;

	private File lockFile;

	private WorkerLock workerLock;

	private List<String> commandLine;

	/**
	 * Reads one stream line by line until end of stream and logs each line prefixed with the
	 * worker name. An interrupt ends the loop by throwing, which is logged as a monitoring
	 * failure.
	 */
	private static class OutputMonitor implements Runnable {

		private String workerName;
		private String prefix;
		private Level level;
		private InputStream inputStream;

		public OutputMonitor(String workerName, Level level, InputStream inputStream) {
			this.workerName = workerName;
			this.prefix = workerName + ": ";
			this.level = level;
			this.inputStream = inputStream;
		}

		@Override
		public void run() {
			try (final BufferedInputStream is = new BufferedInputStream(inputStream);
					final BufferedReader rd = new BufferedReader(new InputStreamReader(is))) {
				String line;
				while ((line = rd.readLine()) != null) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					// This JVM startup notice is kept at INFO even when it arrives through the
					// ERROR-level stderr monitor.
					if (line.startsWith("NOTE: Picked up JDK_JAVA_OPTIONS")) {
						LOG.log(Level.INFO, prefix + line);
					} else {
						LOG.log(level, prefix + line);
					}
				}
			} catch (Exception e) {
				LOG.error("====== Worker " + workerName + " monitoring failed.", e);
			}
		}
	}

	public WorkerProcess(String workerName, ExecutorService executor) {
		this.workerName = workerName;
		this.executor = executor;
	}

	@Override
	public void start2() throws IOException {
		LOG.info("====== Worker " + getWorkerName() + " is starting");
		try {
			acquireLock();
			process = new ProcessBuilder(commandLine).start();
		} catch (IOException e) {
			releaseLock();
			throw e;
		}
		OutputMonitor outputMonitor = new OutputMonitor(getWorkerName(), Level.INFO, process.getInputStream());
		executor.submit(outputMonitor);
		OutputMonitor errorMonitor = new OutputMonitor(getWorkerName(), Level.ERROR, process.getErrorStream());
		executor.submit(errorMonitor);
	}

	@Override
	public void shutdown() {
		// The lock is released first, even when the process already exited.
		releaseLock();
		if (!isRunning()) {
			return;
		}
		LOG.info("====== Worker " +getWorkerName()+ " is stopping");
		// The blocking waitFor runs on the executor so the wait can be cut off by the timeout on
		// future.get.
		Future<?> future = this.executor.submit(new AbstractWorkerTask() {
			@Override
			public void run() throws InterruptedException {
				process.waitFor();
			}
		});
		try {
			// A timeout or failure is only logged, because the finally block decides whether to
			// kill the process.
			future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOG.debug("====== Worker " + getWorkerName() + " process failed to stop.");
		} finally {
			// Kill the worker process if it is still running
			if (isRunning()) {
				destroyProcess();
			} else {
				LOG.debug("====== Worker " + getWorkerName() + " process stopped (exit value "+getExitValue()+").");
			}
		}
	}

	/**
	 * Destroys the worker process that is currently running.
	 * @throws IllegalStateException if the worker process has not been started yet
	 */
	private void destroyProcess() {
		if(process == null) {
			throw new IllegalStateException("Worker "+getWorkerName()+" process has not been started.");
		}
		// Graceful termination first; if the process is still alive right after, it is forced.
		process.destroy();
		if (process.isAlive()) {
			process.destroyForcibly();
		}
		LOG.debug("====== Worker "+getWorkerName()+" has been destroyed");
	}

	@Override
	public boolean isRunning() {
		try {
			if (process != null) {
				// exitValue throws IllegalThreadStateException while the process runs, which is
				// how running is detected.
				process.exitValue();
			}
			return false;
		} catch (IllegalThreadStateException ex) {
			// If the process is still running this exception is thrown.
			return true;
		}
	}

	@Override
	public int getExitValue() {
		try {
			if(process == null) {
				throw new IllegalStateException("Worker "+getWorkerName()+" has not been started.");
			}
			// Both not started and still running surface as IllegalStateException.
			return process.exitValue();
		} catch(IllegalThreadStateException ex) {
			throw new IllegalStateException("Worker "+getWorkerName()+" is still running.");
		}
	}

	@Override
	public int waitFor() throws InterruptedException {
		if(process == null) {
			throw new IllegalStateException("Worker "+getWorkerName()+" has not been started.");
		}
		return process.waitFor();
	}

	@Override
	public long getPid() {
		return id;
	}

	@Override
	public String getCommandLine() {
		StringBuilder b = new StringBuilder();
		for (String item: commandLine) {
			b.append(item);
			// Each argument is followed by a newline and indent, one per line for log output.
			b.append("\n    ");
		}
		return b.toString();
	}
	
	public void setCommandLine(List<String> commandLine) {
		this.commandLine = commandLine;
	}

	@Override
	public List<String> getArguments() {
		return this.commandLine;
	}

	@Override
	public File getLogFile() {
		return this.lockFile;
	}

	public void setLockFile(File lockFile) {
		this.lockFile = lockFile;
	}

	private String getWorkerName() {
		return workerName;
	}

	private void acquireLock() throws IOException {
		File lockFile = getLogFile();
		// A leftover lock file is deleted. If deletion fails and the file still exists, another
		// instance is assumed to hold it.
		if ( lockFile.exists() && !lockFile.delete()) {
			if ( lockFile.exists() ) {
				throw new IOException("Worker is probably still running");
			}
		}
		if ( !lockFile.createNewFile()) {
			throw new IOException("Could not create lock file: "+lockFile.getAbsolutePath());
		}
		this.workerLock = new WorkerLock(lockFile);
		this.workerLock.lock();
	}

	private void releaseLock() {
		// Does nothing if the lock was never acquired.
		if ( workerLock != null ) {
			LOG.trace("Try unlock worker "+getWorkerName());
			workerLock.tryUnlock();
		}
	}

}
