// Stand-in for the ETL engine's reader of edge debug data: the metadata from the stream's header, then the records.
package org.jetel.graph;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

public class EdgeDebugReader implements AutoCloseable {

	private final DataInputStream in;
	private DataRecordMetadata metadata;
	private long recordsRead;

	public EdgeDebugReader(InputStream in) {
		this.in = EdgeDebugFormat.data(in);
	}

	/** Reads the header. */
	public void init() throws ComponentNotReadyException, IOException {
		try {
			metadata = EdgeDebugFormat.readHeader(in);
		} catch (RuntimeException e) {
			throw new ComponentNotReadyException("Edge debug data has invalid metadata: " + e.getMessage(), e);
		}
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Reads the next record into the given one.
	 *
	 * @return 1 when a record was read, 0 at the end of the data
	 */
	public int readRecord(DataRecord record) throws IOException, InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		if (metadata == null) {
			throw new IOException("Edge debug reader is not initialised");
		}
		byte[] bytes = EdgeDebugFormat.readRawRecord(in);
		if (bytes == null) {
			return 0;
		}
		EdgeDebugFormat.fill(record, bytes);
		recordsRead++;
		return 1;
	}

	public long getRecordsRead() {
		return recordsRead;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
