// Stand-in for the ETL engine's binary format of edge debug data and clover data streams:
//   "EDBG" (4 bytes), version (int), metadata XML length (int) and bytes (UTF-8),
//   then per record: length (int) and the Java serialisation of its field values (Object[]),
//   and -1 at the end.
// A stream written without header ("direct") holds the records only.
package org.jetel.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordMetadataXMLReaderWriter;
import org.jetel.metadata.MetadataUtils;

public final class EdgeDebugFormat {

	public static final byte[] MAGIC = { 'E', 'D', 'B', 'G' };
	public static final int VERSION = 1;
	public static final int END = -1;

	private EdgeDebugFormat() {
	}

	public static void writeHeader(DataOutputStream out, DataRecordMetadata metadata) throws IOException {
		out.write(MAGIC);
		out.writeInt(VERSION);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		DataRecordMetadataXMLReaderWriter.write(metadata, xml);
		out.writeInt(xml.size());
		out.write(xml.toByteArray());
	}

	public static DataRecordMetadata readHeader(DataInputStream in) throws IOException {
		byte[] magic = new byte[MAGIC.length];
		in.readFully(magic);
		for (int i = 0; i < MAGIC.length; i++) {
			if (magic[i] != MAGIC[i]) {
				throw new IOException("Not an edge debug stream");
			}
		}
		int version = in.readInt();
		if (version != VERSION) {
			throw new IOException("Unsupported edge debug stream version " + version);
		}
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid metadata length " + length);
		}
		byte[] xml = new byte[length];
		in.readFully(xml);
		return MetadataUtils.readMetadata(new String(xml, StandardCharsets.UTF_8));
	}

	/**
	 * Field values go through Java serialisation, and any value that is not Serializable is stored
	 * as its toString text. The engine writes records in its own binary record format instead.
	 */
	public static byte[] serialize(DataRecord record) throws IOException {
		Object[] values = new Object[record.getNumFields()];
		for (int i = 0; i < values.length; i++) {
			Object value = record.getField(i).getValue();
			values[i] = value == null || value instanceof Serializable ? value : value.toString();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(values);
		}
		return bytes.toByteArray();
	}

	public static void writeRecord(DataOutputStream out, DataRecord record) throws IOException {
		byte[] bytes = serialize(record);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public static void writeRawRecord(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public static void writeEnd(DataOutputStream out) throws IOException {
		out.writeInt(END);
	}

	/** The next record's bytes; null at the end of the stream. */
	public static byte[] readRawRecord(DataInputStream in) throws IOException {
		int length;
		try {
			length = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		if (length == END) {
			return null;
		}
		if (length < 0) {
			throw new IOException("Invalid record length " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	public static Object[] deserialize(byte[] bytes) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (Object[]) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Invalid record data: " + e.getMessage(), e);
		}
	}

	/** Fills a record with the values of serialised record bytes. */
	public static void fill(DataRecord record, byte[] bytes) throws IOException {
		Object[] values = deserialize(bytes);
		for (int i = 0; i < record.getNumFields() && i < values.length; i++) {
			record.getField(i).setValue(values[i]);
		}
	}

	static DataInputStream data(InputStream in) {
		return in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
	}

	static DataOutputStream data(OutputStream out) {
		return out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
	}
}
