/*
 * Stand-in for the ETL engine's StreamUtils: copying streams and wrapping them as channels.
 */
package org.jetel.util.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.io.IOUtils;

public final class StreamUtils {

	private StreamUtils() {
	}

	/** Copies everything from the input to the output and closes each as asked. */
	public static void copy(InputStream in, OutputStream out, boolean closeInput, boolean closeOutput) throws IOException {
		try {
			IOUtils.copy(in, out);
			out.flush();
		} finally {
			try {
				if (closeInput) {
					in.close();
				}
			} finally {
				if (closeOutput) {
					out.close();
				}
			}
		}
	}

	/** The stream as a channel; null stays null. */
	public static ReadableByteChannel newChannel(InputStream in) {
		return in == null ? null : Channels.newChannel(in);
	}

	/** The stream as a channel; null stays null. */
	public static WritableByteChannel newChannel(OutputStream out) {
		return out == null ? null : Channels.newChannel(out);
	}
}
