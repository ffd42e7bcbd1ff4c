// Stand-in for the ETL engine's file operations: primitive handler that can also remove a directory with its content in one step.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.net.URI;

public interface RecursiveDeleteHandler extends SimpleHandler {

	boolean removeDirRecursively(URI uri) throws IOException;
}
