package com.tordarel.server.worker.commons.debug;

import java.io.Serializable;

/**
 * A batch of viewed records: the records serialized in the engine's binary data format, their
 * number, and whether the end of data has been reached.
 */
public class DataView implements Serializable {

	private static final long serialVersionUID = -5853787318416040349L;

	private byte[] recordStream;

	private int recordCount;

	private boolean noMoreData;

	public byte[] getRecordStream() {
		return recordStream;
	}

	public void setRecordStream(byte[] recordStream) {
		this.recordStream = recordStream;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public boolean isNoMoreData() {
		return noMoreData;
	}

	public void setNoMoreData(boolean noMoreData) {
		this.noMoreData = noMoreData;
	}

	@Override
	public String toString() {
		// A missing stream prints as 0 bytes, the same as an empty one.
		return "DataView[records=" + recordCount + ", bytes=" + (recordStream != null ? recordStream.length : 0) + ", noMoreData=" + noMoreData + "]";
	}
}
