/*
 * Stand-in for the worker program's job runner: runs each ExecutionCommand the server sends on
 * the engine (the job file is read through the run's authority proxy, the graph is initialised
 * and its WatchDog started on the engine thread manager), and keeps the runs until the server
 * releases them, so it can ask for their tracking, abort them and approve their phases. A
 * command with mini graph options runs the mini graph its generator makes of the job (a data
 * view), whose records the server then fetches. The run's events reach the server as the
 * engine's CloverJMX notifications.
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.ExecutionCommand;
import com.tordarel.server.worker.commons.debug.MiniGraphGenerator;
import com.tordarel.server.worker.commons.debug.MiniGraphGenerator.MiniGraphExecution;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;
import com.tordarel.server.worker.commons.exception.JobNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.SerializableException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.ContextProvider.Context;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.EngineInitializer;
import org.jetel.graph.runtime.EngineThreadManager;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.graph.runtime.jmx.CloverJMX;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.w3c.dom.Document;

public class WorkerJobs {

	private static final Logger logger = LogManager.getLogger(WorkerJobs.class);

	private final ParentNodeClient parent;
	private final EngineThreadManager threadManager = new EngineThreadManager();
	private final Map<Long, WatchDog> runs = new ConcurrentHashMap<>();
	private final Map<Long, MiniGraphExecution> miniGraphs = new ConcurrentHashMap<>();

	public WorkerJobs(ParentNodeClient parent) {
		this.parent = parent;
	}

	/** A new authority proxy serving the run of the given context. */
	public WorkerAuthorityProxy createAuthorityProxy(GraphRuntimeContext context) {
		WorkerAuthorityProxy proxy = new WorkerAuthorityProxy(parent, this);
		context.setAuthorityProxy(proxy);
		return proxy;
	}

	/**
	 * Reads the job file of the context: sandbox URLs through the authority proxy (the server
	 * resolves them to its files), other URLs directly.
	 */
	public TransformationGraph loadGraph(GraphRuntimeContext context, WorkerAuthorityProxy proxy) throws Exception {
		String jobUrl = context.getJobUrl();
		if (jobUrl == null) {
			throw new IllegalArgumentException("Run " + context.getRunId() + " has no job file");
		}
		try (InputStream in = openJobFile(context, proxy, jobUrl)) {
			return TransformationGraphXMLReaderWriter.loadGraph(in, context);
		}
	}

	private static InputStream openJobFile(GraphRuntimeContext context, WorkerAuthorityProxy proxy, String jobUrl) throws IOException {
		if (SandboxUrlUtils.isSandboxUrl(jobUrl)) {
			try {
				return Channels.newInputStream(proxy.getSandboxResourceInput(new URI(SandboxUrlUtils.SANDBOX_PROTOCOL,
						SandboxUrlUtils.getSandboxCode(jobUrl), "/" + SandboxUrlUtils.getRelativeUrl(jobUrl), null)));
			} catch (URISyntaxException e) {
				throw new IOException("Invalid job URL " + jobUrl, e);
			}
		}
		return FileUtils.getInputStream(context.getContextURL(), jobUrl);
	}

	/**
	 * Starts the run of the command: the job is read and initialised before this returns (a
	 * failure goes back to the server as the call's exception), then it runs on its own thread.
	 */
	public void execute(ExecutionCommand command) {
		GraphRuntimeContext context = command.getRuntimeContext();
		long runId = context.getRunId();
		if (runs.containsKey(runId)) {
			throw new IllegalStateException("Run " + runId + " is already known to the worker");
		}
		logger.info("Starting run " + runId + " of " + context.getJobUrl());
		try {
			WorkerAuthorityProxy proxy = createAuthorityProxy(context);
			MiniGraphOptions miniGraphOptions = command.getMiniGraphOptions();
			TransformationGraph graph;
			if (miniGraphOptions != null && miniGraphOptions.getGraphGenerator() != null) {
				graph = loadMiniGraph(context, proxy, miniGraphOptions);
			} else {
				graph = loadGraph(context, proxy);
			}
			if (!graph.isInitialized()) {
				EngineInitializer.initGraph(graph, context);
			}
			DictionaryValuesContainer dictionary = context.getDictionaryContent();
			if (dictionary != null && !dictionary.isEmpty()) {
				DictionaryValuesContainer.chargeEngineDictionary(dictionary, graph.getDictionary());
			}
			WatchDog watchDog = new WatchDog(graph, context);
			watchDog.setFinishJMX(true);
			watchDog.init(threadManager);
			runs.put(runId, watchDog);
			threadManager.executeWatchDog(watchDog);
		} catch (Exception e) {
			logger.error("Run " + runId + " cannot be started", e);
			throw new JetelRuntimeException("Run " + runId + " cannot be started in the worker: " + e.getMessage(), SerializableException.wrap(e));
		}
	}

	/**
	 * Makes the mini graph of the options from the job (its XML given in the options, else the
	 * job file) and prepares the reading of its records.
	 */
	private TransformationGraph loadMiniGraph(GraphRuntimeContext context, WorkerAuthorityProxy proxy, MiniGraphOptions options)
			throws Exception {
		MiniGraphGenerator generator = options.getGraphGenerator();
		Document document;
		String jobSource = options.getJobSource();
		if (jobSource != null && !jobSource.trim().isEmpty()) {
			document = generator.createGraphDocument(new ByteArrayInputStream(jobSource.getBytes(StandardCharsets.UTF_8)), options);
		} else {
			String jobUrl = options.getJobUrl() != null ? options.getJobUrl() : context.getJobUrl();
			try (InputStream in = openJobFile(context, proxy, jobUrl)) {
				document = generator.createGraphDocument(in, options);
			}
		}
		TransformationGraph graph = new TransformationGraphXMLReaderWriter(context).read(document);
		Context graphContext = ContextProvider.registerGraph(graph);
		try {
			miniGraphs.put(context.getRunId(), generator.prepareExecution(graph, options, false));
		} finally {
			ContextProvider.unregister(graphContext);
		}
		return graph;
	}

	/** The mini graph execution of a data view run, or null for other runs. */
	public MiniGraphExecution getMiniGraphExecution(long runId) {
		return miniGraphs.get(runId);
	}

	/** The watchdog of a run the worker keeps, or null. */
	public WatchDog getWatchDog(long runId) {
		return runs.get(runId);
	}

	private WatchDog requireWatchDog(long runId) {
		WatchDog watchDog = runs.get(runId);
		if (watchDog == null) {
			throw new JobNotFoundException("Run " + runId + " is not known to the worker");
		}
		return watchDog;
	}

	public GraphTracking getGraphTracking(long runId) {
		return requireWatchDog(runId).getGraphTracking();
	}

	/** Asks the run to stop; the run reports its end (aborted) as usual. */
	public void abort(long runId) {
		WatchDog watchDog = runs.get(runId);
		if (watchDog == null) {
			logger.debug("Abort of run " + runId + " ignored, the run is not known to the worker");
			return;
		}
		logger.info("Aborting run " + runId);
		watchDog.abort(false);
	}

	public void abortAll() {
		for (Long runId : new ArrayList<>(runs.keySet())) {
			WatchDog watchDog = runs.get(runId);
			if (watchDog != null && !watchDog.getStatus().isStop()) {
				abort(runId);
			}
		}
	}

	/** Forgets a run; a run still going is aborted first. */
	public void release(long runId) {
		miniGraphs.remove(runId);
		WatchDog watchDog = runs.remove(runId);
		if (watchDog != null) {
			CloverJMX.getInstance().releaseJob(runId);
			logger.debug("Run " + runId + " released");
		}
	}

	public void setApprovedPhaseNumber(long runId, int phaseNumber, DictionaryValuesContainer dictionary) {
		requireWatchDog(runId).setApprovedPhaseNumber(phaseNumber, dictionary);
	}

	/** The number of runs that have not ended yet. */
	public int getRunningJobCount() {
		int count = 0;
		for (WatchDog watchDog : runs.values()) {
			if (!watchDog.getStatus().isStop()) {
				count++;
			}
		}
		return count;
	}

	public List<Long> getRunIds() {
		return new ArrayList<>(runs.keySet());
	}

	/** Aborts all runs and stops the engine threads, waiting up to the given time. */
	public void shutdown(long timeoutMillis) {
		abortAll();
		try {
			if (!threadManager.free(timeoutMillis)) {
				threadManager.freeNow();
			}
		} catch (InterruptedException e) {
			threadManager.freeNow();
			Thread.currentThread().interrupt();
		}
	}
}
