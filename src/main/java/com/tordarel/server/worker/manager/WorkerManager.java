/*
 * Manages at most one worker, held in the `worker` field. startManager fills that field from the
 * factory when the configuration asks for initial workers. handleError instead stores an empty
 * worker marked with the error. Lookups by id, stop, restart, status and the API accessors all
 * read that one field, usually copying it to a local first so the null check and the use see the
 * same instance. getLocalWorkerApi and getRemoteWorkerApi poll through getWorkerOrWait until the
 * worker reaches an accepted state or the startup timeout runs out. Its event filter passes only
 * worker state changes and license reloads to notifyListener.
 */
package com.tordarel.server.worker.manager;

import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.NodeStatusManager;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.ReloadLicenseServerEvent;
import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.WorkerInfo;
import com.tordarel.server.worker.WorkerInstance;
import com.tordarel.server.worker.WorkerManagerApi;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.errors.WorkerNotAvailableException;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;
import com.tordarel.server.worker.settings.WorkerConfiguration;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**  
 * Singleton - All worker instances accessed through this bean
**/
public class WorkerManager implements ServerEventListener, WorkerManagerApi {
	private static final Logger LOG = Logger.getLogger(WorkerManager.class);
	public static final String BEAN_NAME = "workerManager";
	
	/**
	 * Sleep between polling attempts in getWorkerOrWait, and the divisor that turns the startup
	 * timeout into an attempt count.
	 */
	private static long waitTimeoutMillis = TimeUnit.SECONDS.toMillis(10); 
	
	/**
	 * Stays null until startManager or handleError runs with more than zero initial workers; while
	 * null every id lookup throws WorkerNotAvailableException.
	 */
	private WorkerInfo worker;
	
	private WorkerFactory workerFactory;

	private NodeStatusManager nodeStatusManager;
	
	private WorkerConfiguration multiJvmConfiguration;

	private ClusterEventCreator clusterEventCreator;
	
	private WorkerEventFilter notificationFilter;

	private ServerLicenseManager licenseBean;
	
	
	@Override
	public void startManager() {
		// With zero initial workers nothing is created, so isWorkerEnabled is false and every
		// lookup fails.
		if ( multiJvmConfiguration.getInitialWorkers() > 0) {
			worker = workerFactory.createWorker();
			//  force actual startup
			worker.getRunningState();
		}
	}
	
	@Override
	public void handleError(Throwable e) {
		if ( multiJvmConfiguration.getInitialWorkers() > 0) {
			// An instance still exists after a startup failure, holding the error given to
			// failWith instead of leaving the field null.
			worker = workerFactory.createEmptyWorker();
			worker.failWith(e);
		}
	}
	
	/**
	 * Only the current worker can match, so a wrong id and a missing worker raise the same
	 * exception.
	 */
	public WorkerInfo getWorkerById(long id ) throws WorkerNotAvailableException {
		WorkerInfo worker = this.worker;
		if (worker != null && worker.getId() == id ) {
			return worker;
		} else {
			throw new WorkerNotAvailableException("There is no worker with id "+id+".");
		}
	}
	
	@Override
	public WorkerState createWorker(long workerId, User userInfo) throws WorkerNotAvailableException  {
		return getWorkerById(workerId).activateForUser(userInfo);
	}
	
	@Override
	public WorkerInfo getWorkerState() throws WorkerNotAvailableException {
		if(worker == null) {
			throw new WorkerNotAvailableException("No worker is available");
		}
		return worker;
	}
	
	@Override
	public WorkerState stopWorker(long workerId) throws WorkerNotAvailableException {
		return getWorkerById(workerId).getStoppedState();
	}
	
	@Override
	public WorkerState restartWorker(long workerId) throws WorkerNotAvailableException {
		return getWorkerById(workerId).getRunningState();
	}

	@Override
	public List<WorkerStatus> getWorkerStatuses() {
		// Returns an empty list without a worker, otherwise exactly one status.
		List<WorkerStatus> statuses = new ArrayList<WorkerStatus>();
		WorkerInstance worker = this.worker;
		if (worker != null) {
			statuses.add(worker.getStatus());
		}
		return statuses;
	}

	@Override
	public boolean isWorkerEnabled() {
		return multiJvmConfiguration.getInitialWorkers() > 0;
	}
	
	/**
	 * A failure while destroying is logged, not rethrown, and the field is not cleared.
	 */
	public void destroy() {
		LOG.info("Stop all workers");
		WorkerInstance worker = this.worker;
		if (worker != null) {
			try {
				worker.destroy();
			} catch (Exception e) {
				LOG.error("Worker stop failed", e);
			}
		}
	}

	/**
	 * Passes the currently available licenses to the worker.
	 */
	@Override
	public void startWorkers() {
		// Also reached from notifyListener on a license reload; does nothing without a worker.
		WorkerInfo worker = this.worker;
		if (worker != null) {
			worker.reloadLicenses(licenseBean.getAllLicenses());
		}
	}
	
	/**
	 * Checks once at once, then up to attempts-1 more times with a sleep before each check. It
	 * gives up early when the worker sits in a stopped state the caller did not accept. For
	 * example, getRunningWorker on a SUSPENDED worker keeps SUSPENDED in the stopped set and
	 * throws without sleeping. getRunningOrSuspendedWorker removes SUSPENDED from that set and
	 * keeps waiting. Interruption during the sleep becomes a WorkerNotAvailableException.
	 */
	private WorkerInfo getWorkerOrWait(WorkerState state, WorkerState... alternative) throws WorkerNotAvailableException {
		WorkerInfo result = findWorkerInState(state, alternative);
		if ( result != null) {
			return result;
		}
		// Wait some time before give up
		int attempts = getAttemptCount();
		for (int attemptIdx = 1; attemptIdx < attempts; attemptIdx++) {
			LOG.debug("Failed attempt to get a running worker #" + attemptIdx);
			WorkerInfo expectWorker = worker;
			EnumSet<WorkerState> stoppedWorkerStates = EnumSet.of(WorkerState.SUSPENDED, WorkerState.ERROR, WorkerState.FATAL, WorkerState.DESTROYED);
			// EnumSet.of(state, alternative) combines the first state with the varargs array, so
			// every accepted state is dropped from the early-exit set.
			stoppedWorkerStates.removeAll(EnumSet.of(state, alternative));
			if (expectWorker != null && stoppedWorkerStates.contains(expectWorker.getState())) {
				LOG.debug("All workers are disabled");
				break;
			}
			try {
				Thread.sleep(waitTimeoutMillis);
			} catch (InterruptedException e) {
				throw new WorkerNotAvailableException("Interrupted", e);
			}
			WorkerInfo _result = findWorkerInState(state, alternative);
			if ( _result != null) {
				return _result;
			}
		}
		throw new WorkerNotAvailableException("No ready workers available");
	}
	
	/**
	 * Rounds timeout/interval up, then adds one for the immediate check. With a timeout of 25000
	 * ms: (25000+9999)/10000 = 3, plus 1 gives 4, so three 10 s sleeps cover the timeout. A
	 * timeout of 0 gives 1, meaning no waiting at all.
	 */
	private int getAttemptCount() {
		return (int)((multiJvmConfiguration.getProcessSettings().getStartupTimeout() + waitTimeoutMillis - 1 ) / waitTimeoutMillis) + 1;
	}
	
	public WorkerInfo getRunningOrSuspendedWorker() throws WorkerNotAvailableException {
		return getWorkerOrWait(WorkerState.RUNNING, WorkerState.SUSPENDED);
	}

	public WorkerInfo getRunningWorker() throws WorkerNotAvailableException {
		return getWorkerOrWait(WorkerState.RUNNING);
	}
	
	/**
	 * Returns the worker if its state equals the first state or any alternative, and null when
	 * there is no worker or no match.
	 */
	private WorkerInfo findWorkerInState(WorkerState state, WorkerState... alternative) {
		WorkerInfo worker = this.worker;
		if (worker != null ) {
			if (worker.getState() == state) return worker;
			for (WorkerState alter: alternative) {
				if (worker.getState() == alter) {
					return worker;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isCurrentProcessSeqId(long processSeqId) {
		WorkerInfo worker = this.worker;
		if(worker == null) {	// No worker process has been started yet
			return false;
		}
		try {
			// An IllegalStateException from getProcessSeqId counts as no match rather than an
			// error.
			return processSeqId == worker.getProcessSeqId();
		} catch(IllegalStateException e) {
			// No worker process is currently running
			LOG.debug("No worker process is currently running", e);
			return false;
		}
	}

	@Override
	public void stop() {
		if (worker != null) {
			worker.resume();
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		// Created on the first request and reused afterwards.
		if (notificationFilter == null) {
			notificationFilter = new WorkerEventFilter();
		}
		return notificationFilter;
	}
	
	private static class WorkerEventFilter implements NotificationFilter {
		@Override
		public boolean canNotify(IServerEvent event) {
			return (event instanceof WorkerStateChangedEvent)
					|| (event instanceof ReloadLicenseServerEvent);
		}
	}

	@Override
	public void notifyListener(IServerEvent serverEvent) {
		if (serverEvent instanceof WorkerStateChangedEvent) {
			// there exist some state change, we need to start new heartbeat to
			// inform other nodes
			WorkerStateChangedEvent event = (WorkerStateChangedEvent) serverEvent;
			WorkerState oldState = event.getPreviousState();
			WorkerState newState = event.getNewState();
			boolean executableAvailabilityChange;
			// SUSPENDED to RUNNING gives true, RUNNING to ERROR gives true, SUSPENDED to ERROR
			// gives false; only true triggers the heartbeat and node check.
			if (newState == WorkerState.RUNNING) {
				// either worker becomes running -> true
				executableAvailabilityChange = true;
			} else {
				// or ceases to be running -> true
				executableAvailabilityChange = oldState == WorkerState.RUNNING;
			}
			if (executableAvailabilityChange) {
				clusterEventCreator.startEventHeartBeat();
				nodeStatusManager.checkCurrentNode();
			}
		} else if (serverEvent instanceof ReloadLicenseServerEvent) {
			// License has changed - inform the worker
			startWorkers();
		}
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	@Resource
	public void setMultiJvmConfiguration(WorkerConfiguration multiJvmConfiguration) {
		this.multiJvmConfiguration = multiJvmConfiguration;
	}
	
	@Resource
	public void setNodeStatusManager(NodeStatusManager nodeStatusManager) {
		this.nodeStatusManager = nodeStatusManager;
	}
	
	@Resource
	public void setWorkerFactory(WorkerFactory workerFactory) {
		this.workerFactory = workerFactory;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

	@Override
	public WorkerOperations getLocalWorkerApi() throws WorkerNotAvailableException {
		return getRunningOrSuspendedWorker();
	}

	@Override
	public WorkerOperations getRemoteWorkerApi() throws WorkerNotAvailableException {
		return getRunningWorker();
	}
	
	@Override
	public WorkerInstance getWorker(long userProcessId) throws WorkerNotAvailableException {
		return getWorkerById(userProcessId);
	}

}
