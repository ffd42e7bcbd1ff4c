package com.tordarel.server.utils.jms;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.StreamMessage;

/**
 * Reads the bytes of a JMS stream message as a stream. The message is read item by item as byte
 * array ({@link StreamMessage#readBytes(byte[])}); the stream ends with that item or the message.
 */
public class StreamMessageInputStream extends InputStream {

	private final StreamMessage message;
	private boolean finished;

	public StreamMessageInputStream(StreamMessage message) {
		this.message = message;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// Once the end was reached, the message is not read again, so every later read returns -1.
		if (finished) {
			return -1;
		}
		try {
			byte[] buffer = new byte[len];
			int n = message.readBytes(buffer);
			// -1 means the byte-array item was read completely. The next readBytes would move on
			// to the next item, so the stream stops here.
			if (n <= 0) {
				// -1: the byte array item is read completely; it is the last item read as bytes
				finished = true;
				return -1;
			}
			System.arraycopy(buffer, 0, b, off, n);
			return n;
		} catch (MessageEOFException e) {
			finished = true;
			return -1;
		} catch (JMSException e) {
			// An item that is not a byte array also ends up here, as an IOException.
			throw new IOException("Cannot read JMS stream message", e);
		}
	}

}
