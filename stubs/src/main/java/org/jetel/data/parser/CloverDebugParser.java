// Stand-in for the ETL engine's parser of edge debug data.
package org.jetel.data.parser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetel.graph.EdgeDebugFormat;
import org.jetel.metadata.DataRecordMetadata;

public final class CloverDebugParser {

	private CloverDebugParser() {
	}

	/** The metadata written in the header of edge debug data. */
	public static DataRecordMetadata getExternalMetadata(InputStream in) throws IOException {
		return EdgeDebugFormat.readHeader(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in));
	}
}
