/*
 * Pairs a byte array with its position in the chunk sequence and renders both for logging,
 * printing the whole payload when it is at most 256 bytes and otherwise only its first and last 32
 * bytes.
 */
package com.tordarel.server.worker.commons.io;

/**
 * A chunk of data read from input.
 */
public class Chunk {

	private final byte[] data;
	private final long sequenceNumber;

	public Chunk(byte[] data, long sequenceNumber) {
		this.data = data;
		this.sequenceNumber = sequenceNumber;
	}

	public byte[] getData() {
		return data;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Chunk[");
		builder.append("no=");
		builder.append(sequenceNumber);
		builder.append(" bytes=");
		builder.append(this.data != null ? this.data.length : "n/a");
		if (this.data != null) {
			builder.append(" value=");
			if (this.data.length <= 256) {
				builder.append(new String(this.data));
			} else {
				// For example, a 1000-byte chunk prints bytes 0 to 31, then "...", then bytes 968
				// to 999.
				builder.append(new String(this.data, 0, 32)); //first 32 bytes
				builder.append("...");
				builder.append(new String(this.data, this.data.length-32, 32)); //last 32 bytes
			}
		}
		builder.append("]");
		return builder.toString();
	}

}
