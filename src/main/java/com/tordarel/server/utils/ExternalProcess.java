package com.tordarel.server.utils;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for executing external processes and collecting
 * their output and error streams
 * 
 */
public class ExternalProcess {
    
    /**
     * Thrown when {@link ExternalProcess#execute(String[], File, StringBuilder, StringBuilder, long, boolean, String)} discovers that
     * the process did not finish in time.
     *
     */
    public static class ExternalProcessTimeoutException extends RuntimeException {

		private static final long serialVersionUID = 3957794751639698592L;

		public ExternalProcessTimeoutException(String message) {
    		super(message);
    	}
    }

	private static Logger log = Logger.getLogger(ExternalProcess.class);
	
	/**
	 * Gobbles the stream (i.e. reads it) of the given process in separate thread.
	 */
	static class StreamGobbler extends Thread {

		/** stream to read */
		private InputStream stream;
		private String prefix;
		private Logger log;
		/** collected content on the stream */
		private StringBuilder outputBuffer;
		private boolean logOutput;
		/**
		 * Set by the gobbler thread and read by the waiting thread without synchronization; the
		 * caller polls it in a loop.
		 */
		private boolean finished = false;
		private Charset charset;
		private final Object lock;
		
		StreamGobbler(Object lock, InputStream is, String prefix, boolean logOutput) {
			this(lock, is, prefix, logOutput, null);
		}
		
		/**
		 * @param lock					object notified when reading finishes
		 * @param is					stream to be read
		 * @param prefix				prefix of each logged line
		 * @param logOutput				if {@code true} the output will be logged in debug level by a log4j logger
		 * @param charset	charset 		to be used for converting stream to string
		 */
		StreamGobbler(Object lock, InputStream is, String prefix, boolean logOutput, Charset charset) {
			super();
			this.lock = lock;
			this.log = ExternalProcess.log;
			stream = is;
			this.prefix = prefix;
			outputBuffer = new StringBuilder();
			this.logOutput = logOutput;
			this.charset = charset;
			// A daemon thread, so a stream that never closes cannot keep the JVM alive.
			this.setDaemon(true);
			this.setPriority(Thread.NORM_PRIORITY - 1);
		}

		/**
		 * Starts reading
		 */
		@Override
		public void run() {
			try {
				// Read the stream
				BufferedReader reader;
				if (charset != null)
					reader = new BufferedReader(new InputStreamReader(stream, charset));
				else 
					reader = new BufferedReader(new InputStreamReader(stream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (logOutput)
						log.debug(prefix + line);
					outputBuffer.append(line);
					outputBuffer.append("\n");
					// The interrupt is checked only after a whole line is read, so a blocked
					// readLine is ended by closing the stream instead.
					if (Thread.interrupted()) // supports external interruption
						break;
				}
			} catch (IOException ioe) {
				if (log.isDebugEnabled())
					log.debug("Error while redirecting exec output:", ioe);
			} finally {
				// Set in finally, so an I/O error also counts as finished; the waiting loop then
				// stops waiting for this stream.
				finished = true;
				synchronized(lock) {
					// Wakes execute() as soon as a stream ends, instead of waiting out its full
					// 100 ms poll.
					lock.notifyAll();
				}
			}
		}

		/**
		 * Returns the read stream
		 * 
		 * @return the read stream
		 */
		public InputStream getStream() {
			return stream;
		}

		/**
		 * Returns collected output on the stream
		 * 
		 * @return collected output on the stream
		 */
		public String getOutPutString() {
			return outputBuffer.toString();
		}
		
		/** 
		 * Returns if the stream was fully read.
		 * @return {@code true} if the stream was fully read, {@code false} if not or an error occurred
		 */
		public boolean isFinished() {
			return finished;
		}
	}

    /**
     * Executes external command, waits till the command execution finishes, collects program
     * STDOUT and STDERROR (streams 1 and 2)
     * 
     * @param command 		command to execute and its parameters
     * @param directory		home directory for all non absolute pathnames
     * @param output			if not null, output content will be appended 
     * @param error			if not null, error content will be appended
     * @param timeoutMillis		timeout in millis. 0 or negative value means unlimited timeout. Throws {@link ExternalProcessTimeoutException} when finished by timeout.
     * @param logOutput 		flag used to specify if collected output is to be logged in DEBUG mode
     * @param charset		name of the charset used to read the streams, or null for the default one
     * @return	the exit value of the external command
     * @throws Exception when command crashed, timed out or exceptional state (IOException, SecurityException,...) occurred
     */
	@SuppressFBWarnings("UW_UNCOND_WAIT") // waiting for notify() is not conditional
	public static int execute(final String[] command, final File directory, StringBuilder output,
			StringBuilder error, final long timeoutMillis, final boolean logOutput, final String charset) throws Exception {
		int exitValue = 0;
		Process proc = null;
		StreamGobbler errorGobbler = null;
		StreamGobbler outputGobbler = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("Exec command:" + Arrays.toString(command));
			}
			if (log.isDebugEnabled()) {
				log.debug("Exec in directory:" + directory);
			}
			
	        Charset cs = null;
	        if (charset != null)
	        	cs = Charset.forName(charset);

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			if (directory != null) {
				processBuilder.directory(directory);
			}
			try {
				proc = processBuilder.start();
			} catch (IOException e) {
				// 'text file busy' may be thrown on the first start, so there is a second try here
				String message = e.getMessage();
				// Retried exactly once after one second; a second failure is thrown to the caller.
				if (message != null && message.contains("error=26")) { // error=26, Text file busy)
					Thread.sleep(1000);
					proc = processBuilder.start();
				} else {
					throw e;
				}
			}
			// The processBuilder doubles as the shared lock that the wait below is
			// synchronized on.
			errorGobbler = new StreamGobbler(processBuilder, proc.getErrorStream(), "Exec output ERROR:", logOutput, cs);
			errorGobbler.start();
			// Both streams are always read, even with a null buffer, so the process cannot block
			// once its pipe buffer fills.
			outputGobbler = new StreamGobbler(processBuilder, proc.getInputStream(), "Exec output:", logOutput, cs);
			outputGobbler.start();
			
			// A timeout of 0 or less becomes 0 nanoseconds, and the check below then never fires,
			// so the wait is unlimited.
			final long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
			final long startNanos = System.nanoTime();
			
			int exitCode = -1;
			boolean isFinished = false;
			boolean isOK = false;
			boolean isTimeout = false;
			while (!isFinished) {

				try {
					// inner sleep
					synchronized (processBuilder) {
						// Wakes after at most 100 ms even with no notification, so the exit value
						// and timeout are polled on that interval.
						processBuilder.wait(100);
					}
				} catch (InterruptedException e) {
					throw new CloverServerException("Interrupted while awaiting process finish", e);
				}
				
				try {
					// exitValue() throws IllegalThreadStateException while the process runs, and
					// that exception is used as the still-running signal.
					exitValue = proc.exitValue();
					// process is finished
					if ((outputGobbler == null || outputGobbler.isFinished()) && (errorGobbler == null || errorGobbler.isFinished())) {
						// exitCode is never reassigned from -1, so isOK is always false here and
						// the non-OK branch returns exitValue.
						isOK = exitCode == 0;
						isFinished = true;
					}
				} catch (IllegalThreadStateException itse) {
					// process is still running
				}

				// Measured with nanoTime, so changes to the wall clock do not affect it. Example:
				// 5000 ms becomes 5,000,000,000 ns.
				if (timeoutNanos > 0 && System.nanoTime() - startNanos > timeoutNanos) {
					isOK = false;
					isTimeout = true;
					isFinished = true;
					
					if (log.isDebugEnabled())
						log.debug("Exec timeout");
					break;
				}
			}
			// Output gathered so far is appended even on timeout, before the exception is thrown.
			if (outputGobbler != null && output != null)
				output.append(outputGobbler.getOutPutString());
			if (errorGobbler != null && error != null)
				error.append(errorGobbler.getOutPutString());
			if (isOK) {
				if (log.isDebugEnabled()) {
					log.debug("Exec OK");
				}
				if (log.isDebugEnabled()) {
					log.debug("Result: " + exitValue);
				}
				return exitValue;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Exec ERR");
				}
				if (isTimeout) {
					throw new ExternalProcessTimeoutException("The process did not finish in " + timeoutMillis + " ms");
				}
				return exitValue;
			}
		} finally {
			// Runs on every path, including timeout and interrupt, so the child process does not
			// outlive this call.
			if (proc != null)
				proc.destroy();

			if (outputGobbler != null){
				outputGobbler.interrupt();
				// Closing the stream unblocks a gobbler stuck in readLine, which the interrupt
				// alone cannot do.
				IOUtils.closeQuietly(outputGobbler.getStream());
			}
			if (errorGobbler != null) {
				errorGobbler.interrupt();
				IOUtils.closeQuietly(errorGobbler.getStream());
			}
		}
	}
}
