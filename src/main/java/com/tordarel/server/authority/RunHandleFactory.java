/*
 * Builds a RunHandle for a transformation job and picks one of two implementations. When the job
 * carries a worker state, every operation goes to that WorkerOperations object, keyed by run id.
 * Otherwise the handle reads the job's WatchDog on each call, and sends release and phase approval
 * through the CloverJMX bean. The worker handle also keeps the tracking of a stopped run.
 */
package com.tordarel.server.authority;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.worker.WorkerOperations;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.graph.runtime.jmx.CloverJMX;
import org.jetel.graph.runtime.jmx.CloverJMXMBean;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.util.LogUtils;

/**
 * Factory for creating {@link RunHandle} objects.
 * 
 *
 */
public class RunHandleFactory {

	public static final RunHandleFactory INSTANCE = new RunHandleFactory();

	private RunHandleFactory() {
		// singleton, use INSTANCE
	}
	
	/**
	 * The worker state is checked first, so a job that has both a worker state and a WatchDog
	 * still gets a worker handle.
	 */
	public RunHandle createRunHandle(TransformationJob job) {
		final long runId = job.getRunRecord().getId();
		if (job.getWorkerState() != null) {
			return new WorkerRunHandle(runId, job.getWorkerState());
		} else {
			return new WatchDogRunHandle(runId, job);
		}
	}
	
	private static class WatchDogRunHandle implements RunHandle {

		private final long runId;
		private final TransformationJob jobRun;
		private CloverJMXMBean jmxBean;
		
		public WatchDogRunHandle(long runId, TransformationJob jobRun) {
			this.runId = runId;
			this.jobRun = jobRun;
			// The bean is looked up once, when the handle is built, and then reused for release
			// and phase approval.
			jmxBean = CloverJMX.getInstance();
		}

		@Override
		public GraphTracking getGraphTracking() {
			// Runs inside the run id logging context. A missing WatchDog throws
			// CloverServerException, and getStatus here does not catch it.
			return LogUtils.runWithRunIdContext(runId, () -> {
				if (getWatchDog() != null) {
					return getWatchDog().getGraphTracking();
				}
				throw new CloverServerException("Cannot get graph tracking, WatchDog is not available");
			});
		}

		@Override
		public void abort() {
			LogUtils.runWithRunIdContext(runId, () -> {
				// With no WatchDog the abort silently does nothing.
				if (getWatchDog() != null) {
					getWatchDog().abort(false);
				}
			});
		}

		@Override
		public void release() {
			jmxBean.releaseJob(runId);
		}

		@Override
		public void setApprovedPhase(int approvedPhase, DictionaryValuesContainer dictionaryValues) {
			jmxBean.setApprovedPhaseNumber(runId, approvedPhase, dictionaryValues);
		}

		@Override
		public Result getStatus() {
			GraphTracking tracking = getGraphTracking();
			if (tracking != null) {
				return tracking.getResult();
			} else {
				return null;
			}
		}

		@Override
		public boolean isRunning() {
			// Running is judged only by whether the job still exposes a WatchDog.
			return getWatchDog() != null;
		}
		
		private WatchDog getWatchDog() {
			return jobRun.getWatchDog();
		}
	}
	
	private static class WorkerRunHandle implements RunHandle {

		private static Logger log = Logger.getLogger(WorkerRunHandle.class);
		
		private long runId;
		/**
		 * Filled once the worker reports a stopped result. After that, getGraphTracking returns it
		 * without calling the worker, even if the worker is no longer ready.
		 */
		private GraphTracking cachedTracking;
		private final Object trackingLock = new Object();
		private WorkerOperations worker;
		
		public WorkerRunHandle(long runId, WorkerOperations worker) {
			super();
			this.runId = runId;
			this.worker = worker;
		}

		@Override
		public GraphTracking getGraphTracking() {
			// The lock is held across the worker call, so concurrent callers never see a half-set
			// cache.
			synchronized(trackingLock) {
				if (cachedTracking == null) {
					if (worker != null && worker.isReady()) {
						GraphTracking gt = worker.getGraphTracking(runId);
						// cache the tracking once the run has stopped
						if (gt != null && gt.getResult().isStop()) {
							cachedTracking = gt;
						}
						return gt;
					}
					
					// Reached only when nothing is cached and the worker is null or not ready.
					throw new CloverServerException("Cannot get graph tracking, worker is not available");
				}
			}
			
			return cachedTracking;
		}

		@Override
		public void abort() {
			// When the worker is not ready, abort and release do nothing.
			if (isRunning()) {
				worker.killRun(runId);
			}
		}

		@Override
		public void release() {
			if (isRunning()) {
				worker.deleteRun(runId);
			}
		}

		@Override
		public void setApprovedPhase(int approvedPhase, DictionaryValuesContainer dictionaryValues) {
			worker.setDictionary(runId, approvedPhase, dictionaryValues);
		}

		@Override
		public Result getStatus() {
			Result result = null;
			GraphTracking gt = null;
			// Unlike getGraphTracking, a failure here is logged and the method returns null
			// instead of throwing.
			try {
				gt = getGraphTracking();
			} catch (Exception ex) {
				log.error("Cannot get graph tracking: " + ex.getMessage());
			}
			if (gt != null) {
				result = gt.getResult();
			}
			return result;
		}

		@Override
		public boolean isRunning() {
			return worker != null && worker.isReady();
		}

	}
}
