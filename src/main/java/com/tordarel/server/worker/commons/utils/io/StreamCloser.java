package com.tordarel.server.worker.commons.utils.io;

import java.io.Closeable;
import java.util.concurrent.Callable;

import org.jetel.util.LogUtils;

/**
 * Task that closes a {@link Closeable}. {@link DeferredCloseable}s are closed
 * using {@link DeferredCloseable#deferredClose()}.
 * 
 */
public class StreamCloser implements Callable<Boolean> {

	private Closeable stream;
	private Object key;
	private long runId;
	
	/**
	 * @param stream stream to close
	 * @param key used in the name of the closing thread
	 * @param runId run ID used for logging and in the name of the closing thread
	 */
	public StreamCloser(Closeable stream, Object key, long runId) {
		this.stream = stream;
		this.key=key;
		this.runId=runId;
	}

	@Override
	public Boolean call() throws Exception {
		// The thread is renamed only for the duration of the close, so the name identifies it in
		// thread dumps and logs; the original name is restored afterwards.
		Thread currentThread = Thread.currentThread();
		String originThreadName = currentThread.getName();
		try {
			LogUtils.putRunId(runId);
			currentThread.setName("ClosingStream_" + runId + "_" + key);
			// A DeferredCloseable's close() does nothing, so deferredClose() is needed to actually
			// release the stream.
			if (this.stream instanceof DeferredCloseable) {
				((DeferredCloseable) this.stream).deferredClose();
			} else {
				this.stream.close();
			}
		} finally {
			currentThread.setName(originThreadName);
			// Removed in finally, so a pooled thread does not carry this run ID into later tasks.
			LogUtils.removeRunId();
		}
		// Only ever returns true; a failed close is signalled by the thrown exception.
		return true;
	}

}
