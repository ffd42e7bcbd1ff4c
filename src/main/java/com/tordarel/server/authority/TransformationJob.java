/*
 * Holds the server-side state of one transformation graph job: graph, runtime context, watchdog,
 * workers, remote edge streams and buffers, and the child runs registered with it as master. A run
 * handle is created lazily by getRuntime under runtimeLock, and only while the running flag is
 * set; otherwise the handle is dropped. Runs enter through registerRun and have their records
 * replaced by updateChildRun. collectRunIds filters run ids by group and persistence, and drops
 * runs the children events collector reports as finished. Workers and worker failures are counted
 * together by allWorkersRegistered against an expected count or the plan's worker count.
 */
package com.tordarel.server.authority;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.job.AbstractParentRuntimeEnvironment;
import com.tordarel.server.job.RuntimeEnvironmentCore;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.enums.GenericJobEventType;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.utils.PairKey;
import com.tordarel.server.utils.edge.RemoteEdgeBuffer;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.cluster.WorkerId;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.io.RemoteEdgeInputStream;
import com.tordarel.server.worker.commons.io.RemoteEdgeOutputStream;
import com.tordarel.server.worker.commons.utils.io.DeferredCloseInputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.stream.Collectors;

import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.util.stream.CloseOnceOutputStream;

public class TransformationJob extends AbstractParentRuntimeEnvironment {
	
    /**
     * Created on demand. It stays null when createRuntime refuses to create a handle, so a later
     * getRuntime call tries again.
     */
    private RunHandle runtime;

    /**
     * Flag is {@code true} while the job is running.<br>
     * While it is {@code false}, {@link #runtime} is cleared when requested.
     */
    private volatile boolean running;

	private GraphRuntimeContext runtimeContext;
	
	private TransformationGraph graph;

    private WatchDog watchDog;
    
    private List<AbstractJobEventListener> eventListeners;
    
    private Timer timer;
    
    public TransformationJob(RuntimeEnvironmentCore runtimeEnvironment) {
        super(runtimeEnvironment);
    }
    
	/**
	 * Key: workerId
	 */
	private Map<Long, GraphRunHandle> workers = new HashMap<Long, GraphRunHandle>();
	/**
	 * Failed workers with their cause. allWorkersRegistered counts them with the registered
	 * workers, so a failed worker still completes the set.
	 */
	private Map<WorkerPlan, Throwable> workerErrors = new HashMap<WorkerPlan, Throwable>();
	private Throwable lastError;
	private TransformationPlan2 transformationPlan = null;
	private Integer allFinishedPhaseNum;

	@Deprecated
	private Map<PairKey<Long, String>, CloseOnceOutputStream> outputStreams = new LinkedHashMap<>();
	@Deprecated
	private Map<PairKey<Long, String>, DeferredCloseInputStream> inputStreams = new LinkedHashMap<>();
	private Map<WorkerEdgeId, RemoteEdgeBuffer> edgeBuffers = new HashMap<WorkerEdgeId, RemoteEdgeBuffer>(0);
	private Map<WorkerEdgeId, RemoteEdgeOutputStream> remoteOutputStreams = new HashMap<WorkerEdgeId, RemoteEdgeOutputStream>(0);
	private Map<WorkerEdgeId, RemoteEdgeInputStream> remoteInputStreams = new HashMap<WorkerEdgeId, RemoteEdgeInputStream>(0);

	private Set<Long> runIds = new LinkedHashSet<Long>();
	
	/**
	 * Pairs a run record with the last job event applied to it. Entries made by registerRun have
	 * no event type; updateChildRun adds one. requireNonNull keeps getRunRecords from meeting a
	 * null value.
	 */
	private static class RunRecordEntry {
		private RunRecord runRecord;
		private JobEventType eventType;

		private RunRecordEntry(RunRecord runRecord) {
			this.runRecord = Objects.requireNonNull(runRecord);
		}

		private RunRecordEntry(RunRecord runRecord, JobEventType eventType) {
			this(runRecord);
			this.eventType = eventType;
		}
	}
	/**
	 * Keyed by run id and kept in registration order.
	 */
	private Map<Long, RunRecordEntry> runRecords = new LinkedHashMap<>();
	
	/**
	 * Run ids grouped by execution group. Runs without an execution group are not included.
	 */
	private Map<String, Set<Long>> runIdsByGroup = new HashMap<>();
	
	/**
	 * Ids of runs registered as persistent; a subset of {@link #runIds}.
	 */
	private Set<Long> persistentRunIds = new LinkedHashSet<>();

	/**
	 * A value of -1 means no explicit count was set, and allWorkersRegistered then uses the
	 * transformation plan's worker count.
	 */
	private int expectedWorkerCount = -1;

	private volatile boolean ready;

	/**
	 * state of worker after job finished
	 */
	private volatile WorkerOperations workerState;

	private Properties properties;
	
	/**
	 * Guards running and runtime together, so a check-then-create in getRuntime can't interleave
	 * with setRunning.
	 */
	private final Object runtimeLock = new Object();
	
	/**
	 * Nanosecond timestamp of the last significant activity on this instance.
	 */
	private volatile long lastActivity = System.nanoTime();

    /**
     * A handle is refused only when a worker state is known and that worker isn't ready. A null
     * worker state, as for non-distributed jobs, lets creation go ahead through the
     * RunHandleFactory singleton.
     */
    private RunHandle createRuntime() {
        // no runtime is created while the worker is not ready
        if (workerState != null && ! workerState.isReady()) {
            return null;
        }
        return RunHandleFactory.INSTANCE.createRunHandle(this);
    }

    @Override
    public String toString() {
        return "Transformation" + super.toString();
    }

	@Override
	public TransformationGraph getGraph() {
		return graph;
	}

	@Override
	public GraphRuntimeContext getGraphRuntimeContext() {
		return runtimeContext;
	}

    /**
     * Gets an already existing runtime. Creates one if there is none.
     * Returns <code>null</code> when the job is not running.
     */
    public RunHandle getRuntime() {
        // Under the lock, concurrent callers share one handle while running. Once running is false
        // the field is cleared, so a later run gets a fresh handle.
        synchronized (runtimeLock) {
            if (running) {
                if (runtime == null) {
                    runtime = createRuntime();
                }
            } else {
                runtime = null;
            }
            return runtime;
        }
    }
	
    /**
     * Forwards this run, unless it is executed as master.
     */
	public void forwardRun() {
        final RunRecord.ExecutionType executionType = getGraphExecutionCommand().getExecutionType();
        if (RunRecord.ExecutionType.MASTER == executionType) {
            return;
        }

		// Reads the field without the lock. A handle created here when none exists is released but
		// not stored in runtime.
		RunHandle handle = runtime;
		if (handle == null) {
            handle = createRuntime();
		}
		if (handle != null) {
		    handle.release();
		}
	}

	/**
	 * Only modifies method behaviour. Does not calls {@link #forwardRun()} or does any other stuff.
	 */
    public void setRunning(boolean running) {
        // Taken under runtimeLock so getRuntime sees the flag and the handle consistently.
        synchronized (runtimeLock) {
            this.running = running;
        }
    }
    
	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}


	public WatchDog getWatchDog() {
		return watchDog;
	}


	public void setWatchDog(WatchDog watchDog) {
		this.watchDog = watchDog;
	}


	public void setEventListeners(List<AbstractJobEventListener> eventListeners) {
		this.eventListeners = eventListeners;
	}
	
	public List<AbstractJobEventListener> getEventListeners(){
		return this.eventListeners;
	}
	
	@Override
	public GraphRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	public void setRuntimeContext(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	@Override
	public GraphExecutionCommand getGraphExecutionCommand() {
		return (GraphExecutionCommand) getJobExecutionCommand();
	}

	public Timer getTimer() {
		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public Map<Long, GraphRunHandle> getWorkers() {
		return workers;
	}

	public void registerWorker(long workerId, GraphRunHandle graphRunHandle) {
		// A second registration with the same worker id replaces the earlier handle.
		workers.put(workerId, graphRunHandle);
        if (logger.isDebugEnabled()) {
			logger.debug("Worker " + graphRunHandle + " registered");
		}
	}
	
	public void addWorkerError(WorkerPlan workerPlan, Throwable cause) {
		workerErrors.put(workerPlan, cause);
	}

	public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    public TransformationPlan2 getTransformationPlan() {
		// An explicitly set plan wins over the plan carried by the execution command; null when
		// neither has one.
		if (transformationPlan != null)
			return transformationPlan;
		if (getGraphExecutionCommand().getTransformationPlan() != null) {
			return getGraphExecutionCommand().getTransformationPlan();
		} else
			return null;
	}

	public void setTransformationPlan(TransformationPlan2 transformationPlan) {
		this.transformationPlan = transformationPlan;
	}

	@Override
	public Integer getAllFinishedPhaseNum() {
		return allFinishedPhaseNum;
	}

	public void setAllFinishedPhaseNum(Integer allFinishedPhaseNum) {
		this.allFinishedPhaseNum = allFinishedPhaseNum;
	}

	@Deprecated
	public void addOutputStream(PairKey<Long, String> key, CloseOnceOutputStream stream) {
		outputStreams.put(key, stream);
	}

	@Deprecated
	public Map<PairKey<Long, String>, CloseOnceOutputStream> getOutputStreams() {
		return outputStreams;
	}

	@Deprecated
	public void addInputStream(PairKey<Long, String> key, DeferredCloseInputStream stream) {
		inputStreams.put(key, stream);
	}

	@Deprecated
	public Map<PairKey<Long, String>, DeferredCloseInputStream> getInputStreams() {
		return inputStreams;
	}

	public Map<WorkerEdgeId, RemoteEdgeBuffer> getEdgeBuffers() {
		return edgeBuffers;
	}

	public Map<WorkerEdgeId, RemoteEdgeInputStream> getRemoteInputStreams() {
		return remoteInputStreams;
	}

	public Map<WorkerEdgeId, RemoteEdgeOutputStream> getRemoteOutputStreams() {
		return remoteOutputStreams;
	}
	
	public void setWorkers(Map<Long, GraphRunHandle> workers) {
		// A null argument is ignored and the current map is kept.
		if (workers != null)
			this.workers = workers;
	}

	public boolean allWorkersRegistered() {
		if (expectedWorkerCount >= 0) {
			// Example: expected count 3 with two registered workers and one error gives true.
			// Without an expected count, a transformation plan is required.
			return workers.size() + workerErrors.size() == expectedWorkerCount;
		}
		return workers.size() + workerErrors.size() == getTransformationPlan().getWorkerPlans().size();
	}

	/**
	 * Registers run owned by this master with this graph.
	 * @param persistent	whether the run is registered as persistent
	 */
	public synchronized void registerRun(final RunRecord runRecord, boolean persistent) {
		// Re-registering an id replaces its entry and resets its event type to null. Ids stay in
		// the insertion-ordered runIds set, and persistent ids are also added to persistentRunIds.
		runIds.add(runRecord.getId());
		runRecords.put(runRecord.getId(), new RunRecordEntry(runRecord));

		if (persistent) {
			persistentRunIds.add(runRecord.getId());
		}

		final String executionGroup = runRecord.getExecutionGroup();
		if (executionGroup != null) {
			// The group map has its own lock besides this method's monitor on this instance.
			synchronized (runIdsByGroup) {
				Set<Long> runIds = runIdsByGroup.get(executionGroup);
				if (runIds == null) {
					runIds = new LinkedHashSet<>();
					runIdsByGroup.put(executionGroup, runIds);
				}
				runIds.add(runRecord.getId());
			}
		}
	}
	
    /**
     * List run ids of all runs or runs (belonging to <code>runGroup</code>, if it is not <code>null</code>) already registered with this master.
     * Also it can be specified whether to list persistent run records or not. If <code>includePersistent</code> is false, only non-persistent are
     * returned; otherwise both persistent and non-persistent are listed.
     */
    public synchronized Set<Long> getRunIds(final String runGroup, final boolean includePersistent) {
        // includePersistent true maps to null, meaning no persistence filter. false maps to FALSE,
        // which removes persistent ids.
        return collectRunIds(runGroup, includePersistent ? null : false);
    }

    /**
     * List executed run ids.
     *
     * @param persistent query for persistent runs
     *
     * @return executed run ids. Result set does not contain run ids which have already finished.
     */
    public synchronized Set<Long> collectRunIds(final String runGroup, final Boolean persistent) {
        // A new HashSet each call, so callers may change it, and registration order is not kept.
        final Set<Long> result = new HashSet<>();

        if (runGroup != null) {
            final Set<Long> fromRunGroup = runIdsByGroup.get(runGroup);
            if (fromRunGroup != null) {
                result.addAll(fromRunGroup);
            }
        } else {
            result.addAll(runIds);
        }

        // A null persistent value applies neither filter. FALSE removes persistent ids and TRUE
        // keeps only them.
        if (Boolean.FALSE.equals(persistent)) {
            result.removeAll(persistentRunIds);
        }

        if (Boolean.TRUE.equals(persistent)) {
            result.retainAll(persistentRunIds);
        }

        // Iterates over a clone so removing from result inside the loop is allowed. The cast holds
        // because result was created as a HashSet.
        for (Long runId : (HashSet<Long>) ((HashSet<Long>) result).clone()) {
            if (isRunFinished(runId)) {
                result.remove(runId);
            }
        }

        return result;
    }

    private boolean isRunFinished(final long runId) {
        final List<TrackingEvent> jobflowEvents = new ArrayList<>();
        jobflowEvents.add(TrackingEvent.GRAPH_FINISHED); //graph tracking
        jobflowEvents.add(TrackingEvent.JOBFLOW_FINISHED); //jobflow tracking

        // A run counts as finished once a GRAPH_FINISHED or JOBFLOW_FINISHED event exists for its
        // id, covering both graphs and jobflows.
        return getChildrenEventsCollector().findMatchingEvent(runId, jobflowEvents) != null;
    }
	
	@Override
	public void updateChildRun(RunRecord runRecord, JobEventType gevent) {
		if (runRecord == null)
			return;

		final RunRecordEntry oldRunRecordEntry = runRecords.get(runRecord.getId());
		if (oldRunRecordEntry != null) {
			// Only runs already registered are updated; unknown ids and null records are ignored.
			// A STARTED-type event never replaces an entry that already carries an event type, so
			// a late start event can't overwrite a later state.
			if (oldRunRecordEntry.eventType == null || gevent.getGenericJobEventType() != GenericJobEventType.STARTED) {
				runRecords.put(runRecord.getId(), new RunRecordEntry(runRecord, gevent));
			}
		}
	}
	
	public RunRecord getRunRecord2(long runId) {
		final RunRecordEntry runRecordEntry = runRecords.get(runId);
		return runRecordEntry == null ? null : runRecordEntry.runRecord;
	}

	public Map<Long, RunRecord> getRunRecords() {
		// Builds a new map from the current entries on each call, without the event types. The map
		// type and its order aren't guaranteed.
		return runRecords.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().runRecord));
	}

	public GraphRunHandle getWorkerById(WorkerId workerId) {
		// Linear search by the plan's WorkerId. It never returns null and throws
		// CloverServerException for an unknown worker.
		for (GraphRunHandle worker : workers.values()) {
			if (worker.getPlan().getWorkerId().equals(workerId)) {
				return worker;
			}
		}
		throw new CloverServerException("Unknown worker:" + workerId);
	}

	public GraphRunHandle getWorker(long workerId) {
		final GraphRunHandle worker = workers.get(workerId);
        if (worker != null) {
            return worker;
        }
		throw new CloverServerException("Unknown worker:" + workerId);
	}
	
    public boolean hasWorkers() {
        return workers != null && ! workers.isEmpty();
    }
	
	/**
	 * will make run ready-to-be-started
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public void setExpectedWorkerCount(int count) {
		expectedWorkerCount = count;
	}
	
	public ServletHttpContext getHttpContext() {
		final JobExecutionCommand jobExecutionCommand = getJobExecutionCommand();
		return jobExecutionCommand != null ? jobExecutionCommand.getHttpContext() : null;
	}

	/**
	 * Stores final state of worker node after the job execution.
	 */
	public void setWorkerState(WorkerOperations workerState) {
		// Also used by createRuntime: a state that isn't ready blocks creation of new run handles.
		this.workerState = workerState;
	}
	
	/**
	 * Gets final state of worker node returned after the job execution. If {@code null}, job is not distributed or worker has not returned its state.
	 */
	public WorkerOperations getWorkerState() {
		return workerState;
	}
	
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

    @Override
    public void afterStartupCleanup() {
        // clears the metadataProvider if it holds any
        final GraphExecutionCommand command = getGraphExecutionCommand();
        // Drops the metadata provider from both the command and the runtime context, each only if
        // present.
        if (command != null) {
            command.setMetadataProvider(null);
        }
        final GraphRuntimeContext runtimeContext = getGraphRuntimeContext();
        if (runtimeContext != null) {
            runtimeContext.setMetadataProvider(null);
        }
    }
    
    public void touch() {
        // Uses System.nanoTime, so the value is only meaningful as a difference from another
        // nanoTime reading, not as a wall-clock time.
        this.lastActivity = System.nanoTime();
    }
    
    public long getLastActivity() {
        return lastActivity;
    }

    public void clearWatchDog() {
        watchDog = null;
    }
}
