/*
 * Stand-in for the ETL engine's ByteBufferUtils: finds record boundaries in a channel so a file
 * can be split among workers without cutting a record.
 */
package org.jetel.util.bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;

public final class ByteBufferUtils {

	private static final int BUFFER_SIZE = 8192;

	private ByteBufferUtils() {
	}

	/**
	 * The number of bytes from the channel's position to just after the first occurrence of any
	 * of the record delimiters, or to the end of the channel when none follows. The channel's
	 * position is moved by the bytes read.
	 */
	public static long findNextRecord(SeekableByteChannel channel, Charset charset, String[] delimiters) throws IOException {
		byte[][] encoded = new byte[delimiters.length][];
		for (int i = 0; i < delimiters.length; i++) {
			encoded[i] = delimiters[i].getBytes(charset);
		}
		long start = channel.position();
		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		byte[] window = new byte[0];
		long windowStart = start;
		while (true) {
			buffer.clear();
			int read = channel.read(buffer);
			if (read <= 0) {
				return channel.position() - start;
			}
			byte[] joined = new byte[window.length + read];
			System.arraycopy(window, 0, joined, 0, window.length);
			System.arraycopy(buffer.array(), 0, joined, window.length, read);
			int best = -1;
			int bestLength = 0;
			for (byte[] delimiter : encoded) {
				int idx = indexOf(joined, delimiter);
				if (idx >= 0 && (best < 0 || idx < best || (idx == best && delimiter.length > bestLength))) {
					best = idx;
					bestLength = delimiter.length;
				}
			}
			if (best >= 0) {
				return windowStart + best + bestLength - start;
			}
			int keep = 0;
			for (byte[] delimiter : encoded) {
				keep = Math.max(keep, delimiter.length - 1);
			}
			keep = Math.min(keep, joined.length);
			window = new byte[keep];
			System.arraycopy(joined, joined.length - keep, window, 0, keep);
			windowStart += joined.length - keep;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern) {
		if (pattern.length == 0) {
			return -1;
		}
		outer:
		for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
