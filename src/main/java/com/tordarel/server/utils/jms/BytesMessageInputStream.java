package com.tordarel.server.utils.jms;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Reads the body of a JMS bytes message as a stream, so that scripts and jobs get the message
 * data as {@code jms_data_stream}.
 */
public class BytesMessageInputStream extends InputStream {

	private final BytesMessage message;

	public BytesMessageInputStream(BytesMessage message) {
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
		try {
			// readBytes(byte[], int) always fills from index 0, so a read at another offset goes
			// through a temporary array and is copied into place.
			if (off == 0) {
				return message.readBytes(b, len);
			}
			byte[] buffer = new byte[len];
			int n = message.readBytes(buffer, len);
			if (n > 0) {
				System.arraycopy(buffer, 0, b, off, n);
			}
			// -1 at the end of the message matches the end of an InputStream.
			return n;
		} catch (JMSException e) {
			throw new IOException("Cannot read JMS bytes message", e);
		}
	}

}
