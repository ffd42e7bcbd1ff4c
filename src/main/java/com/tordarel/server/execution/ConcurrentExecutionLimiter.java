package com.tordarel.server.execution;

import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.facade.api.exceptions.TooManyConcurrentExecutionsException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.file.SandboxUrlUtils;

/**
 * Class implementing Max Running Concurrently feature.
 */
public class ConcurrentExecutionLimiter {
	
	private static final Logger log = Logger.getLogger(ConcurrentExecutionLimiter.class);

	/**
	 * Class holding Max Running Concurrently and Enqueue Execution properties.
	 */
	private static class ExecutionLimits {
		private int maxConcurrent;
		private boolean enqueueEnabled;
		
		public ExecutionLimits(int maxConcurrent, boolean enqueueEnabled) {
			super();
			this.maxConcurrent = maxConcurrent;
			this.enqueueEnabled = enqueueEnabled;
		}
		
		public int getMaxConcurrent() {
			return maxConcurrent;
		}
		public boolean isEnqueueEnabled() {
			return enqueueEnabled;
		}
	}
	
	/**
	 * Object for wait and notify methods
	 */
	private Object lock = new Object();
	
	/**
	 * Contains all runIds of jobs currently running by paths
	 */
	private Map<String, List<Long>> runIdsByJob = new HashMap<>();
	
	private JobConfigService graphConfigManager;
	
	private JobRegistry localExecutionManager;
	
	/**
	 * Tries to acquire slot for execution of the job. If there are more job executions than
	 * the limit set by Max Running Concurrently parameter, the call may block until there is a slot available, or throw an exception,
	 * depending on the Enqueue Executions parameter.
	 * 
	 * @param environment run record
	 * @throws InterruptedException if the thread is interrupted while waiting for slot
	 */
	public void acquireSlot(IRuntimeEnvironment environment) throws InterruptedException {
		ExecutionLimits limits = getLimits(environment);
		// A limit of 0 or less, which includes an unset property, means no limit and nothing is
		// tracked.
		if (limits.getMaxConcurrent() > 0) {
			acquire(environment.getSandbox().getCode(), environment.getRunRecord().getJobFile(), 
					getSandboxJobPath(environment.getSandbox().getCode(), environment.getRunRecord().getJobFile()), environment.getRunRecord().getId(), limits);
		}
	}
	
	/**
	 * Releases previously acquired execution slot.
	 * 
	 * @param environment run record
	 */
	public void releaseSlot(IRuntimeEnvironment environment) {
		// The limits are read again on release; if the limit changed to 0 while the job ran, its
		// run id stays in the map until cleanupStaleJobs() removes it.
		if (getLimits(environment).getMaxConcurrent() > 0) {
			release(getSandboxJobPath(environment.getSandbox().getCode(), environment.getRunRecord().getJobFile()), environment.getRunRecord().getId());
		}
	}
	
	/**
	 * Remove stale jobs held in counter that are not present in running jobs
	 */
	public void cleanupStaleJobs() {
		// The snapshot is taken outside the lock, so a run that starts between the snapshot and
		// the scan can be treated as stale.
		Map<Long, ?> runningLocalJobs = localExecutionManager.getRunningLocalJobsUnmodifiable();
		Map<Long, String> toRemove = new HashMap<>();
		
		// Stale ids are only collected under the lock; they are released afterwards, because
		// release() takes the lock again and changes the lists being iterated.
		synchronized (lock) {
			for (String path : runIdsByJob.keySet()) {
				for (Long runId : runIdsByJob.get(path)) {
					if (!runningLocalJobs.containsKey(runId)) {
						if (log.isDebugEnabled()) {
							log.debug("Job with runId #" + runId + " was NOT found in running jobs.");
						}
						toRemove.put(runId, path);
					}
				}
			}
		}
		
		for (Long runId : toRemove.keySet()) {
			release(toRemove.get(runId), runId);
			if (log.isDebugEnabled()) {
				log.debug("Job " + toRemove.get(runId) + " with runId #" + runId + " was removed from counter");
			}
		}
	}
	
	private void acquire(String sandboxCode, String jobFile, String jobPath, long runId, ExecutionLimits limits) throws InterruptedException {
		boolean firstCall = true;
		
		// The loop checks the count again after each wakeup, because notifyAll() wakes every
		// waiter and another job may take the free slot first.
		while (true) {
			synchronized (lock) {
				List<Long> runningJobs = runIdsByJob.get(jobPath);
				if (runningJobs == null) {
					runningJobs = new ArrayList<>();
					runningJobs.add(runId);
					runIdsByJob.put(jobPath, runningJobs);
					return;
				} else {
					// With a limit of 2 and two ids listed, a third run either waits or fails,
					// depending on the enqueue setting.
					if (runningJobs.size() >= limits.getMaxConcurrent()) {
						if (limits.isEnqueueEnabled()) {
							/* Don't log every time on wake, as we might
							 * be woken up by executions different from the one
							 * we are waiting for.
							 */
							if (firstCall) {
								log.info("Job " + jobFile + " was started more than " + limits.maxConcurrent + " times. Waiting.");
								firstCall = false;
							}
						} else {
							log.error("Job " + jobFile + " was started more than " + limits.maxConcurrent + " times, executions enqueuing disabled.");
							throw new TooManyConcurrentExecutionsException(sandboxCode, jobFile, runIdsByJob.get(jobPath).size(),
										"Job " + jobFile + " was started more than " + limits.maxConcurrent + " times, executions enqueuing disabled.");
						}						
					} else {
						/* We must hold the lock to increase counter
						 * atomically.
						 */
						runningJobs.add(runId);
						return;
					}
					// wait() gives up the lock while waiting; an interrupt here ends the wait with
					// InterruptedException and acquires nothing.
					lock.wait();
					
				}				
			}			
		}		
	}
	
	private void release(String jobPath, long runId) {
		synchronized (lock) {
			List<Long> runningJobs = runIdsByJob.get(jobPath);
			if (runningJobs != null) {
				// indexOf finds the first matching id, so releasing the same run twice removes it
				// only once.
				int runningJobsIdx = runningJobs.indexOf(runId);
				if (runningJobsIdx > -1) {
					runningJobs.remove(runningJobsIdx);
					/* avoid polluting the map with empty lists, remove them from the map */
					if (runningJobs.size() > 0) {
						runIdsByJob.put(jobPath, runningJobs);
					} else {
						runIdsByJob.remove(jobPath);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Job with runId #" + runId + " was NOT found in jobs counter.");
					}
				}
			}
			
			// Waiters are woken even when nothing was removed; they re-check the count and go back
			// to waiting.
			lock.notifyAll();
		}
	}
	

	private String getSandboxJobPath(String sandboxCode, String jobFile) {
		return SandboxUrlUtils.getSandboxPath(sandboxCode, normalizePath(jobFile));
	}

	private String normalizePath(String path) {
		// Separators are turned to forward slashes so the key is the same on every platform.
		return Paths.get(path).normalize().toString().replace("\\", "/");
	}
	
	private ExecutionLimits getLimits(IRuntimeEnvironment environment) {
		Integer tmp = (Integer) graphConfigManager.getPropertyValue(PropertyKey.max_running_concurrently, environment).getValue();
		int maxConcurrent = tmp == null ? 0 : tmp;
		Boolean tmp2 = (Boolean) graphConfigManager.getPropertyValue(PropertyKey.enqueue_executions, environment).getValue();
		boolean enqueueEnabled = tmp2 == null ? false : tmp2;
		
		return new ExecutionLimits(maxConcurrent, enqueueEnabled);
	}
	
	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}

}
