package com.tordarel.server.utils.edge;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data of an edge between two workers of a partitioned job: the writing worker writes to the
 * output stream, the reading worker reads from the input stream. Each side closes its stream when
 * it is done (see the release of the job's environment).
 */
public interface RemoteEdgeBuffer {

	/**
	 * Used by the writing worker; the reading worker gets the data through getInputStream.
	 */
	OutputStream getOutputStream();

	InputStream getInputStream();

}
