package com.tordarel.server.worker.commons.debug;

import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.TimeoutException;

import org.jetel.data.DataRecord;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.w3c.dom.Document;

/**
 * Builds a mini graph - a reduced copy of a job made to show data - and prepares its execution.
 */
public interface MiniGraphGenerator extends Serializable {

	/**
	 * Reads the job XML and reduces it to the mini graph's document.
	 */
	Document createGraphDocument(InputStream jobXml, MiniGraphOptions options);

	/**
	 * Completes the graph created from the document with the view reader.
	 * 
	 * @param clusterEnabled {@code true} when the graph runs in a cluster and the viewed component
	 *        is to be allocated to the node named by the options
	 */
	MiniGraphExecution prepareExecution(TransformationGraph graph, MiniGraphOptions options, boolean clusterEnabled);

	/**
	 * A running mini graph, read through its view reader.
	 */
	class MiniGraphExecution {

		private final ViewReader viewReader;

		public MiniGraphExecution(ViewReader viewReader) {
			// Rejecting null here lets every getter below delegate without a check.
			if (viewReader == null) {
				throw new NullPointerException("viewReader");
			}
			this.viewReader = viewReader;
		}

		public TransformationGraph getGraph() {
			return viewReader.getTransformationGraph();
		}

		public DataRecordMetadata getMetadata() {
			return viewReader.getMetadata();
		}

		/**
		 * @return the result of the view reader, i.e. of the data flow being viewed
		 */
		public Result getResult() {
			// The result can still change while the graph runs.
			return viewReader.getRunResult();
		}

		/**
		 * @return {@code true} when records can be read
		 */
		public boolean isReady() {
			// Ready means the view reader has finished initializing, not that the graph has
			// finished.
			return viewReader.isFinished();
		}

		/**
		 * Waits at most the given time (ms) until records can be read.
		 */
		public boolean waitForReady(long timeoutMillis) throws InterruptedException {
			// Returns false when the time runs out first.
			return viewReader.awaitFinished(timeoutMillis);
		}

		/**
		 * @return the next record, {@code null} at the end of data
		 * @throws TimeoutException when no record arrived in time
		 */
		public DataRecord nextRecord(long timeoutMillis) throws InterruptedException, TimeoutException {
			// A null record means end of data; a TimeoutException means the graph is still running
			// and may yet deliver.
			return viewReader.pollRecord(timeoutMillis);
		}

		public ViewReader getViewReader() {
			return viewReader;
		}
	}
}
