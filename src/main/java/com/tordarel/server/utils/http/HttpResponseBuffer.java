package com.tordarel.server.utils.http;

import com.tordarel.server.utils.stream.HttpResponseRecorder;

import java.io.ByteArrayOutputStream;

/**
 * HTTP response kept in memory, used when a REST job runs on a mocked request (testing a data
 * service from the Designer, viewing data of a REST job). The whole response can be printed by
 * {@link #getResponseDump()}.
 */
public class HttpResponseBuffer extends HttpResponseRecorder {

	/**
	 * Body of the response held in a byte array.
	 */
	public static class ByteArrayRecordingStream extends RecordingOutputStream {

		/**
		 * Grows without limit. reset() empties it but keeps the allocated array.
		 */
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			bytes.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			bytes.write(b, off, len);
		}

		@Override
		public byte[] toByteArray() {
			// Returns a copy, so later writes do not change arrays already handed out.
			return bytes.toByteArray();
		}

		@Override
		public void reset() {
			bytes.reset();
		}
	}

	@Override
	public RecordingOutputStream createRecordingStream() {
		// Each response gets its own stream.
		return new ByteArrayRecordingStream();
	}

}
