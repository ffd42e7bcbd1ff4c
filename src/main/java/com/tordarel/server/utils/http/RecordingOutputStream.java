package com.tordarel.server.utils.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Output stream of a recorded HTTP response (see
 * {@link com.tordarel.server.utils.stream.HttpResponseRecorder}): it keeps what was written so
 * that the body can be read back. The stream is blocking, so it is always ready.
 */
public abstract class RecordingOutputStream extends ServletOutputStream {

	/**
	 * @return the bytes written so far
	 */
	public abstract byte[] toByteArray();

	/**
	 * Discards the bytes written so far.
	 */
	public abstract void reset();

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		// A null listener is refused at once rather than failing later.
		if (writeListener == null) {
			throw new NullPointerException("writeListener");
		}
		// writes never block, so the listener may write at once
		try {
			// Called on the calling thread before this method returns. An IOException goes to the
			// listener instead of the caller.
			writeListener.onWritePossible();
		} catch (IOException e) {
			writeListener.onError(e);
		}
	}

}
