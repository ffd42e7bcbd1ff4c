/*
 * Wraps another input stream, forwards every call to it, and logs each call at trace level with
 * running read totals. In each log line '+' marks before delegation, '-' after, '~' the returned
 * value and '*' the argument. Separate counters track single-byte reads, whole-array reads and
 * ranged reads.
 */
package com.tordarel.server.utils.stream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class LoggingInputStream extends InputStream {

	private static Logger log = Logger.getLogger(LoggingInputStream.class);

	InputStream delegate = null;
	long singleByteCount = 0;
	long arrayReadCount = 0;
	long rangeReadCount = 0;

	public LoggingInputStream(InputStream input) {
		delegate = input;
	}

	@Override
	public int available() throws IOException {
		log.trace("+available " + describeCounts());
		int bytes = delegate.available();
		log.trace("-available " + describeCounts());
		log.trace("~available " + bytes);
		return bytes;
	}

	@Override
	public void close() throws IOException {
		log.trace("+close " + describeCounts());
		delegate.close();
		log.trace("-close " + describeCounts());
	}

	@Override
	public synchronized void mark(int readLimit) {
		log.trace("*mark " + readLimit);
		log.trace("+mark " + describeCounts());
		delegate.mark(readLimit);
		log.trace("-mark " + describeCounts());
	}

	@Override
	public boolean markSupported() {
		log.trace("+markSupported " + describeCounts());
		boolean supported = delegate.markSupported();
		log.trace("-markSupported " + describeCounts());
		log.trace("~markSupported " + supported);
		return supported;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		log.trace("+read(b[],len) " + describeCounts());
		int bytes = delegate.read(b, off, len);
		// Adds the count the delegate returned for this call.
		rangeReadCount += bytes;
		log.trace("-read(b[],len) " + describeCounts());
		log.trace("~read(b[],len) " + bytes);
		return bytes;
	}

	@Override
	public int read(byte[] b) throws IOException {
		log.trace("+read(b[]) " + describeCounts());
		// Calls the delegate's read(byte[]) directly instead of this class's ranged read, so only
		// arrayReadCount grows and no bytes are counted twice.
		int bytes = delegate.read(b);
		arrayReadCount += bytes;
		log.trace("-read(b[]) " + describeCounts());
		log.trace("~read(b[]) " + bytes);
		return bytes;
	}

	@Override
	public int read() throws IOException {
		log.trace("+read " + describeCounts());
		int b = delegate.read();
		// Adds one for each call.
		singleByteCount += 1;
		log.trace("-read " + describeCounts());
		log.trace("~read " + b);
		return b;
	}

	@Override
	public synchronized void reset() throws IOException {
		log.trace("+reset " + describeCounts());
		delegate.reset();
		log.trace("-reset " + describeCounts());
	}

	@Override
	public long skip(long n) throws IOException {
		log.trace("*skip " + n);
		log.trace("+skip " + describeCounts());
		// Skipped bytes are not added to any counter.
		long skipped = delegate.skip(n);
		log.trace("-skip " + describeCounts());
		return skipped;
	}

	/**
	 * Gives the totals as "single array range", separated by spaces.
	 */
	private String describeCounts() {
		return singleByteCount + " " + arrayReadCount + " " + rangeReadCount;
	}

}
