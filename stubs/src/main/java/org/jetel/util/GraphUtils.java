/*
 * Stand-in for the ETL engine's GraphUtils: an independent copy of a transformation graph, made
 * by reading the graph's job file again with a copy of its runtime context.
 */
package org.jetel.util;

import java.io.InputStream;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.FileUtils;

public final class GraphUtils {

	private GraphUtils() {
	}

	/**
	 * A new graph equal to the given one as read from its job file; changes to either do not
	 * reach the other.
	 */
	public static TransformationGraph duplicateGraph(TransformationGraph graph) {
		GraphRuntimeContext context = graph.getRuntimeContext();
		String jobUrl = context.getJobUrl();
		if (jobUrl == null) {
			throw new JetelRuntimeException("Graph " + graph.getId() + " cannot be duplicated, it has no job file");
		}
		// the job file is read through the graph's own authority proxy (sandbox URLs)
		ContextProvider.Context graphContext = ContextProvider.registerGraph(graph);
		try (InputStream in = FileUtils.getInputStream(context.getContextURL(), jobUrl)) {
			return TransformationGraphXMLReaderWriter.loadGraph(in, context.createCopy());
		} catch (Exception e) {
			throw new JetelRuntimeException("Graph " + graph.getId() + " cannot be duplicated", e);
		} finally {
			ContextProvider.unregister(graphContext);
		}
	}
}
