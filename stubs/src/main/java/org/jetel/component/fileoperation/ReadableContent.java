// Stand-in for the ETL engine's file operations: content of a file that can be read.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public interface ReadableContent {

	ReadableByteChannel read() throws IOException;
}
