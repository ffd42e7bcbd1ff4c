// Stand-in for the ETL engine's writer of records in the engine's binary record format (see EdgeDebugFormat); with
// direct=false the stream starts with the metadata header.
package org.jetel.data.formatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.EdgeDebugFormat;
import org.jetel.metadata.DataRecordMetadata;

public class CloverDataFormatter {

	private DataRecordMetadata metadata;
	private DataOutputStream out;
	private boolean direct = true;
	private boolean headerWritten;
	private boolean closed;

	public CloverDataFormatter() {
	}

	/** Whether records are written without the metadata header. */
	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public void init(DataRecordMetadata metadata) throws ComponentNotReadyException {
		if (metadata == null) {
			throw new ComponentNotReadyException("No metadata for the clover data formatter");
		}
		this.metadata = metadata;
	}

	public void setDataTarget(OutputStream target) throws IOException {
		this.out = new DataOutputStream(target);
		this.headerWritten = false;
		this.closed = false;
	}

	private void ensureHeader() throws IOException {
		if (out == null) {
			throw new IOException("No data target set");
		}
		if (!direct && !headerWritten) {
			EdgeDebugFormat.writeHeader(out, metadata);
			headerWritten = true;
		}
	}

	public int write(DataRecord record) throws IOException {
		ensureHeader();
		byte[] bytes = EdgeDebugFormat.serialize(record);
		EdgeDebugFormat.writeRawRecord(out, bytes);
		return bytes.length + 4;
	}

	public void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}

	/** Writes the end mark and closes the target. */
	public void close() throws IOException {
		if (out == null || closed) {
			return;
		}
		ensureHeader();
		EdgeDebugFormat.writeEnd(out);
		out.flush();
		out.close();
		closed = true;
	}
}
