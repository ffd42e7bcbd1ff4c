package com.tordarel.server.sandbox;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.formatter.DataFormatter;
import org.jetel.data.parser.TextParser;
import org.jetel.data.parser.TextParserConfiguration;
import org.jetel.data.parser.TextParserFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Transforms data stream of well-structured records (readable by {@link TextParser}) on its input
 * to data stream of well-formatted records (formattable by {@link DataFormatter}) on its output. 
 * 
 */
public class StructuredFilePreviewStream extends InputStream {

    /**
     * Used when the constructor gets a limit of zero or less.
     */
    private static final int DEFAULT_RECORD_LIMIT = 100;
    
    /** A {@link WritableByteChannel} to be used as data destination for {@link #formatter} */
    private static class ByteBufferChannel implements WritableByteChannel {
        
        /**
         * Holds exactly the bytes of the last write. read() consumes them with get().
         */
        public ByteBuffer buffer;        
       
        public ByteBufferChannel() {
            this.buffer = ByteBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE);
            buffer.clear();
            // With a limit of 0, the first read() sees no remaining bytes and fetches a record.
            this.buffer.limit(0); // prevent from reading anything
        }

		@Override
		public int write(ByteBuffer src) throws IOException {
			// Each write replaces the previous contents, so a record must be read fully before the
			// next one is formatted. A write longer than the buffer capacity throws
			// BufferOverflowException.
			buffer.clear();
			while (src.hasRemaining()) {
				buffer.put(src.get());
			}
			buffer.flip();
			return 0;
		}

		@Override
		public void close() throws IOException {}

		@Override
		public boolean isOpen() {
			return true;
		}
    	
    }

    // members
    
    private DataRecord record;
    private TextParser parser;
    private DataFormatter formatter;
    private ByteBufferChannel channel = new ByteBufferChannel();
    private int recordLimit;
    private int recordsRead;

    /**
     * 
     * @param source
     * @param sourceMetadata
     * @param outputMetadata used for formatting output records
     * @param limit maximum records processed (zero or negative number means default limit {@value #DEFAULT_RECORD_LIMIT})
     * @param charset a charset used for {@link DataFormatter} creation
     */
	public StructuredFilePreviewStream(InputStream source, DataRecordMetadata sourceMetadata, DataRecordMetadata outputMetadata,
			int limit, String charset) {
        TextParserConfiguration parserCfg = new TextParserConfiguration();
        parserCfg.setMetadata(sourceMetadata);
        parserCfg.setCharset(charset);
        parserCfg.setVerbose(true);
        this.parser = TextParserFactory.getParser(parserCfg);
        try {
			this.parser.init();
			this.parser.setDataSource(source);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ComponentNotReadyException e) {
			throw new RuntimeException(e);
		}
		
        this.formatter = new DataFormatter(charset);
        try {
			this.formatter.init(outputMetadata);
			this.formatter.setDataTarget(channel);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

        this.record = DataRecordFactory.newRecord(sourceMetadata);
        this.recordLimit = limit > 0 ? limit : DEFAULT_RECORD_LIMIT;
    }

	@Override
	public int read() throws IOException {
        // A new record is parsed and formatted only after the previous one has been drained.
        if (!channel.buffer.hasRemaining()) {
            try {
				// The limit is checked before parsing, so the record after the limit is never read
				// from the source.
				if (recordsRead == recordLimit || parser.getNext(record) == null) {
				    return -1;
				}
			} catch (JetelException e) {
				throw new IOException(e.getMessage());
			}
            formatter.write(record);
            formatter.flush();
            recordsRead++;
        }
        // Masking keeps bytes 0x80 to 0xFF at 128 to 255, so they are not mistaken for the -1
        // end-of-stream value.
        return channel.buffer.get() & 0xFF;
	}
	
}
