// Stand-in for the ETL engine's parser of records from text.
package org.jetel.data.parser;

import java.io.IOException;
import java.io.InputStream;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;

public interface TextParser {

	void init() throws ComponentNotReadyException;

	void setDataSource(InputStream source) throws IOException;

	/** Parses the next record into the given one; null at the end of the data. */
	DataRecord getNext(DataRecord record) throws JetelException;
}
