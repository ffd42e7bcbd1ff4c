package com.tordarel.server.worker.manager;

import com.tordarel.server.worker.settings.WorkerHealthSettings;

import org.apache.log4j.Logger;

/**
 * Watches the health of a running worker process: the time since the last heartbeat received from
 * the worker and the number of consecutive failed calls to the worker. When the worker is found
 * unavailable, the jobs of its process are logged as affected and {@link #onPrepare()} reacts
 * (the worker is restarted). Checking is skipped while heartbeat checking is paused (e.g. during a
 * heap dump).
 */
public class HeartbeatMonitorTask extends BaseWorkerTask {

	private static final Logger log = Logger.getLogger(HeartbeatMonitorTask.class);

	private final WorkerProcess2 process;

	public HeartbeatMonitorTask(final WorkerLifeCycleImpl lifeCycle, final WorkerProcess2 process) {
		super(lifeCycle);
		this.process = process;
	}

	@Override
	protected void run() throws Exception {
		final WorkerHealthSettings settings = lifeCycle.getPoolSettings();
		// All intervals use nanoTime, so wall clock changes neither trigger nor delay a timeout.
		// The heartbeat and outgoing times are subtracted from nowNanos, so they must be nanoTime
		// values too.
		final long startNanos = System.nanoTime();
		long lastStatusLogNanos = startNanos;
		while (true) {
			// Sleeping before the first check gives a freshly started worker one interval before
			// it is judged.
			pause(lifeCycle.getOneSecondMillis());
			final long nowNanos = System.nanoTime();

			// The status is logged at most once per getTenSecondsNanos interval, and only with
			// debug on.
			if (log.isDebugEnabled() && nowNanos - lastStatusLogNanos >= lifeCycle.getTenSecondsNanos()) {
				log.debug(lifeCycle.getStatusLegend());
				log.debug(lifeCycle.describeStatus());
				lastStatusLogNanos = nowNanos;
			}

			// The timeouts keep growing while paused. After a long pause with no heartbeat
			// meanwhile, the heartbeat timeout can trip on the first check after resuming.
			if (lifeCycle.isHeartbeatPaused()) {
				continue;
			}

			// heartbeat timeout - counted from the last heartbeat, or from the start of monitoring
			// when no heartbeat has arrived yet
			final long lastHeartbeat = lifeCycle.getLastHeartbeatTime();
			final long heartbeatBase = lastHeartbeat != 0 ? lastHeartbeat : startNanos;
			// Example: with a 30 s timeout, given in nanoseconds, a last heartbeat 31 s ago ends
			// the loop. The message shows the gap in ms.
			if (nowNanos - heartbeatBase > settings.getHeartbeatTimeout()) {
				log.warn("====== Worker " + lifeCycle.getName() + " sent no heartbeat for "
						+ (nowNanos - heartbeatBase) / 1000000 + " ms");
				break;
			}

			// too many consecutive failed calls from the server core to the worker
			if (lifeCycle.getErrorCount() >= settings.getCoreToWorkerErrorThreshold()) {
				log.warn("====== Worker " + lifeCycle.getName() + " failed to respond to "
						+ lifeCycle.getErrorCount() + " consecutive calls");
				break;
			}

			// no successful call to the worker for too long while calls are failing
			final long lastOutgoing = lifeCycle.getLastOutgoingTime();
			// Needs at least one failed call and a recorded outgoing time; without errors, a long
			// quiet period is never treated as a failure.
			if (lifeCycle.getErrorCount() > 0 && lastOutgoing != 0
					&& nowNanos - lastOutgoing > settings.getCoreToWorkerTimeout()) {
				log.warn("====== Worker " + lifeCycle.getName() + " has not answered a call for "
						+ (nowNanos - lastOutgoing) / 1000000 + " ms");
				break;
			}
		}
		// Reached only through one of the breaks. A cancel interrupts pause, and the
		// InterruptedException leaves run before this point.
		if (process != null) {
			// the jobs of this process are logged as affected by the unavailable worker
			lifeCycle.handleMissingHeartbeat(process.getPid());
		}
	}
}
