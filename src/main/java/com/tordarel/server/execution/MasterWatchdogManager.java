/*
 * Coordinates, on the master's node, the partition worker runs of a master transformation job and
 * the data streams between them. Job events from partition workers arrive through notifyListener,
 * filtered so that only workers whose master runs here are handled. They are dispatched to
 * handlers that each synchronize on the master TransformationJob and first wait until all workers
 * are registered. Worker handles reuse fields for state: the cancelled flag marks readiness and
 * the exit code holds the last finished phase. Once every worker is ready the first phase is
 * approved; when all finish a phase their dictionaries are merged and the next phase is approved
 * with the result, while errors, aborts and finishes abort or wait for workers before finalizing
 * the master run record and releasing its environment. Other public methods hand out local pipes
 * or chunked remote streams for worker edges, plus deprecated pair-keyed remote edge streams.
 */
package com.tordarel.server.execution;

import com.tordarel.server.authority.GraphRunHandle;
import com.tordarel.server.authority.PhaseLogger;
import com.tordarel.server.authority.TrackingFactory;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.commons.concurrent.JobReleaseTask;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.enums.GenericJobEventType;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.utils.PairKey;
import com.tordarel.server.utils.pipe.LocalWorkerEdgePipe;
import com.tordarel.server.utils.pipe.LocalWorkerEdgePipeImpl;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.exception.EdgeNotFoundException;
import com.tordarel.server.worker.commons.exception.JobNotFoundException;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.io.ChunkIterator;
import com.tordarel.server.worker.commons.io.RemoteEdgeChunkConsumer;
import com.tordarel.server.worker.commons.io.RemoteEdgeInputStream;
import com.tordarel.server.worker.commons.io.ServerPipeInputStream;
import com.tordarel.server.worker.commons.io.ServerPipeOutputStream;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.utils.DateUtils;
import com.tordarel.server.worker.commons.utils.RemoteEdgeUtils;
import com.tordarel.server.worker.commons.utils.io.DeferredCloseInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.Logger;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.graph.Phase;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.util.LogUtils;
import org.jetel.util.stream.CloseOnceOutputStream;
import org.springframework.core.task.TaskExecutor;

/**
 * Watches the partition workers of a master job: enables phases, merges phase
 * dictionaries, handles worker errors, aborts and finishes, and provides the
 * streams of the worker edges.
 */
public class MasterWatchdogManager implements ServerEventListener {
    /**
     * Shares the job logger of JobManager, so messages from this class go to the same log as job
     * management.
     */
    private final static Logger log = JobManager.JOB_LOGGER;
    
    /**
     * Public name under which this manager can be referred to; nothing in this class reads it.
     */
    public final static String MASTER_WATCHDOG_NAME = "masterWatchdogManager";

    /**
     * Upper bound for getRemoteEdgeOutputStream to wait for a reader to register its stream; 2
     * minutes is 120000 ms.
     */
    private final static long OUTPUT_STREAM_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Extra time feedDataStream gives a stream to be closed after the source job has reached a
     * stop state; 30 s is 30000 ms.
     */
    private final static long STREAM_CLOSE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Registry of running and recently done jobs on this node, used to find master jobs, source
     * jobs and local workers by run id.
     */
    private JobRegistry localExecutionManager;
    private ClusterInfoGatherer clusterInfoGatherer;
    private ClusterProxy clusterProxy;
    private JobManager executionManager;
    private TaskExecutor threadPool;
    private ServerEventCreator serverEventCreator;
    private JobKiller jobKiller;

    /**
     * Receives the phase start, phase finished and summary log calls as phases progress.
     */
    private PhaseLogger phaseCoordinator = new PhaseLogger();

    private ServerConfiguration configuration;
    
	/**
	 * Decides which server events reach notifyListener; see PartitionWorkerFilter.
	 */
	private NotificationFilter notificationFilter = new PartitionWorkerFilter();
	
	/**
	 * Looks up the source job of the edge, also among recently done jobs, so a reader can still
	 * fetch chunks after the source run has ended; chunks come from that job's remote output
	 * streams, waiting up to the given timeout.
	 */
	public ChunkIterator getRemoteEdgeChunkIterator(WorkerEdgeId edgeId, long timeout, TimeUnit unit) throws InterruptedException, JobNotFoundException, EdgeNotFoundException {
		TransformationJob job = findJob(edgeId.getSourceRunId());
		if(job != null) {
			return RemoteEdgeUtils.getRemoteEdgeChunkInterator(edgeId, timeout, unit, job.getRemoteOutputStreams());
		} else {
			throw new JobNotFoundException("Could not find running or done job #" + edgeId.getSourceRunId());
		}
	}
    
    public OutputStream getWorkerEdgeOutputStream(TransformationJob masterTransformationJob, WorkerEdgeId edgeId) {
    	// A local edge connects two runs on one node through a shared in-memory pipe; the writer
    	// side is only served on the node where the edge starts.
    	if(edgeId.isLocal()) {
    		if(clusterInfoGatherer.getNodeId().equals(edgeId.getSourceNodeId())) {
    			return getOrCreateLocalPipe(masterTransformationJob, edgeId).getOutputStream();
    		} else {
                throw new CloverServerException("Worker edge " + edgeId + " is not local on this node");
    		}
    	} else {
            // A remote edge is written into chunked buffers kept in the job's remote output
            // streams, which readers on other nodes pull via getRemoteEdgeChunkIterator; the chunk
            // size comes from the cluster.edge.chunkSize property.
            if(clusterInfoGatherer.getNodeId().equals(edgeId.getSourceNodeId())) {
                return RemoteEdgeUtils.getRemoteEdgeOutputStream(masterTransformationJob.getRemoteOutputStreams(), edgeId, configuration.getIntProperty("cluster.edge.chunkSize"));
            } else {
                throw new CloverServerException("Worker edge " + edgeId + " does not start on this node");
            }
    	}
    }
    
    public InputStream getWorkerEdgeInputStream(TransformationJob masterTransformationJob, WorkerEdgeId edgeId) {
    	if(edgeId.isLocal()) {
    		// The reader side of a local edge is served only on the node where the edge ends, and
    		// gets the same pipe as the writer through getOrCreateLocalPipe.
    		if(clusterInfoGatherer.getNodeId().equals(edgeId.getTargetNodeId())) {
    			return getOrCreateLocalPipe(masterTransformationJob, edgeId).getInputStream();
    		} else {
                throw new CloverServerException("Worker edge " + edgeId + " is not local on this node");
    		}
    	} else {
            if(clusterInfoGatherer.getNodeId().equals(edgeId.getTargetNodeId())) {
                Map<WorkerEdgeId, RemoteEdgeInputStream> inputStreams = masterTransformationJob.getRemoteInputStreams();
                // Locking the map makes lookup and creation one step, so concurrent callers for
                // the same edge share one RemoteEdgeInputStream and one data consumer.
                synchronized(inputStreams) {
                    RemoteEdgeInputStream remoteEdgeInputStream = inputStreams.get(edgeId);
                    if(remoteEdgeInputStream == null) {
                        RemoteEdgeChunkConsumer chunkConsumer = clusterProxy.createRemoteEdgeDataConsumer(masterTransformationJob.getUser(), edgeId);
                        // The stream pulls chunks from the source node through the consumer,
                        // retrying a failed chunk read as many times as
                        // cluster.edge.chunkReadRetries says.
                        remoteEdgeInputStream = new RemoteEdgeInputStream(chunkConsumer,configuration.getIntProperty("cluster.edge.chunkReadRetries"));
                        inputStreams.put(edgeId, remoteEdgeInputStream);
                        log.debug("Opened remote worker edge {} for reading", edgeId);
                    }
                    return remoteEdgeInputStream;
                }
            } else {
                throw new CloverServerException("Worker edge " + edgeId + " does not end on this node");
            }
    	}
    }

    private LocalWorkerEdgePipe getOrCreateLocalPipe(TransformationJob masterTransformationJob, WorkerEdgeId edgeId) {
        // The pipe is stored in the edge-buffer maps of both end jobs; the other end is the target
        // run if this job is the source, otherwise the source run. Example: edge from run 5 to run
        // 9, seen from job 9, gives otherRunId 5.
        long otherRunId = edgeId.getSourceRunId() == masterTransformationJob.getRunRecord().getId() ? edgeId.getTargetRunId() : edgeId.getSourceRunId();
        TransformationJob otherMasterTransformationJob = findJob(otherRunId);
        if(otherMasterTransformationJob != null) {
            Map edgeBufferMap1 = null,
                    edgeBufferMap2 = null;
            // The map of the lower run id is taken first; for runs 5 and 9 the map of run 5 is
            // locked first whichever of the two jobs calls.
            if(masterTransformationJob.getRunRecord().getId() < otherMasterTransformationJob.getRunRecord().getId()) {
                // lock buffer maps in fixed order to avoid deadlocks
                edgeBufferMap1 = masterTransformationJob.getEdgeBuffers();
                edgeBufferMap2 = otherMasterTransformationJob.getEdgeBuffers();
            } else {
                edgeBufferMap1 = otherMasterTransformationJob.getEdgeBuffers();
                edgeBufferMap2 = masterTransformationJob.getEdgeBuffers();
            }
            synchronized(edgeBufferMap1) {
                synchronized (edgeBufferMap2) {
                    // Both maps hold the same pipe once it exists, so finding it in the first map
                    // is enough to reuse it.
                    LocalWorkerEdgePipe localBuffer = (LocalWorkerEdgePipe)edgeBufferMap1.get(edgeId);
                    if(localBuffer != null) {
                        return localBuffer;
                    } else {
                        // An entry present only in the second map means the pair of maps
                        // disagrees, and no pipe is created over it.
                        if(edgeBufferMap2.containsKey(edgeId)) {
                            throw new CloverServerException("Half-initialized local worker edge " + edgeId);
                        }
                        try {
                        	LocalWorkerEdgePipeImpl localWorkerEdgePipe = new LocalWorkerEdgePipeImpl();
                            // The same pipe instance goes into both maps, so writer and reader
                            // jobs share one buffer.
                            edgeBufferMap1.put(edgeId, localWorkerEdgePipe);
                            edgeBufferMap2.put(edgeId, localWorkerEdgePipe);
                            log.debug("Created local pipe for worker edge {}", edgeId);
                            return localWorkerEdgePipe;
                        } catch (IOException e) {
                            throw new CloverServerException(e);
                        }
                    }
                }
            }
        } else {
            // The other end must be a running or recently done job known to this registry.
            throw new CloverServerException("Could not find running job #" + otherRunId);
        }
    }
    
	private void workerReady(TransformationJob transformationJob, long workerRunId) {
		// Handlers serialize on the master job; wait(500) releases that monitor so worker
		// registration can finish, and interrupts are absorbed so the loop keeps waiting.
		synchronized(transformationJob) {
			while (!transformationJob.allWorkersRegistered()) {
				try {
					log.trace("workerReady: wait until WorkersStarted");
					transformationJob.wait(500);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			GraphRunHandle workerRunInfo = transformationJob.getWorkers().get(workerRunId);
			// Once all workers are registered, an unknown run id means the event does not belong
			// to this master, and this throws before any flag is set.
			if (workerRunInfo == null)
				throw new NullPointerException("Worker unknown: " + workerRunId + " is not registered yet");
			workerRunInfo.setCancelled(true);  // cancel used to flag that worker is ready
            log.debug("Worker {} ready", workerRunInfo);
			// Only the call that sees the last worker ready goes on; earlier calls return after
			// flagging their own worker.
			if(!allWorkersReady(transformationJob.getWorkers())) {
				return;
			}
            log.info("All workers are ready, starting data processing.");
			log.debug("Enabling the first phase");
			
			// The first phase is the first entry of the plan's phase numbers; the worker map is
			// handed along so each worker learns its peers, and no dictionary is sent yet.
			enablePhase(transformationJob.getTransformationPlan().getPhaseNumbers().get(0), transformationJob, transformationJob.getWorkers(), null);
		}
	}

	/**
	 * True only when every worker has its cancelled flag set, which here marks readiness; an empty
	 * map yields true.
	 */
	private boolean allWorkersReady(Map<Long, GraphRunHandle> workers) {
        for (GraphRunHandle workerInfo : workers.values()) {
        	if(!workerInfo.isCancelled()) {
        		return false;
        	}
        }
		return true;
	}
    
    private void workerPhaseFinished(TransformationJob transformationJob, long runId, int phaseNum, RunRecord runRecord) {
    	synchronized(transformationJob) {
    		while (!transformationJob.allWorkersRegistered()) {
                try {
                	log.trace("workerPhaseFinished: wait until WorkersStarted");
                    transformationJob.wait(500);
                } catch (InterruptedException e) {
                	//do nothing
                }
            }
	        GraphRunHandle workerInfo = transformationJob.getWorkers().get(runId);
	        // The exit code field holds the last phase number this worker finished, which
	        // allWorkersFinishedPhase compares against.
	        workerInfo.setExitCode(phaseNum);
	        transformationJob.updateChildRun(runRecord, GenericJobEventType.PHASE_FINISHED);
	        log.debug("Worker {} finished phase: {}", workerInfo, phaseNum);
	        final Integer lastAllFinishedPhaseNumber = transformationJob.getAllFinishedPhaseNum();
	        // Example: with workers at exit codes 2 and 1 after a phase 2 report, the check fails
	        // on the second and the call returns; the later phase 2 report of that worker
	        // completes it.
	        if (!allWorkersFinishedPhase(transformationJob.getWorkers().values(), phaseNum, lastAllFinishedPhaseNumber)) {
	            return;
	        }
            // Recorded before merging, so the master knows the phase is complete even if the merge
            // fails.
            transformationJob.setAllFinishedPhaseNum(phaseNum);
	        log.debug("All workers finished phase: {}", phaseNum);
            phaseCoordinator.logPhaseFinished(phaseNum, transformationJob);
            // A null result means two workers changed one entry; that conflict has already been
            // handled as a worker error, so nothing more is done here.
            DictionaryValuesContainer phaseDictionary = mergePhaseDictionary(transformationJob, phaseNum);
            if(phaseDictionary != null) {
                // The merged dictionary becomes the master's dictionary out, which is the baseline
                // the next phase's merge compares against.
                transformationJob.getRunRecord().setDictionaryOut(phaseDictionary);
                if(transformationJob.getGraphExecutionCommand().fireEvents()) {
                    serverEventCreator.startEventJobPhaseFinished(transformationJob, phaseNum);
                }
                List<Integer> phases = transformationJob.getTransformationPlan().getPhaseNumbers();
                if(isLastPhase(phases, phaseNum)) {
                    // After the last phase the merged values, filtered against the graph's
                    // dictionary, become the job's final dictionary and no further phase is
                    // enabled.
                    transformationJob.setFinalDictionary(DictionaryValuesContainer.filterDictionaryEntries(
                            phaseDictionary, transformationJob.getGraph().getDictionary(), false, true, false));
                    phaseCoordinator.logSummary(transformationJob);
                } else {
                    // Later phases pass a null worker map and carry the merged dictionary to every
                    // worker.
                    enablePhase(nextPhase(phaseNum, phases), transformationJob, null, phaseDictionary);
                }
            }
        }
    }

    
    private DictionaryValuesContainer mergePhaseDictionary(TransformationJob transformationJob, int phaseNum) {
        // The baseline is the previous phase's merged result; before the first merge it is built
        // from the graph dictionary with the execution command's values merged over it.
        DictionaryValuesContainer initialDictionary = transformationJob.getRunRecord().getDictionaryOut();
        if(initialDictionary == null) {
            initialDictionary = DictionaryValuesContainer.getDictionaryValuesContainer(
                    transformationJob.getGraph().getDictionary(), true, true, true);
            // merge initial values of dictionary entries specified in the execution command
            initialDictionary.merge(transformationJob.getGraphExecutionCommand().getDictionaryValues());
        }
        // Changes are written into a copy, so the baseline stays intact for the comparisons below.
        DictionaryValuesContainer resultDictionary = initialDictionary.duplicate();
        Map<String, RunRecord> changedEntriesRunRecords = new HashMap<String, RunRecord>();
        // An entry counts as changed by a run record when its value differs from the baseline, and
        // the first changer's value is taken. Example: baseline count=0, worker A writes 5, worker
        // B keeps 0, so the result has count=5.
        for(RunRecord runRecord : transformationJob.getRunRecords().values()) {
            DictionaryValuesContainer partialDictionary = runRecord.getDictionaryOut();
            for(String entryName : (Set<String>) (Set<?>) partialDictionary.getKeys()) {
                Object entryValue = partialDictionary.getValue(entryName);
                if(!TransformLangExecutor.equals(entryValue, initialDictionary.getValue(entryName))) {
                    if(!changedEntriesRunRecords.containsKey(entryName)) {
                        resultDictionary.setValue(entryName, entryValue);
                        changedEntriesRunRecords.put(entryName, runRecord);
                    } else {
                        // A second run record changing the same entry is a conflict even if both
                        // wrote the same value; it is reported as an error of that run and the
                        // merge yields null.
                        RunRecord otherRunRecord = changedEntriesRunRecords.get(entryName);
                        final String errMsg = String.format("Dictionary entry '%s' has been changed by"
                                + " two different parallel partitions in phase #%d:"
                                + " runID %d on node '%s' and runID %d on node '%s'",
                                entryName, phaseNum,
                                otherRunRecord.getId(), otherRunRecord.getNodeId(),  
                                runRecord.getId(), runRecord.getNodeId());
                        log.debug(errMsg);
                        handleWorkerError(transformationJob, runRecord.getNodeId(), runRecord.getId(), runRecord, errMsg, null, null, null);
                        return null;
                    }
                }
            }
        }
        return resultDictionary;
    }

    private void enablePhase(int nextPhaseNum, final TransformationJob transformationJob, final Map<Long, GraphRunHandle> workers, final DictionaryValuesContainer phaseDictionary) {
        // Approval goes to workers one by one in the order of the job's worker map.
        phaseCoordinator.logPhaseStart(nextPhaseNum);
        // Iterates the job's own worker map; the workers argument is only forwarded to each
        // worker, and is null after the first phase.
        for (GraphRunHandle workerInfo : transformationJob.getWorkers().values()) {
            try {
                approvePhaseOnWorker(workerInfo.getRunId(), workerInfo.getNodeId(), nextPhaseNum, workers, phaseDictionary);
                log.info("Phase [{}] enabled for {}", Phase.getPhaseLabel(nextPhaseNum), workerInfo);
            } catch(NodeUnavailableException e) {
                // An unavailable node gets exactly one retry; if that also fails, or any other
                // error occurs, the master and its workers are aborted with finalizing and the
                // workers after it in the loop are not approved.
                log.warn("Cluster node '{}' not available, trying one more time...", workerInfo.getNodeId());
                try {
                    approvePhaseOnWorker(workerInfo.getRunId(), workerInfo.getNodeId(), nextPhaseNum, workers, phaseDictionary);
                    log.info("Phase [{}] enabled for {}", Phase.getPhaseLabel(nextPhaseNum), workerInfo);
                } catch(NodeUnavailableException e1) {
                    log.error("Cluster node '{}' not available", workerInfo.getNodeId(), e1);
                    killMasterAndAllWorkers(transformationJob, true, false);
                    break;
                }
            } catch (Throwable t) {
                log.error("Could not enable the phase {}", nextPhaseNum, t);
                killMasterAndAllWorkers(transformationJob, true, false);
                break;
            }
        }
    }
    
    private int nextPhase(int currentPhaseNum, List<Integer> phases) {
        // Returns the phase following the current one in plan order. Example: phases [0, 1, 3] and
        // current 1 give 3; current 3 is the last entry, never reached by the loop, and throws.
        for (int i = 0; i < phases.size() - 1; i++) {
            if (phases.get(i) == currentPhaseNum) {
                return phases.get(i + 1);
            }
        }
        throw new IllegalStateException("Unknown phase number: " + currentPhaseNum);
    }
    
    private boolean isLastPhase(List<Integer> phases, int phaseNum) {
        // Compares against the last entry of the plan, so for phases [0, 1, 3] only 3 is last; an
        // empty list throws.
        return (phases.get(phases.size() - 1) == phaseNum);
    }

    private boolean allWorkersFinishedPhase(Collection<GraphRunHandle> workers, int phaseNum, Integer lastAllFinishedPhaseNumber) {
    	// A worker that has reported no phase has a null exit code and blocks completion; a higher
    	// number also counts, since that worker has passed the phase.
    	for (GraphRunHandle workerInfo : workers) {
            Integer lastPhaseNum = workerInfo.getExitCode();
            if (lastPhaseNum == null || lastPhaseNum < phaseNum) {
                return false;
            }
        }
        return true;
    }

    private void approvePhaseOnWorker(long workerRunId, String workerNodeId, int currPhaseNum, Map<Long, GraphRunHandle> workers, DictionaryValuesContainer phaseDictionary) {
    	// Local workers are found among this node's running jobs and get the worker map and
    	// approval set directly on their runtime; workers on other nodes are reached through the
    	// cluster proxy.
    	if(workerNodeId.equals(clusterInfoGatherer.getNodeId())) {
    		 TransformationJob nodeWorker = (TransformationJob)localExecutionManager.getRunningJobsUnmodifiable().get(workerRunId);
    		 nodeWorker.setWorkers(workers);
             nodeWorker.getRuntime().setApprovedPhase(currPhaseNum, phaseDictionary);
    	} else {
    		clusterProxy.setApprovedPhaseNumber(workerNodeId, workerRunId, currPhaseNum, workers, phaseDictionary);
    	}
	}

	private void reportWorkerError(TransformationJob transformationJob, long runId, RunRecord runRecord) {
        // Uses the error details stored in the worker's run record.
        handleWorkerError(transformationJob, runRecord.getNodeId(), runId, runRecord, runRecord.getErrMessage(), runRecord.getErrException(), runRecord.getErrNode(), runRecord.getErrNodeType());
    }

    /**
     * Entry point for errors reported outside the event flow; no worker run record is stored in
     * that case.
     */
    public void workerError(TransformationJob transformationJob, String nodeId, long runId, String errorMessage,
            String errException, String errNode, String errNodeType) {
        handleWorkerError(transformationJob, nodeId, runId, null, errorMessage, errException, errNode, errNodeType);
    }
    
    private void handleWorkerError(TransformationJob transformationJob, String nodeId, long runId, RunRecord runRecord, String errorMessage,
            String errException, String errNode, String errNodeType) {
        log.warn("Worker {}@{} error\nError message:\n{}\nDetails:\n{}", runId, nodeId, errorMessage, errException);
        synchronized(transformationJob) {
            while (!transformationJob.allWorkersRegistered()) {
                try {
                    log.trace("workerError: wait until WorkersStarted");
                    transformationJob.wait(500);
                } catch (InterruptedException e) {
                	//do nothing
                }
            }
            // A non-positive run id reports an error not tied to a worker, so no worker is marked
            // finished.
            if (runId > 0) {
	            GraphRunHandle workerInfo = transformationJob.getWorkers().get(runId);
	            if(workerInfo != null) {
	                workerInfo.setFinished(true);
	                workerInfo.setFinalRunRecord(runRecord);
	            }
	    	}
            // Workers are aborted without finalizing, since the master is finalized below with
            // ERROR status rather than ABORTED.
            killMasterAndAllWorkers(transformationJob, false, false);
            RunRecord masterRunRecord = transformationJob.getRunRecord();
            // Only the first error is recorded; later errors leave the master's status and message
            // as they are.
            if(!Result.ERROR.equals(masterRunRecord.getStatus())) {
                masterRunRecord.setStatus(Result.ERROR);
                masterRunRecord.setErrMessage(errorMessage);
                masterRunRecord.setErrException(errException);
                masterRunRecord.setErrNode(errNode);
                masterRunRecord.setErrNodeType(errNodeType);
                finalizeRunRecord(transformationJob);
            }
            // The environment is released only by a call that sees every worker finished;
            // otherwise a later handler that sees them all finished releases it.
            if (!allWorkersStopped(transformationJob.getWorkers())) {
                log.debug("Not all workers finished yet");
                return;
            }
            log.debug("All workers finished");
            for (GraphRunHandle workerInfo : transformationJob.getWorkers().values()) {
                log.debug("Worker {}: {}", workerInfo, workerInfo.getFinalRunRecord() != null ? workerInfo.getFinalRunRecord().getStatus() : null);
            }
            executionManager.releaseEnvironment(transformationJob);
        }
    }
    
    // Kill master run and all its workers
    public Response<List<RunRecord>> killMasterAndAllWorkers(final TransformationJob masterTransformationJob, boolean finalizeRunRecords, boolean forceKill) {
        // Each worker not yet finished is killed through jobKiller in a pooled task, their replies
        // are gathered into one response, and the caller waits on a barrier until every task is
        // done; the master itself is only marked and finalized when finalizeRunRecords is true.
        final Response<List<RunRecord>> resp = new Response<List<RunRecord>>();
        final List<RunRecord> runRecords = new ArrayList<RunRecord>();
        
        log.info("Aborting " + masterTransformationJob);
        
		synchronized(masterTransformationJob) {
			Collection<GraphRunHandle> workers = masterTransformationJob.getWorkers().values();
			// One party per worker plus the caller; example: 3 workers give 4 parties, and with no
			// workers the caller's own await trips it at once.
			final CyclicBarrier barrier = new CyclicBarrier(workers.size() + 1);
			for (final GraphRunHandle worker : workers) {
				Long workerRunId = worker.getRunId();
	            // Each abort runs in the pool under the master's run id, so workers are killed in
	            // parallel.
	            threadPool.execute(new JobReleaseTask("WorkerAbort_" + workerRunId, masterTransformationJob.getRunRecord().getId(), () -> {
						try {
	            			// Finished workers are skipped, but their task still reaches the
	            			// barrier in finally.
	            			if(!worker.isFinished()) {
	        	                log.info("Aborting worker {}", worker);
	        	                RunRecord runRecord = masterTransformationJob.getRunRecord2(worker.getRunId());
	                            Response<List<RunRecord>> killResp = jobKiller.killJob(masterTransformationJob.getUser(), runRecord, forceKill);
	                            // Tasks run concurrently, so the shared response and record list
	                            // are only touched under the response lock.
	                            synchronized (resp) {
	                                resp.addMessages(killResp);
	                                if(killResp.getBean() != null) {
	                                    runRecords.addAll(killResp.getBean());
	                                }
	                            }
	        	                log.info("Aborted {}", worker);
	                		}
	                    } catch (Throwable t) {
	                        log.error("Cannot abort worker {}", worker, t);
	                        synchronized (resp) {
	                            resp.addMessage(Message.createTextMsg(Response.MessageType.error, t.getMessage(), t));
	                        }
	                    } finally {
	                    	try {
	                    		// Awaiting in finally means a task that failed still lets the
	                    		// caller go on.
	                    		barrier.await();
	                    	} catch (InterruptedException | BrokenBarrierException e) {
	                    		log.error("Error in synchronization with master job abort", e);
	                    	}
	                    }
	                }));
	        }
	        try {
	        	// Blocks the caller, which holds the master lock, until every abort task has run.
	        	barrier.await();
	    	} catch (InterruptedException | BrokenBarrierException e) {
	    		log.error("Error in synchronization with worker jobs abort", e);
	    	}
	        RunRecord masterRunRecord = masterTransformationJob.getRunRecord();
	        if(finalizeRunRecords) {
                // A master already in a stop state such as ERROR keeps its status; only otherwise
                // is it set to ABORTED and finalized.
                if (!masterRunRecord.getStatus().isStop()) {
                    masterRunRecord.setStatus(Result.ABORTED);
                    finalizeRunRecord(masterTransformationJob);
                }
                executionManager.releaseEnvironment(masterTransformationJob);
            }
            // The master's record is put first, ahead of the killed workers' records.
            runRecords.add(0, masterRunRecord);
	        resp.setBean(runRecords);
	        
	        // The closing message carries the master run id and its status after any change above.
	        resp.addMessage(Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_KILLED").addParam(masterRunRecord.getId()).addParam(masterRunRecord.getStatus()));
		}
		return resp;
    }
    

    
	private void workerAborted(TransformationJob transformationJob, long workerId, RunRecord updatedRunRecord) {
		synchronized(transformationJob) {
			while (!transformationJob.allWorkersRegistered()) {
				try {
					transformationJob.wait(500);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			GraphRunHandle workerInfo = transformationJob.getWorkers().get(workerId);
	        // The final record is kept on the handle so allWorkersStopped and createTracking can
	        // use it.
	        workerInfo.setFinished(true);
	        workerInfo.setFinalRunRecord(updatedRunRecord);
	        log.info("Worker {} aborted", workerInfo);
	        // One worker's abort aborts the rest and marks the master ABORTED unless it had
	        // already stopped.
	        killMasterAndAllWorkers(transformationJob, true, false);
	        if (!allWorkersStopped(transformationJob.getWorkers())) {
	        	return;
	        }
	        log.debug("All workers finished");
	        for (GraphRunHandle worker : transformationJob.getWorkers().values()) {
	            log.debug("Worker {}: {}", worker, worker.getFinalRunRecord() != null ? worker.getFinalRunRecord().getStatus() : null);
	        }
	        executionManager.releaseEnvironment(transformationJob);
		}
	}

	private void workerFinished(TransformationJob transformationJob, long workerId, RunRecord updatedRunRecord) {		
		synchronized(transformationJob) {
			while (!transformationJob.allWorkersRegistered()) {
				  log.trace("workerFinished: wait until WorkersStarted");
				try {
					transformationJob.wait(500);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			GraphRunHandle workerInfo = transformationJob.getWorkers().get(workerId);
	        workerInfo.setFinished(true);
	        workerInfo.setFinalRunRecord(updatedRunRecord);
	        log.debug("Worker {} finished", workerInfo);
	        if (!allWorkersStopped(transformationJob.getWorkers())) {
	        	return;
	        }
	        log.debug("all workers finished");
	        for (GraphRunHandle worker : transformationJob.getWorkers().values()) {
	            log.debug("Worker {}: {}", worker, worker.getFinalRunRecord() != null ? worker.getFinalRunRecord().getStatus() : null);
	        }
	        RunRecord masterRunRecord = transformationJob.getRunRecord();
	        // FINISHED_OK is set only when no earlier error or abort has put the master in a stop
	        // state.
	        if (!masterRunRecord.getStatus().isStop()) {
	            masterRunRecord.setStatus(Result.FINISHED_OK);
            	log.debug("Master run record set {}", masterRunRecord.getStatus());
            	finalizeRunRecord(transformationJob);
	        }
	        executionManager.releaseEnvironment(transformationJob);
		}
	}

    private void finalizeRunRecord(TransformationJob masterTransformationJob) {
        RunRecord masterRunRecord = masterTransformationJob.getRunRecord();
        // The stop time is set first so createTracking can copy it into the tracking end time.
        masterRunRecord.setStopTime(DateUtils.getCurrentTime());
        try {
            // update masterRunRecord with content of worker runRecords
            createTracking(masterTransformationJob, masterRunRecord);
        } catch (Exception e) {
            // Tracking failures are only logged, so the status set by the caller stays in place.
            log.error("Cannot update tracking data", e);
        }
    }
	
	public RunRecord createTracking(TransformationJob masterTransformationJob, RunRecord masterRunRecord) {
		
		TrackingGraph tracking = null;
		List<GraphRunHandle> workerInfoList;
    	// The worker handles are copied under the master lock and then read without holding it.
    	synchronized (masterTransformationJob) {
    		workerInfoList = new ArrayList<GraphRunHandle>(masterTransformationJob.getWorkers().values());
		}
		for (GraphRunHandle workerInfo:workerInfoList) {
			RunRecord workerRunRecord = null;
			if (workerInfo.getFinalRunRecord() != null) {
				workerRunRecord = workerInfo.getFinalRunRecord();
			} else {
		        // Workers without a final record are asked through the execution manager for their
		        // current status.
		        Response<RunRecord> execTrackingResp =
		        		executionManager.getExecutionCurrentStatus(masterTransformationJob.getUser(), workerInfo.getRunId(), null, false, 0);
		        if(execTrackingResp != null) {
		        	workerRunRecord = execTrackingResp.getBean();
		        }
			}
			// Every worker record, even a null one, is added as a child of the master.
			masterRunRecord.addChild(workerRunRecord);
	    	if (tracking == null) {
	    		if (workerRunRecord == null) {
	    			log.warn("Worker {} run record is null", workerInfo);
	    			continue;
	    		}
	    		if (workerRunRecord.getTrackingGraph() == null) {
	    			log.trace("Worker {} run record tracking is null", workerInfo);
	    			continue;
	    		}
	    		// The first available tracking graph is copied, so merging later workers into it
	    		// leaves that worker's own graph unchanged.
	    		tracking = workerRunRecord.getTrackingGraph().createCopy();
	    	} else {		
	    		TrackingGraph workerTracking = workerRunRecord.getTrackingGraph();
	    		if (workerTracking == null) {
	    			log.trace("Worker {} run record tracking is null", workerInfo);
	    			continue;
	    		}	    		
	    		// Each later worker's tracking is merged into the copy.
	    		TrackingFactory.mergeGraphs(tracking, workerTracking);
	    	}
		}
		// The merged graph is stamped with the master's node, run id and times; the end time is 0
		// when the master has no stop time.
		if (tracking != null) {
			tracking.setNodeId(masterRunRecord.getNodeId());
			tracking.setRunId(masterRunRecord.getId());
			if(masterRunRecord.getStatus() != null) {
				tracking.setFinalStatus(masterRunRecord.getStatus().toString());
			}
			tracking.setStartTime(masterRunRecord.getStartTime().getTime());
			tracking.setExecTime(masterRunRecord.getDuration());
			if(masterRunRecord.getStopTime() != null) {
				tracking.setEndTime(masterRunRecord.getStopTime().getTime());
			} else {
				tracking.setEndTime(0);
			}
		}
		// Tracking stays null when no worker had a tracking graph.
		masterRunRecord.setTrackingGraph(tracking);

		return masterRunRecord;
    }

	private boolean allWorkersStopped(Map<Long, GraphRunHandle> workers) {
		// An empty map counts as all stopped.
		boolean allStopped = true;
		for (GraphRunHandle workerInfo : workers.values()) {
                if (!workerInfo.isFinished()) {
                    allStopped = false;
                    break;
                }
        }
		return allStopped;
	}
	
    
    
    
	
    @Deprecated
    public InputStream getRemoteEdgeInputStream(TransformationJob transformationJob, String phaseWorkerNodeId, long sourceRunId, String edgeId) {
    	InputStream remoteEdgeInputStream = null;
    	try {
            String remoteEdgeStr = remoteEdgeToString(transformationJob, sourceRunId, transformationJob.getRunRecord().getId(), edgeId);
    		// When the phase worker runs on this node, a connected pipe pair is made in-process
    		// and its output end registered on the source job for this receiver; otherwise the
    		// stream is fetched from the remote node.
    		if(clusterInfoGatherer.getNodeId().equals(phaseWorkerNodeId)) {
    	         String msg = String.format("RemoteEdge: %s Sending local request for InputStream", remoteEdgeStr);
    	         log.debug(msg);
    	         ServerPipeInputStream pipeIn = null;
    	         ServerPipeOutputStream pipeOut;
    	         try {
    	             pipeIn = new ServerPipeInputStream();
    	             pipeOut = new ServerPipeOutputStream(pipeIn, false);
    	         } catch (IOException ex) {
    	             throw new CloverServerException(ex.getMessage(), ex);
    	         }
    	         // waitForClose is false, so this only registers the output end and returns at
    	         // once.
    	         feedClusterDataStream(sourceRunId, transformationJob.getRunRecord().getId(), edgeId, pipeOut, false);
    	         remoteEdgeInputStream = pipeIn;
    	         log.debug(String.format("RemoteEdge: %s local pipe opened", remoteEdgeStr));
    	         
    		} else {
    	         String msg = String.format("RemoteEdge: %s Sending request for InputStream", remoteEdgeStr);
    	         log.debug(msg);
    			remoteEdgeInputStream = clusterProxy.getClusterDataStream(phaseWorkerNodeId, transformationJob.getUser(), sourceRunId, transformationJob.getRunRecord().getId(), edgeId);
    	         log.debug(String.format("RemoteEdge: %s InputStream opened", remoteEdgeStr));
    		}
    		if (remoteEdgeInputStream != null) {
    			// The stream is wrapped and registered on the job under the key (sourceRunId,
    			// edgeId).
    			DeferredCloseInputStream in = new DeferredCloseInputStream(remoteEdgeInputStream, remoteEdgeStr);
    			remoteEdgeInputStream = in;
    			transformationJob.addInputStream(new PairKey<Long, String>(sourceRunId, edgeId), in);
    		}
    		return remoteEdgeInputStream;
    	} catch (Throwable t) {
    		// Any failure closes a partly opened stream and is rethrown as a ClusterException.
    		try {
				if (remoteEdgeInputStream != null) {
					remoteEdgeInputStream.close();
				}
			} catch (IOException e) {
				log.error(e);
			}
    		throw new ClusterException(t.getMessage(), t);
    	}
    }

    /**
     * @param transformationJob may be null
     * @return String with full information about the edge, looks like this:
     *         node1:1=>=.edgeId.=>=node2:2
     */
    @Deprecated
    public static String remoteEdgeToString(TransformationJob transformationJob, long sourceRunId, long destinationRunId, String edgeId) {
        String sourceWorkerNodeId = null;
        String targetWorkerNodeId = null;
    	if(transformationJob != null) {
    		GraphRunHandle workerInfo = transformationJob.getWorkers().get(sourceRunId);
    		if (workerInfo != null) {
    			sourceWorkerNodeId = workerInfo.getNodeId();
    		} else {
    			log.debug("no source WRI! {}={}={}", sourceRunId, edgeId, destinationRunId);
    		}
    		workerInfo = transformationJob.getWorkers().get(destinationRunId);
    		if (workerInfo != null) {
    			targetWorkerNodeId = workerInfo.getNodeId();
    		} else {
    			log.debug("no dest WRI! {}={}={}", sourceRunId, edgeId, destinationRunId);
    		}
    	}

        // Unknown node ids print as null; example: run 12 unknown, run 15 on nodeB, edge E3 gives
        // null:12=>=.E3.=>=nodeB:15.
        final StringBuilder buffer = new StringBuilder();
        buffer.append(sourceWorkerNodeId);
        buffer.append(":").append(sourceRunId);
        buffer.append("=>=.").append(edgeId).append(".=>=");
        buffer.append(targetWorkerNodeId);
        buffer.append(":").append(destinationRunId);
        return buffer.toString();
    }

    @Deprecated
    public OutputStream getRemoteEdgeOutputStream(TransformationJob transformationJob, String nodeId, long destinationRunId, String edgeId) throws InterruptedException {
        OutputStream remoteEdgeOutputStream = null;
        String remoteEdgeStr = remoteEdgeToString(transformationJob, transformationJob.getRunRecord().getId(), destinationRunId, edgeId);
        
        String msg = String.format("RemoteEdge: %s Waiting for OutputStream", remoteEdgeStr);
        log.debug(msg);
        long time = System.currentTimeMillis();
        synchronized (transformationJob) {
            // Waits for feedDataStream to register this receiver's stream; its notifyAll wakes the
            // loop early, otherwise it rechecks every 10 s.
            while ((remoteEdgeOutputStream = getPendingOutputStream(transformationJob, edgeId, destinationRunId)) == null) {
                transformationJob.wait(10000);
                // The limit is checked only after a wait, so waiting can exceed 120000 ms by up to
                // one 10 s wait.
                if (System.currentTimeMillis() - time > OUTPUT_STREAM_TIMEOUT_MILLIS) {
                    throw new TimeoutException ("Expected request for RemoteEdge: " + remoteEdgeStr + " wasn't detected in timelimit.");
                }
            }
        }
        log.debug(String.format("RemoteEdge: %s OutputStream ready", remoteEdgeStr));

        return remoteEdgeOutputStream;
    }

    private OutputStream getPendingOutputStream(TransformationJob transformationJob, String edgeId, long destinationRunId) {
        // Streams are keyed by receiving run id and edge id, the same key feedDataStream
        // registers.
        PairKey<Long, String> key = new PairKey<Long, String>(destinationRunId, edgeId);
        String remoteEdgeStr = remoteEdgeToString(transformationJob, transformationJob.getRunRecord().getId(), destinationRunId, edgeId);
        String msg = String.format("RemoteEdge: %s Checking OutputStream", remoteEdgeStr);
        log.debug(msg);
        OutputStream out = transformationJob.getOutputStreams().get(key);
        if (out == null) {
            return null;
        }

        return out;
    }
    
    @Deprecated
    public void feedClusterDataStream(long sourceRunId, long receiverRunId, String edgeId, OutputStream os, boolean waitForClose) throws InterruptedException {
        // The source run must be running on this node; a done job is not accepted here.
        IRuntimeEnvironment environment = localExecutionManager.getRunningJobsUnmodifiable().get(sourceRunId);
        if(environment instanceof TransformationJob) {
	         TransformationJob transformationJob =(TransformationJob) environment;
	         feedDataStream(transformationJob, receiverRunId, edgeId, os, waitForClose);
        } else {
            throw new CloverServerException("Data source run " + sourceRunId + " doesnt exist!");
        }
    }
	
    private void feedDataStream(TransformationJob transformationJob, long receiverRunId, String edgeId, OutputStream os, boolean waitForClose) throws InterruptedException {
        //rename current thread
        Thread currentThread = Thread.currentThread();
        // The log run id and thread name are changed for the call and restored in finally, even if
        // the wait is interrupted.
        Object oldRunId = LogUtils.getRunId();
        String oldThreadName = currentThread.getName();
        
        try {
            LogUtils.putRunId(transformationJob.getRunRecord().getId());
            currentThread.setName(oldThreadName + "_RemoteEdgeRequest_" + transformationJob.getRunRecord().getId());
            PairKey<Long, String> key = new PairKey<Long, String>(receiverRunId, edgeId);
            String remoteEdgeStr = remoteEdgeToString(transformationJob, transformationJob.getRunRecord().getId(), receiverRunId, edgeId);
            
            String msg = String.format("RemoteEdge: %s Add opened OutputStream", remoteEdgeStr);
            log.debug(msg);
            // Wrapping lets the code below ask whether the reader has closed the stream; it is
            // tied to the job's status monitor.
            CloseOnceOutputStream cos = new CloseOnceOutputStream(os, transformationJob.getMonitorJobStatus());
            // Registration and notifyAll happen under the job lock that getRemoteEdgeOutputStream
            // waits on, so a waiting reader wakes at once.
            synchronized (transformationJob) {
                transformationJob.addOutputStream(key, cos);
                transformationJob.notifyAll();
            }
            // With waitForClose the caller stays here until the job reaches a stop state or the
            // stream is closed, then up to 30 s more for the close.
            if(waitForClose) {
	            Object monitor = transformationJob.getMonitorJobStatus();
	            synchronized (monitor) {
	            	while((!transformationJob.getRunRecord().getStatus().isStop()) && !cos.isAlreadyClosed()) {
	            		msg = String.format("RemoteEdge: %s Thread: %s waiting until graph is finished", remoteEdgeStr, currentThread);
	                    log.debug(msg);
	                    try {
	                        monitor.wait(12000);
	                    }  catch (InterruptedException ie) {
	                        // Interruption ends the wait and propagates to the caller.
	                        throw ie;
	                    }
	            	} 
	            	long closedLimit = System.currentTimeMillis() + STREAM_CLOSE_TIMEOUT_MILLIS; // instead of infinite waiting, wait until a time limit
	            	while (!cos.isAlreadyClosed() && closedLimit > System.currentTimeMillis()) {
	            		msg = String.format("RemoteEdge: %s Thread: %s waiting until stream is closed", remoteEdgeStr, currentThread);
	                    log.debug(msg);
	                    try {
	                        monitor.wait(12000);
	                    }  catch (InterruptedException ie) {
	                        throw ie;
	                    }
	                }
	            }
	            if(!cos.isAlreadyClosed()) {
	            	log.warn(String.format("RemoteEdge: %s Thread: %s timeout expired for closing stream", remoteEdgeStr, currentThread));
	            }
            }
        } finally {
            LogUtils.removeRunId(oldRunId);
            currentThread.setName(oldThreadName);
        }
    }
    
    private final class PartitionWorkerFilter implements NotificationFilter {
		@Override
		public boolean canNotify(IServerEvent event) {
			// Cluster events wrap a job event and are unwrapped first.
			if(event instanceof JobClusterEvent) event = ((JobClusterEvent)event).getEvent();
			if (event instanceof JobServerEvent) {
				JobServerEvent jobEvent = (JobServerEvent) event;
				// Only partition worker events pass, and only when their parent master is running
				// in this registry and its run record names this node, so only the master's node
				// coordinates it.
				if(jobEvent.getExecutionType() == RunRecord.ExecutionType.PARTITION_WORKER) {
					IRuntimeEnvironment masterRuntimeEnvironment = localExecutionManager.getRunningJobsUnmodifiable().get(jobEvent.getParentRunId());
					return masterRuntimeEnvironment != null && clusterInfoGatherer.getNodeId().equals(masterRuntimeEnvironment.getRunRecord().getNodeId());
				}
			}
			return false;
		}
    }

	@Override
	public NotificationFilter getNotificationFilter() {
		return notificationFilter;
	}
	
	@Override
	public void notifyListener(IServerEvent serverEvent) {
		// Events are dispatched by type to the handlers above, each of which locks the master job.
		if(serverEvent instanceof JobClusterEvent) serverEvent = ((JobClusterEvent)serverEvent).getEvent();
		if(serverEvent instanceof JobServerEvent) {
			JobServerEvent jobEvent = (JobServerEvent)serverEvent;
			if(jobEvent.getExecutionType() == RunRecord.ExecutionType.PARTITION_WORKER) {
				IRuntimeEnvironment masterRuntimeEnvironment = localExecutionManager.getRunningJobsUnmodifiable().get(jobEvent.getParentRunId());
				if(masterRuntimeEnvironment instanceof TransformationJob) {
					TransformationJob masterTransformationJob = (TransformationJob)masterRuntimeEnvironment;
			        try {
			            // The master's run id is set in the log context for the handler and
			            // removed in finally.
			            LogUtils.putRunId(masterTransformationJob.getRunRecord().getId());
						if(jobEvent.getType() == GraphEventType.GRAPH_STARTED) {
							workerReady(masterTransformationJob, jobEvent.getRunId());
						} else if(jobEvent.getType() == GraphEventType.GRAPH_PHASE_FINISHED) {
							workerPhaseFinished(masterTransformationJob, jobEvent.getRunId(), jobEvent.getPhaseNum(), jobEvent.getRunRecord());
						} else if(jobEvent.getType() == GraphEventType.GRAPH_ERROR) {
							reportWorkerError(masterTransformationJob, jobEvent.getRunId(), jobEvent.getRunRecord());
						} else if(jobEvent.getType() == GraphEventType.GRAPH_ABORTED) {
							workerAborted(masterTransformationJob, jobEvent.getRunId(), jobEvent.getRunRecord());
						} else if(jobEvent.getType() == GraphEventType.GRAPH_FINISHED) {
							workerFinished(masterTransformationJob, jobEvent.getRunId(), jobEvent.getRunRecord());
						} else if(jobEvent.getType() == GraphEventType.GRAPH_STATUS_UNKNOWN) {
							// A worker whose status is unknown is handled the same way as a failed
							// one.
							reportWorkerError(masterTransformationJob, jobEvent.getRunId(), jobEvent.getRunRecord());
						}
					} finally {
				        LogUtils.removeRunId();
			        }
		        }
	        }
        }
	}
	
	private TransformationJob findJob(long runId) {
		// Running jobs are searched first, then recently done ones; null means neither has the run
		// id.
		IRuntimeEnvironment environment = localExecutionManager.getRunningJobsUnmodifiable().get(runId);
        if(environment instanceof TransformationJob) {
        	return (TransformationJob)environment;
        } else {
        	// check if job finished recently
        	environment = localExecutionManager.getDoneJobsUnmodifiable().get(runId);
            if(environment instanceof TransformationJob) {
            	return (TransformationJob)environment;
            } else {
            	return null;
            }
        }
	}
	
    @Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}
    
    @Resource
    public void setJobKiller(JobKiller jobKiller) {
        this.jobKiller = jobKiller;
    }
	
    @Resource
    public void setServerEventCreator(ServerEventCreator serverEventCreator) {
        this.serverEventCreator = serverEventCreator;
    }
    
    @Resource
    public void setExecutionManager(JobManager executionManager) {
        this.executionManager = executionManager;
    }
    
    @Resource
    public void setThreadPool(TaskExecutor threadPool) {
        this.threadPool = threadPool;
    }
    
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
    @Resource
    public void setClusterProxy(ClusterProxy clusterProxy) {
        this.clusterProxy = clusterProxy;
	}
	
    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
}
