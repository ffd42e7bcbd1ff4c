package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.archivator.TaskCallback;
import com.tordarel.server.archivator.TaskArchivatorProcessor.ArchiveRequest;
import com.tordarel.server.cluster.ClusterCallExecutor;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.TempspaceUsedException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.FileFilter;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.EdgeDebugInfo;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.authority.GraphRunHandle;
import com.tordarel.server.healthmonitor.HealthMonitorInfoWithHistory;
import com.tordarel.server.job.debug.RunEvent;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.utils.FileFilters;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.errors.WorkerException;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetel.ctl.debug.Breakpoint;
import org.jetel.ctl.debug.DebugCommand;
import org.jetel.ctl.debug.ListVariableResult;
import org.jetel.ctl.debug.RunToMark;
import org.jetel.ctl.debug.StackFrame;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;

/** offers remote API that can be called by other cluster nodes */
public interface ClusterNodeApi {

	/**
	 * JMX object name under which this API is registered; changing it breaks lookups by other
	 * nodes.
	 */
	public static final String CLUSTER_JMX_NAME = "com.tordarel.server.cluster.jmx:name=clusterJmxMBean";
	
	/**
	 * Most methods take a node token as first argument, produced by SecurityService for the target
	 * node, which the receiving node uses to authenticate the call.
	 */
	public RunRecord executeJob(String nodeAuthToken, JobExecutionCommand request);
	
	/**
	 * Kills a job running on this node asynchronously.
	 * This is an asynchronous operation, therefore after return from this method, the method result determines 
	 * just if the kill was initiated locally.
	 * 
	 * @param nodeAuthToken node token
	 * @param jobRunId id of the job to be killed
	 * @param force request {@link RunRecord} in failed or aborted state.
	 */
	public Response<List<RunRecord>> killLocalJob(String nodeAuthToken, long jobRunId, boolean force);
	
	/**
	 * Waits up to timeoutMillis for the run to reach a result in awaitedResultMask; interrupt
	 * controls whether the wait ends the run.
	 */
	public RunRecord getRunRecordForRunningGraph(String token, long graphRunId, Result awaitedResultMask, boolean interrupt, long timeoutMillis);

	/**
	 * @param jobRunId ID of graph run
	 * @return Size of the graph execution log.
	 */
	public long getExecutionLogSize(String token, long jobRunId);
	
	/**
	 * Kills local running job(s) asynchronously.
	 * This is an asynchronous operation, therefore after return from this method, the method result determines 
	 * just if the kill was initiated locally.
	 */
	public Response<List<RunRecord>> killLocalJobs(String token, User user, JobFilter filter, boolean force);
	
	public String getNodeName();
	
	public NodeInfo getNodeInfo();
	
	/**
	 * Sends the master-approved phase number from the node with the graph to another node so that it can continue in the execution.
	 */
	public void setApprovedPhaseNumber(String token, long graphRunId, int phaseNumber, Map<Long, GraphRunHandle> nodeWorkers, DictionaryValuesContainer dictionaryValues);

    /** reads single sandbox file content. */
    public SandboxItem getSandboxItem(String nodeAuthToken, String sandboxCode, String itemPath);

    /** sets last modified time for given sandbox file */
    public Response<Object> setLastModified(String nodeAuthToken, String sandboxCode, String itemPath, long newLastModified);

	/**
	 * Reads sandbox items accepted by given filter.
	 * 
	 * @param nodeAuthToken node security token
	 * @param sandboxCode ID of the sandbox to read the items from
	 * @param filter filter of the items to read
	 * @return the sandbox items read
	 */
	public Response<SandboxItem[]> getSandboxItems(String nodeAuthToken, String sandboxCode, FileFilters.SerializableFilter filter);
    
    /** obtains folder and it's content. */
    public SandboxItem[] getFolderContent(String nodeAuthToken, String sandboxCode, String path, boolean recursive, FileFilters.SerializableFilter filter);
    
    /** returns list of all file names inside directory on all nodes that contain this sandbox */
    public Collection<String> getSandboxItemNames(String nodeAuthToken, String sandboxCode, String itemPath);
    	
	/** deletes a file on the slave */
	public Response<Object> deleteSandboxFile(String nodeAuthToken, String sandboxCode, String itemPath);
	
	/** deletes a folder on the slave */
	public Response<Object> deleteSandboxFolder(String nodeAuthToken, String sandboxCode, String itemPath, boolean recursive);
	
    /** creates new sandbox folder on this cluster node */
    public Response<Object> createSandboxFolder(String nodeAuthToken, String sandboxCode, String itemPath, boolean makeParents);
    
	/** creates new sandbox file on this cluster node */
	public Response<Object> createSandboxFile(String nodeAuthToken, String sandboxCode, String itemPath, boolean makeParents);
    
    /** sets last modified time for given sandbox file */
    public Response<Object> setLastModified(String nodeAuthToken, String sandboxCode, String itemPath, Date newLastModified);
    
    /** gets given sandbox file from remote node */
    public Response<SandboxItem> fetchSandboxItem(String nodeAuthToken, String sourceStorageCode, String sourcePath, String targetStorageCode, String targetPath, boolean overwrite);
    
    /** gets given sandbox files from remote node */
    public Response<List<SandboxItem>> fetchSandboxItems(String nodeAuthToken, String sourceStorageCode, String sourcePath, String targetStorageCode, String targetPath, boolean overwrite);

	/**
	 * The callback identifies where the task result is reported; processTaskCallback delivers that
	 * result back.
	 */
	public Response<TaskLog> processTask(String token, IServerEvent event, Task task, TaskCallback callback);
	
	public Response<Object> processTaskCallback(String token, TaskCallback callback, Response<TaskLog> response);

	/**
	 * Sends a clear tempspace call to the slave node.
	 */
	public Response<Boolean> clearTempSpace(String token, ServerTempSpace tempSpace);
	
	public Response<Boolean> disableTempSpace(String token, ServerTempSpace tempSpace);
	
	public Response<Boolean> enableTempSpace(String token, ServerTempSpace tempSpace);
	
	/**
	 * Sends a delete tempspace call to the slave node.
	 * 
	 * @throws TempspaceUsedException thrown if there are some jobs running with this tempspace
	 */
	public Response<Boolean> deleteTempSpace(String token, ServerTempSpace tempSpace, boolean checkOnly, boolean ignoreFinished, boolean deleteFiles) throws TempspaceUsedException, IOException;
	
	public Response<Set<Long>> getRunIdsByFilter(String token, RunRecordFilter filter);
	
	/**
	 * Same as the two-argument variant, but the runs' temp files are archived into the zip file zipName.
	 */
	Response<Set<Long>> getRunIdsByFilter(String token, RunRecordFilter filter, String zipName);

	public List<TempSpaceInfo> getTempSpaceInfos(String token);

	/**
	 * Sends a tempspace job run list call to the slave node.
	 * 
	 * @return run ids of graph runs from given tempspace on this cluster node
	 */
	public Response<Collection<Long>> getRunIdsUsingTempSpace(String token, ServerTempSpace tempSpace);

	public Response<Boolean> createLocationRoot(String token, SandboxLocation location);
	
	/**
	 * Gets edge debugging information from the slave node.
	 */
	public List<EdgeDebugInfo> getEdgeDebugInfo(String nodeAuthToken, long graphRunId, String edgeId);
	
	/**
	 * Lock approval and validity checks form the cluster-wide synchronizer protocol; both take the
	 * lock as sent by the requester.
	 */
	public Response<Lock> approveLock(String token, Lock lock);
	
	public Response<Boolean> isLockValid(String token, Lock lock);
	
	/**
	 * Archiving is asynchronous; the result comes back through archiveCallback with the same
	 * request.
	 */
	public void archive(String nodeToken, User user, TaskArchivator archivator, ArchiveRequest request);
	
	public void archiveCallback(String callerNodeToken, Response<Object> response, ArchiveRequest request);

	public Response<Object> validateStorageRoot(String nodeToken, Storage storage);

	public Response<String> getLogTail(String nodeToken, LogType logType, LocalDateTime since);

	public Response<Object> trimLog(String nodeToken, LogType logType, int size);

	public Response<Integer> getLogSize(String nodeToken, LogType logType);

	public void refresh();

	public Response<NodeStatus> suspend(String nodeAuthToken, SuspendCommand request);

	public Response<NodeStatus> resume(String nodeAuthToken, SuspendCommand request);

	/**
	 * Entity lifecycle hooks are sent to other nodes so each can validate or react before and
	 * after create, update and delete.
	 */
	public Response<Object> validate(String nodeToken, Object entity);
	
	public Response<Object> preUpdate(String nodeToken, Object entity);
	
	public Response<Object> preCreate(String nodeToken, Object entity);
	
	public Response<Object> updated(String nodeToken, Object entity);
	
	public Response<Object> created(String nodeToken, Object entity);
	
	public Response<Object> preDelete(String nodeToken, Object entity);
	
	public Response<Object> deleted(String nodeToken, Object entity);

	public Response<String> resolvePlaceholders(String token, String string);

	public Response<Boolean> reloadLicense(String token);

	public Response<List<UserAccess>> getUsersAccesses(String token);

	public Response<Object> updateSandboxFile(String nodeAuthToken, String sourceNodeId, Long requestId, String storageCode, String path, boolean append, String baseUrl);

	public Response<List<SandboxItemDifference>> synchronizeStorageIndex(String nodeToken, String storageCode, FileFilter fileFilter, List<SandboxItem> items);

	/**
	 * Debug methods act on graph runs and threads local to the receiving node, on behalf of the
	 * given user.
	 */
	public List<RunEvent> takeDebugEvents(String token, User user, Collection<Long> graphRunIds);

	public List<org.jetel.ctl.debug.Thread> getThreads(String token, User user, long runId);

	public List<StackFrame> getStackFrames(String token, User user, long graphRunId, long threadId);

	public void resumeThread(String token, User user, long runId, Long threadId);

	public void suspendThread(String token, User user, long runId, Long threadId);

	public void addBreakpoints(String token, User user, Collection<Long> graphRunIds, List<Breakpoint> breakpoints);

	public void removeBreakpoints(String token, User user, Collection<Long> graphRunIds, List<Breakpoint> breakpoints);

	/**
	 * Modifies actions of breakpoint. Only the fields actionStep, actionPrintValue, actionThreadGraphRun can be modified.
	 */
	public void modifyBreakpoint(String token, User user, Collection<Long> graphRunIds, Breakpoint breakpoint);
	
	public void setBreakingEnabled(String token, User user, Collection<Long> graphRunIds, boolean value);

	public void stepThread(String token, User user, long runId, long threadId, DebugCommand.CommandType command);

	public void runToLine(String token, User user, long runId, long threadId, RunToMark runToMark);

	public ListVariableResult listVariables(String token, User user, long graphRunId, long threadId, int frameIndex,
			boolean includeGlobals);

	public Object evaluateExpression(String token, User user, String expression, long graphRunId, long threadId, int frameIndex) throws Exception;

	/**
	 * Gets events generated by given edge event listener
	 * 
	 * @param listener listener which generated all the events to get
	 */
	public Response<List<ListenerTaskEvent>> getListenerEvents(String nodeAuthToken, AbstractEventListener listener);

	/**
	 * Returns location of remote edge DB for given job running partly on the node (graph table name).
	 * The only part of location not set should be password to the database.
	 * 
	 * @return remote edge location or {@code null} if there is none
	 */
	public String getRemoteEdgeDataSourceLocation(String nodeAuthToken, long runId);
	
	/**
	 * Send slave invocation history.
	 */
	public void updateInvocationHistory(String nodeAuthToken, List<HealthMonitorInfoWithHistory> invocationHistory);
	
	/**
	 * Starts worker in slave's JVM
	 * @throws WorkerException if worker can't start or cluster node is in non-active state
	 */
	public WorkerLifeCycleImpl.WorkerState startWorker(String nodeAuthToken, long workerId) throws WorkerException;
	
	/**
	 * If worker is already running, stops it and starts new worker. If worker is not running, tries to start it.
	 * @return state of restarted worker
	 * @throws WorkerException if worker can't start or cluster node is in invalid state
	 */
	public WorkerLifeCycleImpl.WorkerState restartWorker(String nodeAuthToken, long workerId) throws WorkerException;
	
	/**
	 * Restarts worker in slave's JVM
	 * @throws WorkerException if worker can't start or cluster node is in invalid state
	 */
	public WorkerLifeCycleImpl.WorkerState restartWorkerNow(String nodeToken, long workerId, User user) throws WorkerException;
	
	/**
	 * Delivers a task response to the node that requested it, matched by the invocation handle.
	 */
	public <T> void processCallback(String token, ClusterCallExecutor.InvocationHandle handle, Response<T> response);
	
	/**
	 * Method for retrieving remote cluster tasks.
	 *  
	 * @param callbackNodeId key of the node requesting the remote tasks
	 * @param runId optional ID of the running job
	 */
	public Response<ClusterCallExecutor.InvocationHandle> getTask(String token, NodeKey callbackNodeId, Long runId);
}
