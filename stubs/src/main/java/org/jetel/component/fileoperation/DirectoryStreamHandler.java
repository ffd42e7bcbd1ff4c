// Stand-in for the ETL engine's file operations: source of the entries of one directory, used to walk a tree.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;

public interface DirectoryStreamHandler {

	DirectoryStream<Info> directoryStream(URI uri) throws IOException;
}
