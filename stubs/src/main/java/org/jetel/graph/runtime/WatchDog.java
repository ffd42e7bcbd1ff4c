// Stand-in for the ETL engine's watchdog of a run: runs the graph's phases in the order of their numbers, the enabled
// components of a phase together, keeps the run's result and tracking, and sends the run's
// notifications through CloverJMX. A failing component fails its phase and the run; an abort
// stops the running components.
package org.jetel.graph.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.enums.EnabledEnum;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.Edge;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Phase;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.CloverJMX;
import org.jetel.graph.runtime.jmx.CloverJMXMBean;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.graph.runtime.jmx.GraphErrorDetail;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.GraphTrackingDetail;

public class WatchDog implements Runnable {

	private static final Logger logger = LogManager.getLogger(WatchDog.class);

	/** Hands out ids of the tokens (records) a jobflow passes, unique within the run. */
	public static class TokenTracker {
		private final AtomicLong lastId = new AtomicLong();

		public long nextTokenId() {
			return lastId.incrementAndGet();
		}
	}

	private final TransformationGraph graph;
	private final GraphRuntimeContext runtimeContext;
	private final TokenTracker tokenTracker = new TokenTracker();
	private final CountDownLatch finished = new CountDownLatch(1);
	private EngineThreadManager threadManager;
	private boolean finishJMX = true;
	private volatile boolean started;
	private volatile boolean runIt = true;
	private volatile Result result = Result.READY;
	private volatile long startTime;
	private volatile long endTime;
	private volatile GraphError graphError;
	private volatile Phase runningPhase;
	private volatile int approvedPhaseNumber = Integer.MIN_VALUE;

	public WatchDog(TransformationGraph graph, GraphRuntimeContext runtimeContext) {
		this.graph = graph;
		this.runtimeContext = runtimeContext;
		graph.setRuntimeContext(runtimeContext);
	}

	public long getRunId() {
		return runtimeContext.getRunId();
	}

	public TransformationGraph getGraph() {
		return graph;
	}

	public GraphRuntimeContext getGraphRuntimeContext() {
		return runtimeContext;
	}

	/** Whether the final notification (finished, error, aborted) is sent. */
	public void setFinishJMX(boolean finishJMX) {
		this.finishJMX = finishJMX;
	}

	/** Binds the watchdog to the thread manager that runs its components and registers the run. */
	public void init(EngineThreadManager threadManager) {
		this.threadManager = threadManager;
		CloverJMX.getInstance().registerWatchDog(this);
	}

	public TokenTracker getTokenTracker() {
		return tokenTracker;
	}

	public Result getStatus() {
		return result;
	}

	/** A snapshot of the run's tracking. */
	public GraphTracking getGraphTracking() {
		return new GraphTrackingDetail(getRunId(), graph, result, startTime, endTime, graphError, runningPhase);
	}

	public void setApprovedPhaseNumber(int phaseNumber, DictionaryValuesContainer dictionary) {
		approvedPhaseNumber = phaseNumber;
		DictionaryValuesContainer.chargeEngineDictionary(dictionary, graph.getDictionary());
	}

	public int getApprovedPhaseNumber() {
		return approvedPhaseNumber;
	}

	/** Waits until the run has ended and its last notification is sent; returns at once if it never started. */
	public static void awaitTrackingFinished(WatchDog watchDog) throws InterruptedException {
		if (watchDog != null && watchDog.started) {
			watchDog.finished.await();
		}
	}

	public void abort() {
		abort(true);
	}

	/**
	 * Stops the run: the running components are asked to stop and interrupted.
	 *
	 * @param wait whether to wait until the run has ended
	 */
	public void abort(boolean wait) {
		runIt = false;
		Phase phase = runningPhase;
		if (phase != null) {
			for (Node node : phase.getNodes().values()) {
				node.abort();
			}
		}
		if (!started) {
			result = Result.ABORTED;
			return;
		}
		if (wait) {
			try {
				finished.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run() {
		started = true;
		startTime = System.currentTimeMillis();
		ContextProvider.Context context = ContextProvider.registerGraph(graph);
		CloverJMX jmx = CloverJMX.getInstance();
		long runId = getRunId();
		try {
			if (!runIt) {
				result = Result.ABORTED;
			} else {
				if (!graph.isInitialized()) {
					try {
						EngineInitializer.initGraph(graph, runtimeContext);
					} catch (Exception e) {
						fail(GraphErrorDetail.createInstance(e));
						jmx.sendNotification(runId, CloverJMXMBean.INIT_ERROR, e);
						return;
					}
				}
				result = Result.RUNNING;
				Properties started = new Properties();
				started.putAll(runtimeContext.getAdditionalProperties());
				jmx.sendNotification(runId, CloverJMXMBean.GRAPH_STARTED, started);
				for (Edge edge : graph.getEdges().values()) {
					edge.init();
				}
				for (Phase phase : graph.getPhases()) {
					if (!runIt) {
						break;
					}
					runPhase(phase);
					if (result == Result.ERROR || !runIt) {
						break;
					}
					jmx.sendNotification(runId, CloverJMXMBean.PHASE_FINISHED, new PhaseFinishedJMXNotificationData(getGraphTracking(),
							DictionaryValuesContainer.getDictionaryValuesContainer(graph.getDictionary(), true, true, true)));
				}
				if (result == Result.RUNNING) {
					result = runIt ? Result.FINISHED_OK : Result.ABORTED;
				} else if (!runIt && result != Result.ERROR) {
					result = Result.ABORTED;
				}
			}
			endTime = System.currentTimeMillis();
			jmx.sendNotification(runId, CloverJMXMBean.TRACKING_UPDATED, getGraphTracking());
			if (finishJMX) {
				String type = result == Result.FINISHED_OK ? CloverJMXMBean.GRAPH_FINISHED
						: result == Result.ERROR ? CloverJMXMBean.GRAPH_ERROR : CloverJMXMBean.GRAPH_ABORTED;
				jmx.sendNotification(runId, type, DictionaryValuesContainer.getDictionaryValuesContainer(graph.getDictionary(), false, true, false));
			}
		} catch (RuntimeException e) {
			logger.error("Run " + runId + " failed", e);
			fail(GraphErrorDetail.createInstance(e));
			jmx.sendNotification(runId, CloverJMXMBean.TRACKING_UPDATED, getGraphTracking());
			if (finishJMX) {
				jmx.sendNotification(runId, CloverJMXMBean.GRAPH_ERROR,
						DictionaryValuesContainer.getDictionaryValuesContainer(graph.getDictionary(), false, true, false));
			}
		} finally {
			if (endTime == 0) {
				endTime = System.currentTimeMillis();
			}
			ContextProvider.unregister(context);
			finished.countDown();
		}
	}

	private void fail(GraphError error) {
		graphError = error;
		result = Result.ERROR;
		endTime = System.currentTimeMillis();
	}

	private void runPhase(Phase phase) {
		runningPhase = phase;
		phase.setStartTime(System.currentTimeMillis());
		phase.setResult(Result.RUNNING);
		List<Node> running = new ArrayList<>();
		List<Future<?>> futures = new ArrayList<>();
		Node failed = null;
		for (Node node : phase.getNodes().values()) {
			if (node.getEnabled() == EnabledEnum.DISABLED || node.getEnabled() == EnabledEnum.NEVER_RUNNABLE) {
				closeOutputs(node);
				continue;
			}
			try {
				node.preExecute();
			} catch (Exception e) {
				node.setResultCode(Result.ERROR);
				failed = node;
				graphError = new GraphErrorDetail(e.getMessage(), e, node.getId(), node.getType());
				break;
			}
			running.add(node);
		}
		if (failed == null) {
			for (Node node : running) {
				futures.add(threadManager != null ? threadManager.executeNode(node) : startThread(node));
			}
			long interval = runtimeContext.getTrackingInterval() == null ? GraphRuntimeContext.DEFAULT_TRACKING_INTERVAL
					: runtimeContext.getTrackingInterval();
			long lastTracking = System.currentTimeMillis();
			boolean allDone = false;
			while (!allDone) {
				allDone = true;
				for (int i = 0; i < futures.size(); i++) {
					Future<?> future = futures.get(i);
					try {
						future.get(100, TimeUnit.MILLISECONDS);
					} catch (TimeoutException e) {
						allDone = false;
					} catch (InterruptedException e) {
						runIt = false;
						Thread.currentThread().interrupt();
					} catch (ExecutionException | java.util.concurrent.CancellationException e) {
						// the node records its own result
					}
					Node node = running.get(i);
					if (failed == null && node.getResultCode() == Result.ERROR) {
						failed = node;
						for (Node other : running) {
							if (other != node) {
								other.abort();
							}
						}
					}
				}
				if (!runIt) {
					for (Node node : running) {
						node.abort();
					}
				}
				if (!allDone && System.currentTimeMillis() - lastTracking >= interval) {
					lastTracking = System.currentTimeMillis();
					CloverJMX.getInstance().sendNotification(getRunId(), CloverJMXMBean.TRACKING_UPDATED, getGraphTracking());
				}
			}
		}
		phase.setEndTime(System.currentTimeMillis());
		if (failed != null) {
			if (graphError == null) {
				Throwable cause = failed.getResultException();
				String message = failed.getResultMsg() != null ? failed.getResultMsg() : "Component " + failed.getId() + " failed";
				graphError = new GraphErrorDetail(message, cause, failed.getId(), failed.getType());
			}
			phase.setResult(Result.ERROR);
			result = Result.ERROR;
		} else if (!runIt) {
			phase.setResult(Result.ABORTED);
		} else {
			phase.setResult(Result.FINISHED_OK);
		}
	}

	private static Future<?> startThread(Node node) {
		java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(node, null);
		Thread thread = new Thread(task, "Node_" + node.getId());
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	private static void closeOutputs(Node node) {
		for (OutputPort port : node.getOutPorts()) {
			try {
				port.eof();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
