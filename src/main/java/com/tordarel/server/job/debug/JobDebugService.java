package com.tordarel.server.job.debug;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.jetel.ctl.debug.Breakpoint;
import org.jetel.ctl.debug.BreakpointConditionError;
import org.jetel.ctl.debug.DebugCommand;
import org.jetel.ctl.debug.DebugJMX;
import org.jetel.ctl.debug.DebugJMXMBean;
import org.jetel.ctl.debug.DebugStatus;
import org.jetel.ctl.debug.ListVariableResult;
import org.jetel.ctl.debug.RunToMark;
import org.jetel.ctl.debug.StackFrame;
import org.jetel.graph.runtime.JMXNotificationMessage;
import org.jetel.util.LogUtils;

/**
 * An internal service for dealing with CTL debugging of jobs.
 */
public class JobDebugService {

	/**
	 * Name of a debug support setting; nothing in this class reads it.
	 */
	public static final String CTL_DEBUG_SUPPORT = "ctlDebugSupport";
	
	private final static Logger LOG = Logger.getLogger(JobDebugService.class);
	
	/**
	 * Notifications that end a run; each is turned into a single finished event, and they are also
	 * part of the debug filter list below.
	 */
	private static final List<String> TERMINAL_NOTIFICATIONS = Collections.unmodifiableList(Arrays.asList(new String[] { "clover.graph.finished",
			"clover.graph.error", "clover.graph.aborted", "clover.init.error" }));
	
	/**
	 * Every notification type the filter lets through; a type missing here never reaches
	 * handleJMXNotification even if it has a branch there.
	 */
	private static final List<String> DEBUG_NOTIFICATIONS;
	
	static {
		List<String> list = new ArrayList<String>();
		list.add("clover.graph.started");
		// The terminal types are copied in, so adding one to TERMINAL_NOTIFICATIONS also makes the
		// filter accept it.
		list.addAll(TERMINAL_NOTIFICATIONS);
		list.add("clover.job.init");
		list.add("clover.thread.started");
		list.add("clover.thread.stopped");
		list.add("clover.thread.suspend");
		list.add("clover.thread.resumed");
		list.add("clover.bp_condition.error");
		DEBUG_NOTIFICATIONS = Collections.unmodifiableList(list);
	}
	
	/**
	 * A registry of running jobs on this node
	 */
	private JobRegistry localExecutionManager;
	
	/**
	 * Job manager
	 */
	private JobManager executionManager;

	/**
	 * Persistence service
	 */
	private PersistenceService persistenceService;

	/**
	 * Security service
	 */
	private SecurityService security;
	
	private ClusterInfoGatherer clusterInfoGatherer;
	
	private ClusterProxy clusterProxy;
	
	private SandboxManager2 sandboxManager;
	
	/**
	 * Stores pending events for running jobs.
	 * Mapping: RUN_ID -> EVENT LIST
	 */
	private Map<Long, List<RunEvent>> pendingEvents = new HashMap<Long, List<RunEvent>>();

	/**
	 * Returns pending events for a jobs of interest without waiting.
	 * Only events stored on this node are returned.
	 * 
	 * @param user
	 * @param runIds - jobs of interest
	 * @return existing events
	 * @throws RunRecordNotFoundException if a job, given by runId, does not exist
	 */
	public List<RunEvent> drainEvents(User user, Collection<Long> runIds) {
		// Permission is checked for every id before anything is removed, so a single failing id
		// leaves all queues untouched.
		for (Long runId: runIds) {
			// throws exception if user does not have execute permission
			findRunRecord(user, runId);
		}
		
		// Events are removed as they are read, so a second call returns only what arrived since
		// the first one.
		return removeEvents(runIds);
	}

	/**
	 * Returns and removes pending events for the whole job hierarchy, collected from all nodes.
	 * 
	 * @param user
	 * @param ownerRun
	 * @return existing events
	 * @throws RunRecordNotFoundException if the root job does not exist
	 */
	public List<RunEvent> getDebugEvents(User user, long ownerRun) {
		// find the root job record
		RunRecord rootRunRecord = persistenceService.findRunRecordHierarchy(ownerRun);
		if (rootRunRecord == null) {
			throw new RunRecordNotFoundException(ownerRun);
		}
		
		// throws exception if user does not have execute permission 
		checkExecutePermission(user, rootRunRecord);
		
		// flatten the root job hierarchy
		List<RunRecord> runRecords = new ArrayList<RunRecord>();
		// Stopped jobs are kept here, because a finished job may still hold undelivered events,
		// including its own finished event.
		collectRunRecords(rootRunRecord, runRecords, false);
		
		if (!clusterInfoGatherer.isClusterEnabled()) {
			// get debug events for flattened jobs and return the result
			List<Long> allRunIds = new ArrayList<Long>();
			for (RunRecord runRecord: runRecords) {
				allRunIds.add(runRecord.getId());
			}
			// The ids come out of the hierarchy in depth-first order, parent before children, so
			// events come back grouped per job in that order.
			return removeEvents(allRunIds);
		} else {
			// in the cluster environment we might have possibly running jobs in the hierarchy spread across the cluster
			// we need to get debug events for these jobs from different nodes
			
			// group running jobs by node
			Map<String, List<Long>> nodeRunIds = groupRunIdsByNode(runRecords);
			
			List<RunEvent> allEvents = new ArrayList<RunEvent>();
			// Nodes are visited in the order they first appear in the hierarchy, because
			// groupRunIdsByNode keeps insertion order.
			for (Map.Entry<String, List<Long>> entryNode: nodeRunIds.entrySet()) {
				if (clusterInfoGatherer.getNodeId().equals(entryNode.getKey())) {
					// server-server call is not necessary for a local node
					allEvents.addAll(removeEvents(entryNode.getValue()));
					continue;
				}
				
				// A failing remote node is only logged; the caller gets a partial list and cannot
				// tell that anything is missing.
				try {
					// proxy call to a remote node
					allEvents.addAll(clusterProxy.takeDebugEvents(entryNode.getKey(), user, entryNode.getValue()));
				} catch (Exception ex) {
					// no catastrophic failure, possible events for this node are skipped
					LOG.warn("Could not get debug events from " + entryNode.getKey(), ex);
				}
			}
			
			return allEvents;
		}		
	}
	
	/**
	 * Adds breakpoints to the whole job hierarchy.
	 * 
	 * @param user
	 * @param runId - the run id of the root job of the hierarchy
	 * @param breakpoints
	 * @throws RunRecordNotFoundException if the root job does not exist
	 */
	public void addBreakpoints(User user, long runId, List<Breakpoint> breakpoints) {
		// find the root job record
		RunRecord rootRunRecord = persistenceService.findRunRecordHierarchy(runId);
		if (rootRunRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
	
		// throws exception if user does not have execute permission 
		checkExecutePermission(user, rootRunRecord);
		
		// flatten the root job hierarchy, leaving out stopped jobs
		List<RunRecord> runRecords = new ArrayList<RunRecord>();
		// Stopped jobs are left out, since a finished job no longer accepts breakpoints.
		collectRunRecords(rootRunRecord, runRecords, true);

		if (!clusterInfoGatherer.isClusterEnabled()) {
			// add breakpoints for all flattened running jobs
			for (RunRecord runRecord: runRecords) {
				addBreakpointsToRun(user, runRecord.getId(), breakpoints);
			}
		} else {
			// in the cluster environment we might have possibly running jobs in the hierarchy spread across the cluster
			// we need to add breakpoints for these running jobs on different nodes
			
			// group running jobs by node
			Map<String, List<Long>> nodeRunIds = groupRunIdsByNode(runRecords);
			
			for (Map.Entry<String, List<Long>> entryNode: nodeRunIds.entrySet()) {
				if (clusterInfoGatherer.getNodeId().equals(entryNode.getKey())) {
					// server-server call is not necessary for a local node
					for (Long runIdj: entryNode.getValue()) {
						addBreakpointsToRun(user, runIdj, breakpoints);
					}					
					continue;
				}
				
				try {
					// proxy call to a remote node
					clusterProxy.addBreakpoints(entryNode.getKey(), user, entryNode.getValue(), breakpoints);
				} catch (Exception ex) {
					// no catastrophic failure, this node is skipped
					LOG.warn("Could not add breakpoints for " + entryNode.getKey(), ex);
					// This continue is the last statement in the loop, so it changes nothing.
					continue;
				}
			}
		}
	}
	
	/**
	 * Unlike addBreakpoints, this acts only on the given ids with no hierarchy walk, and it is
	 * what remote nodes are sent. An unknown or unpermitted id throws and stops the loop, so
	 * earlier ids have already been updated.
	 */
	public void addBreakpointsToRuns(User user, Collection<Long> runIds, List<Breakpoint> breakpoints) {
		for (Long runId: runIds) {
			// find the active job record
			RunRecord activeRunRecord = executionManager.tryToFindRunRecord(runId);
			if (activeRunRecord == null) {
				throw new RunRecordNotFoundException(runId);
			}
			
			// throws exception if user does not have execute permission
			checkExecutePermission(user, activeRunRecord);
			
			addBreakpointsToRun(user, runId, breakpoints);
		}
	}

	/**
	 * Failures are logged and swallowed so one bad run does not stop the remaining runs; a job
	 * that is no longer in the local registry is skipped without a trace.
	 */
	private void addBreakpointsToRun(User user, long runId, List<Breakpoint> breakpoints) {
		try {
			DebugJMXMBean bean = getDebugBean(user, runId);
			if (bean != null) {
				bean.addBreakpoints(runId, breakpoints);
			}
		} catch (Exception ex) {
			LOG.warn("Could not add breakpoints for runId " + runId, ex);
		}
	}
	
	/**
	 * Removes breakpoints from the whole job hierarchy.
	 * 
	 * @param user
	 * @param runId - the run id of the root job of the hierarchy
	 * @param breakpoints
	 * @throws RunRecordNotFoundException if the root job does not exist
	 */
	public void removeBreakpoints(User user, long runId, List<Breakpoint> breakpoints) {
		// find the root job record
		RunRecord rootRunRecord = persistenceService.findRunRecordHierarchy(runId);
		if (rootRunRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		
		// throws exception if user does not have execute permission 
		checkExecutePermission(user, rootRunRecord);
		
		// flatten the root job hierarchy, leaving out stopped jobs
		List<RunRecord> runRecords = new ArrayList<RunRecord>();
		collectRunRecords(rootRunRecord, runRecords, true);

		if (!clusterInfoGatherer.isClusterEnabled()) {
			// remove breakpoints from all flattened running jobs
			for (RunRecord runRecord: runRecords) {
				removeBreakpointsFromRun(user, runRecord.getId(), breakpoints);
			}
		} else {
			// in the cluster environment we might have possibly running jobs in the hierarchy spread across the cluster
			// we need to remove breakpoints for these running jobs on different nodes
			
			// group running jobs by node
			Map<String, List<Long>> nodeRunIds = groupRunIdsByNode(runRecords);
			
			for (Map.Entry<String, List<Long>> entryNode: nodeRunIds.entrySet()) {
				if (clusterInfoGatherer.getNodeId().equals(entryNode.getKey())) {
					// server-server call is not necessary for a local node
					for (Long runIdj: entryNode.getValue()) {
						removeBreakpointsFromRun(user, runIdj, breakpoints);
					}					
					continue;
				}
				
				try {
					// proxy call to a remote node
					clusterProxy.removeBreakpoints(entryNode.getKey(), user, entryNode.getValue(), breakpoints);
				} catch (Exception ex) {
					// no catastrophic failure, this node is skipped
					LOG.warn("Could not remove breakpoints for " + entryNode.getKey(), ex);
					continue;
				}
			}
		}
	}

	/**
	 * Fails fast in the same way as addBreakpointsToRuns: ids handled before a missing one keep
	 * their change.
	 */
	public void removeBreakpointsFromRuns(User user, Collection<Long> runIds, List<Breakpoint> breakpoints) {
		for (Long runId: runIds) {
			// find the active job record
			RunRecord activeRunRecord = executionManager.tryToFindRunRecord(runId);
			if (activeRunRecord == null) {
				throw new RunRecordNotFoundException(runId);
			}
			
			// throws exception if user does not have execute permission
			checkExecutePermission(user, activeRunRecord);
			
			removeBreakpointsFromRun(user, runId, breakpoints);
		}
	}

	private void removeBreakpointsFromRun(User user, long runId, List<Breakpoint> breakpoints) {
		try {
			DebugJMXMBean bean = getDebugBean(user, runId);
			if (bean != null) {
				bean.removeBreakpoints(runId, breakpoints);
			}
		} catch (Exception ex) {
			LOG.warn("Could not remove breakpoints for runId " + runId, ex);
		}
	}

	/**
	 * Modifies the given breakpoint on all jobs in the hierarchy.
	 * 
	 * @param user
	 * @param runId - runId of the root job of the hierarchy
	 * @param breakpoint
	 * @throws RunRecordNotFoundException if the root job does not exist
	 */
	public void modifyBreakpoint(User user, long runId, Breakpoint breakpoint) {
		// find the root job record
		RunRecord rootRunRecord = persistenceService.findRunRecordHierarchy(runId);
		if (rootRunRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		
		// throws exception if user does not have execute permission 
		checkExecutePermission(user, rootRunRecord);
		
		// flatten the root job hierarchy, leaving out stopped jobs
		List<RunRecord> runRecords = new ArrayList<RunRecord>();
		collectRunRecords(rootRunRecord, runRecords, true);

		if (!clusterInfoGatherer.isClusterEnabled()) {
			// modify the breakpoint of all flattened running jobs
			for (RunRecord runRecord: runRecords) {
				modifyBreakpointOfRun(user, runRecord.getId(), breakpoint);
			}
		} else {
			// in the cluster environment we might have possibly running jobs in the hierarchy spread across the cluster
			// we need to modify the breakpoint for these running jobs on different nodes
			
			// group running jobs by node
			Map<String, List<Long>> nodeRunIds = groupRunIdsByNode(runRecords);
			
			for (Map.Entry<String, List<Long>> entryNode: nodeRunIds.entrySet()) {
				if (clusterInfoGatherer.getNodeId().equals(entryNode.getKey())) {
					// server-server call is not necessary for a local node
					for (Long runIdj: entryNode.getValue()) {
						modifyBreakpointOfRun(user, runIdj, breakpoint);
					}					
					continue;
				}
				
				try {
					// proxy call to a remote node
					clusterProxy.modifyBreakpoint(entryNode.getKey(), user, entryNode.getValue(), breakpoint);
				} catch (Exception ex) {
					// no catastrophic failure, this node is skipped
					LOG.warn("Could not modify breakpoints for " + entryNode.getKey(), ex);
					continue;
				}
			}
		}
	}

	/**
	 * Returns null both when the job is not running locally and when the expression itself
	 * evaluates to null; the caller cannot tell these apart.
	 */
	public Object evaluateExpression(String expression, User user, long runId, long threadId, int frameIndex) throws Exception {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			return clusterProxy.evaluateExpression(runRecord.getNodeId(), user, expression, runId, threadId, frameIndex);
		}

		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			return bean.evaluateExpression(runId, expression, threadId, frameIndex);
		}

		return null;
	}

	/**
	 * Behaves like addBreakpointsToRuns, with a missing id throwing after earlier ids have been
	 * changed.
	 */
	public void modifyBreakpoints(User user, Collection<Long> runIds, Breakpoint breakpoint) {
		for (Long runId: runIds) {
			// find the active job record
			RunRecord activeRunRecord = executionManager.tryToFindRunRecord(runId);
			if (activeRunRecord == null) {
				throw new RunRecordNotFoundException(runId);
			}
			
			// throws exception if user does not have execute permission
			checkExecutePermission(user, activeRunRecord);
			
			modifyBreakpointOfRun(user, runId, breakpoint);
		}
	}
	
	private void modifyBreakpointOfRun(User user, long runId, Breakpoint breakpoint) {
		try {
			DebugJMXMBean bean = getDebugBean(user, runId);
			if (bean != null) {
				bean.modifyBreakpoint(runId, breakpoint);
			}
		} catch (Exception ex) {
			LOG.warn("Could not modify breakpoint for runId " + runId, ex);
		}
	}
	
	/**
	 * Enables or disables breaking in the whole graph.
	 * 
	 * @param user
	 * @param runId
	 * @param enabled
	 * @throws RunRecordNotFoundException if the root job does not exist
	 */
	public void setBreakingEnabled(User user, long runId, boolean enabled) {
		// find the root job record
		RunRecord rootRunRecord = persistenceService.findRunRecordHierarchy(runId);
		if (rootRunRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
	
		// throws exception if user does not have execute permission 
		checkExecutePermission(user, rootRunRecord);
		
		// flatten the root job hierarchy, leaving out stopped jobs
		List<RunRecord> runRecords = new ArrayList<RunRecord>();
		collectRunRecords(rootRunRecord, runRecords, true);
		
		if (!clusterInfoGatherer.isClusterEnabled()) {
			// for all flattened running jobs
			for (RunRecord runRecord: runRecords) {
				setBreakingEnabledForRun(user, runRecord.getId(), enabled);
			}
		} else {
			// in the cluster environment we might have possibly running jobs in the hierarchy spread across the cluster
			// we need to set breaking enablement for these jobs on different nodes
			
			// group running jobs by node
			Map<String, List<Long>> nodeRunIds = groupRunIdsByNode(runRecords);
			
			for (Map.Entry<String, List<Long>> entryNode: nodeRunIds.entrySet()) {
				if (clusterInfoGatherer.getNodeId().equals(entryNode.getKey())) {
					// server-server call is not necessary for a local node
					for (Long runIdj: entryNode.getValue()) {
						setBreakingEnabledForRun(user, runIdj, enabled);
					}					
					continue;
				}
				
				try {
					// proxy call to a remote node
					clusterProxy.setBreakingEnabled(entryNode.getKey(), user, entryNode.getValue(), enabled);
				} catch (Exception ex) {
					// no catastrophic failure, this node is skipped
					LOG.warn("Could not set breaking enablement for " + entryNode.getKey(), ex);
					continue;
				}
			}
		}
	}

	public void setBreakingEnabledForRuns(User user, Collection<Long> runIds, boolean enabled) {
		for (Long runId: runIds) {
			// find the active job record
			RunRecord activeRunRecord = executionManager.tryToFindRunRecord(runId);
			if (activeRunRecord == null) {
				throw new RunRecordNotFoundException(runId);
			}
			
			// throws exception if user does not have execute permission
			checkExecutePermission(user, activeRunRecord);
			
			setBreakingEnabledForRun(user, runId, enabled);
		}
	}

	private void setBreakingEnabledForRun(User user, long runId, boolean enabled) {
		try {
			DebugJMXMBean bean = getDebugBean(user, runId);
			if (bean != null) {
				bean.setCtlBreakingEnabled(runId, enabled);
			}
		} catch (Exception ex) {
			LOG.warn("Could not set breaking enablement for runId " + runId, ex);
		}
	}
	
	public List<org.jetel.ctl.debug.Thread> getThreads(User user, long runId) {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			return clusterProxy.getThreads(runRecord.getNodeId(), user, runId);
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			// The bean returns an array, which is wrapped in a fixed-size list that cannot be
			// added to.
			return Arrays.asList(bean.listCtlThreads(runId));
		}
		
		return Collections.emptyList();
	}

	public List<StackFrame> getStackFrames(User user, long runId, long threadId) {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			return clusterProxy.getStackFrames(runRecord.getNodeId(), user, runId, threadId);
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			return Arrays.asList(bean.getStackFrames(runId, threadId));
		}
		
		return Collections.emptyList();
	}

	public void resumeThread(User user, long runId, Long threadId) {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			clusterProxy.resumeThread(runRecord.getNodeId(), user, runId, threadId);
			return;
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			// A null threadId means all threads of the run.
			if (threadId != null) {
				bean.resume(runId, threadId);
			} else {
				bean.resumeAll(runId);
			}
		}
	}

	public void suspendThread(User user, long runId, Long threadId) {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			clusterProxy.suspendThread(runRecord.getNodeId(), user, runId, threadId);
			return;
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			if (threadId != null) {
				bean.suspend(runId, threadId);
			} else {
				bean.suspendAll(runId);
			}
		}
	}
	
	/**
	 * Removes stored events for jobs that are not being debugged.
	 */
	public void purgeNonDebuggingJobs() {
		// The keys are copied under the lock so the slower isCtlDebuggingJob checks run without
		// blocking event delivery.
		List<Long> runIds = new LinkedList<Long>();
		synchronized (pendingEvents) {
			runIds.addAll(pendingEvents.keySet());
		}
		Iterator<Long> itr = runIds.iterator();
		
		/*
		 * Drop the runIds of jobs which are still being debugged. The rest are the candidates
		 * which should be removed.
		 */
		while (itr.hasNext()) {
			Long id = itr.next();
			if (localExecutionManager.isCtlDebuggingJob(id)) {
				itr.remove();
			}
		}
		
		/*
		 * The candidates for removal are removed from the original data structure.
		 */
		synchronized (pendingEvents) {
			// Events that arrived for a candidate between the two locked sections are dropped
			// along with the rest.
			for (Long runId : runIds) {
				pendingEvents.remove(runId);
			}
		}
	}

	public void stepThread(User user, long runId, long threadId, DebugCommand.CommandType commandType) {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			clusterProxy.stepThread(runRecord.getNodeId(), user, runId, threadId, commandType);
			return;
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			bean.stepThread(runId, threadId, commandType);
		}
	}

	public void runToLine(User user, long runId, long threadId, RunToMark mark) {
		RunRecord runRecord = findRunRecord(user, runId);

		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			clusterProxy.runToLine(runRecord.getNodeId(), user, runId, threadId, mark);
			return;
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			bean.runToLine(runId, threadId, mark);
		}
	}

	public ListVariableResult listVariables(User user, long runId, long threadId, int frameIndex, boolean includeGlobals) {
		RunRecord runRecord = findRunRecord(user, runId);
		
		// server-server call is not necessary for a local node
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
			return clusterProxy.listVariables(runRecord.getNodeId(), user, runId, threadId, frameIndex, includeGlobals);
		}
		
		DebugJMXMBean bean = getDebugBean(user, runId);
		if (bean != null) {
			return bean.listVariables(runId, threadId, frameIndex, includeGlobals);
		}
		
		// An empty result stands for a job that is not running here, so callers never get null.
		return new ListVariableResult(new ArrayList<>(), new ArrayList<>());
	}

	private void handleJMXNotification(Notification notification, Object handback) {
		JMXNotificationMessage message = (JMXNotificationMessage) notification.getUserData();
		long runId = message.getRunId();
		
		// The previous logging run id is kept and handed back in finally, so nested logging
		// context on this thread is not lost.
		Object previousRunId = LogUtils.getRunId();
		LogUtils.putRunId(runId);
		try {
			if ("clover.graph.started".equals(notification.getType())) {
				onGraphStarted(runId);
			} else if (TERMINAL_NOTIFICATIONS.contains(notification.getType())) {
				onGraphFinished(runId);
			} else if ("clover.thread.suspend".equals(notification.getType())) {
				// Payloads of the wrong type are ignored without any log entry.
				if (message.getUserData() instanceof DebugStatus) {
					onThreadSuspended(runId, (DebugStatus) message.getUserData());
				}
			} else if ("clover.thread.resumed".equals(notification.getType())) {
				if (message.getUserData() instanceof DebugStatus) {
					onThreadResumed(runId, (DebugStatus) message.getUserData());
				}
			} else if ("clover.job.init".equals(notification.getType())) {
				onJobInit(runId);
			} else if ("clover.thread.started".equals(notification.getType())) {
				if (message.getUserData() instanceof Long) {
					onThreadStarted(runId, (Long) message.getUserData());
				}
			} else if ("clover.thread.stopped".equals(notification.getType())) {
				if (message.getUserData() instanceof Long) {
					onThreadStopped(runId, (Long) message.getUserData());
				}
			} else if ("clover.bp_condition.error".equals(notification.getType())) {
				if (message.getUserData() instanceof BreakpointConditionError) {
					onConditionError(runId, (BreakpointConditionError) message.getUserData());
				}
			}
		}
		finally {
			LogUtils.removeRunId(previousRunId);
		}
	}
	
	/**
	 * Creates a notification listener that can be registered to the JMX MBean server.
	 */
	public NotificationListener createJMXNotificationListener() {
		return new NotificationListener() {

			public void handleNotification(Notification notification, Object handback) {
				handleJMXNotification(notification, handback);
			}
		};
	}
	
	/**
	 * Creates a notification filter that lets through only notifications related to jobs that are being debugged.
	 */
	public NotificationFilter createNotificationFilter() {
		// Only jobs being debugged get through, so events are never queued for ordinary runs.
		return new NotificationFilter() {
			
			public boolean isNotificationEnabled(Notification notification) {
				if (!DEBUG_NOTIFICATIONS.contains(notification.getType())) {
					return false;
				}
				
				// A type check comes before the cast below, so foreign notifications that share a
				// type name are dropped instead of throwing.
				if (!(notification.getUserData() instanceof JMXNotificationMessage)) {
					return false;
				}
				
				// retrieve the notification message
				JMXNotificationMessage message = (JMXNotificationMessage) notification.getUserData();
				
				// let through only notifications that relate to debugging jobs
				return localExecutionManager.isCtlDebuggingJob(message.getRunId());
			}
		};
	}

	private List<RunEvent> removeEvents(Collection<Long> runIds) {
		List<RunEvent> allEvents = new ArrayList<RunEvent>();
		
		synchronized (pendingEvents) {
			for (Long runId: runIds) {
				List<RunEvent> events = pendingEvents.remove(runId);
				if (events != null) {
					allEvents.addAll(events);
				}
			}
		}
		
		return allEvents;
	}

	private void collectRunRecords(RunRecord currentRunRecord, List<RunRecord> runRecords, boolean excludeStopped) {
		// With excludeStopped false every record is collected; with true only the record itself is
		// skipped, and its children are still walked.
		if (!excludeStopped || !currentRunRecord.getStatus().isStop()) {
			runRecords.add(currentRunRecord);
		}
		
		// The recursion has no depth limit; a very deep hierarchy uses one stack frame per level.
		if (currentRunRecord.getChildren() != null) {
			for (RunRecord childRunRecord: currentRunRecord.getChildren()) {
				collectRunRecords(childRunRecord, runRecords, excludeStopped);
			}
		}
	}

	private void checkExecutePermission(User user, RunRecord rootRunRecord) {
		Sandbox sandbox = rootRunRecord.getSandbox();
		// The record may come without a loaded sandbox, so it is looked up by id from the cache.
		if (sandbox == null) {
			sandbox = sandboxManager.getCachedSandbox(rootRunRecord.getSandboxId());
		}
		
		security.checkSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox);
	}

	private RunRecord findRunRecord(User user, long runId) {
		// find the active job record
		final RunRecord runRecord = executionManager.tryToFindRunRecord(runId);
		if (runRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		
		// throws exception if user does not have execute permission
		checkExecutePermission(user, runRecord);	
		
		return runRecord;
	}
	
	private void onJobInit(Long runId) {
		addEvent(new JobInitEvent(runId), runId);
	}

	private void onGraphStarted(Long runId) {
		addEvent(new GraphStartedEvent(runId), runId);
	}

	/**
	 * Every terminal type gives the same event, so the kind of ending is not passed along.
	 */
	private void onGraphFinished(Long runId) {
		addEvent(new SimpleDebugRequest(runId), runId);
	}
	
	private void onThreadSuspended(Long runId, DebugStatus status) {
		Breakpoint breakpoint = new Breakpoint(status.getSourceFilename(), status.getLine());
		BreakpointRequest breakpointRequest = new BreakpointRequest(runId, status.getThreadId(), getStepCommand(status), breakpoint);
		// A suspension with no command behind it is a breakpoint hit and is marked handled; one
		// caused by a command is not.
		breakpointRequest.setHandled(status.getForCommand() == null);
		addEvent(breakpointRequest, runId);
	}
	
	private void onThreadResumed(Long runId, DebugStatus status) {
		addEvent(new StepEvent(runId, status.getThreadId(), getStepCommand(status)), runId);
	}

	private void onThreadStarted(Long runId, Long threadId) {
		addEvent(new ThreadStartedEvent(runId, threadId), runId);
	}

	private void onThreadStopped(Long runId, Long threadId) {
		addEvent(new ThreadStoppedEvent(runId, threadId), runId);
	}
	
	private void onConditionError(Long runId, BreakpointConditionError error) {
		addEvent(new BreakpointConditionErrorJob(runId, error), runId);
	}
	
	private DebugCommand.CommandType getStepCommand(DebugStatus status) {
		// Only stepping commands are passed through; any other command, or none, becomes null.
		return Arrays.asList(DebugCommand.CommandType.STEP_IN, DebugCommand.CommandType.STEP_OUT, DebugCommand.CommandType.STEP_OVER).contains(status.getForCommand()) ? status.getForCommand() : null;
	}
	
	private void addEvent(RunEvent event, Long runId) {
		synchronized (pendingEvents) {
			List<RunEvent> events = pendingEvents.get(runId);
			if (events == null) {
				// A queue is created on the first event; it stays until it is drained or purged.
				events = new ArrayList<RunEvent>();
				pendingEvents.put(runId, events);
			}
			events.add(event);
		}
	}

	private DebugJMXMBean getDebugBean(User user, long ownerRun) {
		IRuntimeEnvironment env = localExecutionManager.getRunningJobsUnmodifiable().get(ownerRun);
		
		if (env == null) {
			return null;
		} else if (env instanceof TransformationJob) {
			TransformationJob job = (TransformationJob) env;
			// Jobs without a worker state fall back to the shared DebugJMX instance.
			if (job.getWorkerState() != null) {
				return job.getWorkerState().getDebugJMX();
			} else {
				return DebugJMX.getInstance();
			}
		} else {
			// Any environment other than TransformationJob is an error, not a silent skip.
			throw new RuntimeException("Unexpected runtime environment: " + env.getClass(), null);
		}
	}

	private Map<String, List<Long>> groupRunIdsByNode(Collection<RunRecord> runRecords) {
		// LinkedHashMap keeps nodes in the order they first appear in the hierarchy, so calls go
		// to nodes in a predictable order.
		Map<String, List<Long>> nodeRunIds = new LinkedHashMap<String, List<Long>>();
		for (RunRecord runRecord: runRecords) {
			// A null node id becomes a key of its own; in getDebugEvents it never equals the local
			// node, so those ids go to the remote proxy.
			List<Long> runIds = nodeRunIds.get(runRecord.getNodeId());
			if (runIds == null) {
				runIds = new ArrayList<Long>();
				nodeRunIds.put(runRecord.getNodeId(), runIds);
			}
			runIds.add(runRecord.getId());
		}
		return nodeRunIds;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
}
