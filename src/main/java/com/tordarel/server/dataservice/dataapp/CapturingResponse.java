/*
 * Captures an HTTP response body in memory so it can be read back as text. createRecordingStream
 * gives HttpResponseRecorder a BufferedResponseStream, which appends every written byte to a
 * ByteArrayOutputStream, and getContent decodes the collected bytes as UTF-8.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.utils.stream.HttpResponseRecorder;
import com.tordarel.server.utils.http.RecordingOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class CapturingResponse extends HttpResponseRecorder {
	
	private final static Logger LOG = Logger.getLogger(CapturingResponse.class);
	
	static class BufferedResponseStream extends RecordingOutputStream {
		
		private ByteArrayOutputStream buff = new ByteArrayOutputStream();

		@Override
		public void write(int b) throws IOException {
			buff.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			buff.write(b, off, len);
		}

		@Override
		public byte[] toByteArray() {
			return buff.toByteArray();
		}

		@Override
		public void reset() {
			buff.reset();
		}
		
	}
	
	/**
	 * Decodes everything written so far. An IOException is logged and gives null, so callers must
	 * handle a null body.
	 */
	public String getContent() {
		try {
			return new String(getRecordingStream().toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOG.error("Cannot read output stream", e);
			return null;
		}
	}

	@Override
	public RecordingOutputStream createRecordingStream() {
		return new BufferedResponseStream();
	}
	
}
