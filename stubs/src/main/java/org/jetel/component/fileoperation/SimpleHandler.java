// Stand-in for the ETL engine's file operations: primitive operations on single files and directories of one kind of storage, on which
// the operation handlers build.
package org.jetel.component.fileoperation;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.List;

public interface SimpleHandler {

	/** Information about the file; null when it does not exist. */
	Info info(URI uri) throws IOException;

	/** The children of a directory. */
	List<URI> list(URI uri) throws IOException;

	boolean createFile(URI uri) throws IOException;

	boolean makeDir(URI uri) throws IOException;

	boolean deleteFile(URI uri) throws IOException;

	/** Removes an empty directory. */
	boolean removeDir(URI uri) throws IOException;

	boolean setLastModified(URI uri, Date date) throws IOException;

	/** Moves a file; returns the target, or null if the storage cannot move it directly. */
	URI moveFile(URI source, URI target) throws IOException;

	URI copyFile(URI source, URI target) throws IOException;

	URI renameTo(URI source, URI target) throws IOException;

	ReadableByteChannel read(URI uri) throws IOException;

	WritableByteChannel write(URI uri) throws IOException;

	WritableByteChannel append(URI uri) throws IOException;
}
