/*
 * Cuts written bytes into chunks of the given size through a Chunker, and lets a reader take them
 * in order through chunkIterator. Interruptions of the Chunker calls are rethrown as IOException.
 */
package com.tordarel.server.worker.commons.io;

import java.io.IOException;
import java.io.OutputStream;

public class RemoteEdgeOutputStream extends OutputStream {

	private final Chunker chunker;
	
	public RemoteEdgeOutputStream(int chunkSize) {
		this.chunker = new Chunker(chunkSize);
	}
	
	@Override
	public void write(int b) throws IOException {
		try {
			chunker.write(b);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void write(byte[] data, int offset, int len) throws IOException {
		try {
			chunker.write(data, offset, len);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
		try {
			chunker.close();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Returns the same Chunker that the write methods fill, so its chunks are exactly the bytes
	 * written through this stream.
	 */
	public ChunkIterator chunkIterator() {
		return chunker;
	}
}
