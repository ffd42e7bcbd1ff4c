// Stand-in for the ETL engine's file operations: content of a file that can be written (replaced) or appended to.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface WritableContent {

	WritableByteChannel write() throws IOException;

	WritableByteChannel append() throws IOException;
}
