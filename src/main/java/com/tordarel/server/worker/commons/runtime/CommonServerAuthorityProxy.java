/*
 * Shared base for server-side authority proxies that does four jobs. It marks two event file
 * password parameters secure, fills a graph's runtime and compile classpaths from a subclass's
 * ClasspathConfiguration, records a node's index within its phase, and splits one file between
 * parallel workers. Both split methods ask the subclass for this worker's index and the worker
 * count. They cut the bytes after the channel's current position into equal shares, and the last
 * worker takes everything to the end of the file.
 */
package com.tordarel.server.worker.commons.runtime;

import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.ContextProvider;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.Node;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.util.FileConstrains;
import org.jetel.util.bytes.ByteBufferUtils;

import com.tordarel.server.worker.commons.api.ClasspathConfiguration;

/**
 * Common functionality of {@link IAuthorityProxy}.
 *
 */
public abstract class CommonServerAuthorityProxy extends IAuthorityProxy {
	
	/**
	 * Marks event file password parameters as secure.
	 */
	@Override
	public void modifyGraphParameter(GraphParameter graphParameter) {
		if ("EVENT_FILE_AUTH_PASSWORD".equals(graphParameter.getName())) {
			graphParameter.setSecure(true);
		} else if ("EVENT_FILE_AUTH_PASSWORD_URL_ENCODED".equals(graphParameter.getName())) {
			graphParameter.setSecure(true);
		}
	}
	
	/**
	 * Updates classpath in a graph runtime context according to
	 * {@link #getClasspathConfiguration(String)} implementation.
	 * 
	 * @param context graph runtime context
	 */
	@Override
	public void updateClasspath(GraphRuntimeContext context) {
		ClasspathConfiguration classpathConf = getClasspathConfiguration(context.getJobUrl());
		context.setRuntimeClassPath(classpathConf.getPrimaryUrls());
		context.setCompileClassPath(classpathConf.getSecondaryUrls());
	}
	
	/**
	 * Implement this method to configure class loading for the graph.
	 * 
	 * @param jobUrl
	 * @return classpath configuration
	 */
	public abstract ClasspathConfiguration getClasspathConfiguration(String jobUrl);
	
	
	/**
	 * Sets source order index in a graph runtime context according to node's
	 * position within phase's nodes.
	 * 
	 * @param context graph runtime context
	 */
	protected void assignSourceOrderIndex(final GraphRuntimeContext context) {

		// With no node in the current context, no index is set.
		final Node node = ContextProvider.getNode();
		if (node != null) {
			// The index follows the iteration order of the phase's node map, copied into a list so
			// that indexOf can be used.
			List<Node> phaseNodes = new ArrayList<>(node.getPhase().getNodes().values());
			context.setSourceOrderIndex(phaseNodes.indexOf(node));
		}

	}
	
	/**
	 * @see IAuthorityProxy#assignFilePortion(String, String, SeekableByteChannel, Charset, String[])
	 */
	@Override
	public FileConstrains assignFilePortion(String graphUrl, String fileUrl, SeekableByteChannel in, Charset charset, String[] delimiters)
			throws IOException {
		
		WorkerInfo4FileApportioning workerInfo4FileApportioning = getWorkerInfo4FileApportioning(graphUrl, fileUrl);
		
		// A missing answer or zero workers returns null, which also keeps the division below from
		// dividing by zero.
		if (workerInfo4FileApportioning == null || workerInfo4FileApportioning.workerCount == 0) {
			return null;
		}
		
		final long position = in.position();
		final long size = in.size();
		final long availableFileLength = size - position;
		// Integer division: 1000 available bytes over 3 workers gives shares of 333, and the
		// leftover byte goes to the last worker.
		final long partitionSize = availableFileLength / workerInfo4FileApportioning.workerCount;

		long startPosition = position;
		if (workerInfo4FileApportioning.workerIndex > 0) {
			startPosition += workerInfo4FileApportioning.workerIndex * partitionSize;
			// The channel is moved to the raw cut, and the distance that findNextRecord reports
			// from there is added, so the start lands on a record boundary.
			in.position(startPosition);
			startPosition += ByteBufferUtils.findNextRecord(in, charset, delimiters);
		}
		
		long endPosition;
		if (workerInfo4FileApportioning.workerIndex == workerInfo4FileApportioning.workerCount - 1) {
			endPosition = size;
		} else {
			// Computed the same way as the next worker's start, so neighbouring portions meet at
			// the same point. Unless there is only one worker, the channel position is left moved
			// and is not restored.
			endPosition = position + (workerInfo4FileApportioning.workerIndex + 1) * partitionSize;
			in.position(endPosition);
			endPosition += ByteBufferUtils.findNextRecord(in, charset, delimiters);
		}
		return new FileConstrains(fileUrl, startPosition, endPosition);
	}

	/**
	 * @see IAuthorityProxy#assignFilePortion(String, String, SeekableByteChannel, int)
	 */
	@Override
	public FileConstrains assignFilePortion(String graphUrl, String fileUrl, SeekableByteChannel in, int recordSize) throws IOException {
		
		WorkerInfo4FileApportioning workerInfo4FileApportioning = getWorkerInfo4FileApportioning(graphUrl, fileUrl);
		
		if (workerInfo4FileApportioning == null || workerInfo4FileApportioning.workerCount == 0) {
			return null;
		}
		
		final long position = in.position();
		final long size = in.size();
		final long availableFileLength = size - position;
		final long partitionSize = availableFileLength / workerInfo4FileApportioning.workerCount;

		long startPosition = position;
		if (workerInfo4FileApportioning.workerIndex > 0) {
			// The share is rounded down to whole records. With 1000 bytes, 3 workers and 100-byte
			// records, 333 becomes 300, so worker 1 covers 300 to 600 and worker 2, the last,
			// covers 600 to 1000. A recordSize of zero throws ArithmeticException.
			startPosition += workerInfo4FileApportioning.workerIndex * ((partitionSize / recordSize) * recordSize);
		}
		long endPosition;
		if (workerInfo4FileApportioning.workerIndex == workerInfo4FileApportioning.workerCount - 1) {
			endPosition = size;
		} else {
			endPosition = position + (workerInfo4FileApportioning.workerIndex + 1) * ((partitionSize / recordSize) * recordSize);
		}

		return new FileConstrains(fileUrl, startPosition, endPosition);
	}

	/**
	 * Serializable pair giving a worker its zero-based index among workerCount workers sharing one
	 * file; index workerCount - 1 is the last worker.
	 */
	public static class WorkerInfo4FileApportioning implements Serializable {
		
		private static final long serialVersionUID = 1251826111326286495L;
		
		int workerIndex;
		int workerCount;
		
		public WorkerInfo4FileApportioning(int workerIndex, int workerCount) {
			this.workerIndex = workerIndex;
			this.workerCount = workerCount;
		}
	}
	
	/**
	 * Returning null or a count of zero makes both split methods return null.
	 */
	public abstract WorkerInfo4FileApportioning getWorkerInfo4FileApportioning(String graphUrl, String fileUrl) throws IOException;
}
