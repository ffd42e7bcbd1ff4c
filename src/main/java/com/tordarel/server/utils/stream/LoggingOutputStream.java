/*
 * Wraps an output stream, forwards each write, flush and close to it, and logs at trace level with
 * running totals kept for each write variant. Counters are updated before delegating, so a write
 * is counted even if the wrapped stream throws.
 */
package com.tordarel.server.utils.stream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LoggingOutputStream extends OutputStream {

	private static Logger log = Logger.getLogger(LoggingOutputStream.class);

	OutputStream out = null;
	long singleByteCount = 0;
	long arrayWriteCount = 0;
	long rangeWriteCount = 0;

	public LoggingOutputStream(OutputStream output) {
		out = output;
	}

	@Override
	public void close() throws IOException {
		log.trace("+close " + describeCounts());
		out.close();
		log.trace("-close " + describeCounts());
	}

	@Override
	public void flush() throws IOException {
		log.trace("+flush " + describeCounts());
		out.flush();
		log.trace("-flush " + describeCounts());
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		log.trace("*write(b[],len) " + len);
		// Counted before delegating, so the '+' line already includes len.
		rangeWriteCount += len;
		log.trace("+write(b[],len) " + describeCounts());
		out.write(b, off, len);
		log.trace("-write(b[],len) " + describeCounts());
	}

	@Override
	public void write(byte[] b) throws IOException {
		log.trace("*write(b[]) " + b.length);
		arrayWriteCount += b.length;
		log.trace("+write(b[]) " + describeCounts());
		// Calls out.write(b) directly instead of this class's ranged write, so only
		// arrayWriteCount grows and no bytes are counted twice.
		out.write(b);
		log.trace("-write(b[]) " + describeCounts());
	}

	@Override
	public void write(int b) throws IOException {
		log.trace("*write(b) " + 1);
		singleByteCount += 1;
		log.trace("+write(b) " + describeCounts());
		out.write(b);
		log.trace("-write(b) " + describeCounts());
	}

	private String describeCounts() {
		return singleByteCount + " " + arrayWriteCount + " " + rangeWriteCount;
	}

}
