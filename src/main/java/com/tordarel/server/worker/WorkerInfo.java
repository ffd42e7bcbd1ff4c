package com.tordarel.server.worker;

import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;

/**
 * This interface defines additional methods for Operations.
 */
public interface WorkerInfo extends WorkerOperations, WorkerInstance {

	String getLogTail(LocalDateTime since);

	void setLogSize(int size);

	/**
	 * Retrieves the size of the worker's log tail.
	 *
	 * @return log tail size
	 */
	int getLogSize();

	/**
	 * Reloads licenses depending on given descriptor list.
	 *
	 * @param licenses list of new {@link LicenseDescriptor}
	 */
	void reloadLicenses(List<LicenseDescriptor> licenses);

	/**
	 * @return id of worker
	 */
	long getId();


	/**
	 * Lets the worker write a heap dump to the given file and returns the worker's response.
	 *
	 * @param heapDump file to write the dump to
	 * @param dumpLive whether only live objects are dumped
	 * @return response with data
	 */
	Response<Object> dumpHeap(File heapDump, boolean dumpLive);

	/**
	 * Lets the worker write a thread dump to the given file and returns the worker's response.
	 */
	Response<Object> dumpThreads(final File destination);
}
