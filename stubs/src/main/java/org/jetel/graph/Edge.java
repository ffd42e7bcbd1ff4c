// Stand-in for the ETL engine's edge: connects an output port of its writer component to an input port of its reader
// component and carries records between them through a bounded buffer.
package org.jetel.graph;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;

public class Edge extends GraphElement implements InputPort, OutputPort {

	private static final Object EOF = new Object();
	private static final int BUFFER_SIZE = 64;

	private DataRecordMetadata metadata;
	private String metadataRef;
	private Node writer;
	private Node reader;
	private int outputPortNumber;
	private int inputPortNumber;
	/**
	 * The edge type is stored but never read: every edge in this stub buffers up to 64 duplicated
	 * records in one in-memory queue, while in the engine the edge type picks the edge
	 * implementation and how it buffers.
	 */
	private EdgeTypeEnum edgeType = EdgeTypeEnum.DIRECT;
	private final Properties attributes = new Properties();
	private final BlockingQueue<Object> buffer = new LinkedBlockingQueue<>(BUFFER_SIZE);
	private volatile boolean eofReached;
	private volatile boolean eofSent;
	private final AtomicLong outputRecordCounter = new AtomicLong();
	private final AtomicLong inputRecordCounter = new AtomicLong();
	private final AtomicLong outputByteCounter = new AtomicLong();

	public Edge(String id, DataRecordMetadata metadata) {
		super(id);
		this.metadata = metadata;
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	/** The id of the metadata the edge refers to in its job file. */
	public String getMetadataRef() {
		return metadataRef;
	}

	public void setMetadataRef(String metadataRef) {
		this.metadataRef = metadataRef;
	}

	public EdgeTypeEnum getEdgeType() {
		return edgeType;
	}

	public void setEdgeType(EdgeTypeEnum edgeType) {
		this.edgeType = edgeType;
	}

	public Properties getAttributes() {
		return attributes;
	}

	@Override
	public Edge getEdge() {
		return this;
	}

	@Override
	public Node getWriter() {
		return writer;
	}

	@Override
	public Node getReader() {
		return reader;
	}

	void setWriter(Node writer, int portNumber) {
		this.writer = writer;
		this.outputPortNumber = portNumber;
	}

	void setReader(Node reader, int portNumber) {
		this.reader = reader;
		this.inputPortNumber = portNumber;
	}

	@Override
	public int getOutputPortNumber() {
		return outputPortNumber;
	}

	@Override
	public int getInputPortNumber() {
		return inputPortNumber;
	}

	/** Prepares the edge for a run: empties the buffer and the counters. */
	public void init() {
		buffer.clear();
		eofReached = false;
		eofSent = false;
		outputRecordCounter.set(0);
		inputRecordCounter.set(0);
		outputByteCounter.set(0);
	}

	@Override
	public void writeRecord(DataRecord record) throws InterruptedException {
		if (eofSent) {
			throw new IllegalStateException("Edge " + getId() + " is already closed");
		}
		buffer.put(record.duplicate());
		outputRecordCounter.incrementAndGet();
		// This adds the length of the record's text form, whereas the engine counts the bytes of
		// each record in its serialised form.
		outputByteCounter.addAndGet(record.toString().length());
	}

	@Override
	public void eof() throws InterruptedException {
		if (!eofSent) {
			eofSent = true;
			buffer.put(EOF);
		}
	}

	@Override
	public DataRecord readRecord(DataRecord record) throws InterruptedException {
		if (eofReached) {
			return null;
		}
		Object next = buffer.take();
		if (next == EOF) {
			eofReached = true;
			return null;
		}
		inputRecordCounter.incrementAndGet();
		DataRecord read = (DataRecord) next;
		if (record == null) {
			return read;
		}
		record.copyFrom(read);
		return record;
	}

	@Override
	public boolean isEOF() {
		return eofReached;
	}

	/** Drops whatever is still buffered, e.g. when the reader ended early. */
	public void drain() {
		buffer.clear();
	}

	public boolean isEofSent() {
		return eofSent;
	}

	public long getOutputRecordCounter() {
		return outputRecordCounter.get();
	}

	public long getInputRecordCounter() {
		return inputRecordCounter.get();
	}

	public long getOutputByteCounter() {
		return outputByteCounter.get();
	}

	public int getBufferedRecords() {
		return buffer.size();
	}
}
