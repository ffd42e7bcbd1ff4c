package com.tordarel.server.worker.manager;

import com.tordarel.server.worker.commons.api.Heartbeat;

import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteAccessException;

/**
 * Waits until a freshly launched worker process accepts calls: it repeatedly tries to create the
 * worker API and initialize the worker until that succeeds. The first heartbeat is then fetched
 * from the worker so that the worker counts as ready at once. The caller bounds the waiting with
 * the startup timeout by cancelling the task.
 */
public class WorkerInitializer extends BaseWorkerTask {

	private static final Logger log = Logger.getLogger(WorkerInitializer.class);

	public WorkerInitializer(final WorkerLifeCycleImpl lifeCycle) {
		super(lifeCycle);
	}

	@Override
	protected void run() throws Exception {
		int attempt = 0;
		while (true) {
			// The flag is checked before every attempt because waitForStartup cancels this task
			// with interruption once the startup timeout expires. Without the check, the loop
			// would keep retrying after its caller has given up.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			attempt++;
			try {
				lifeCycle.initialize();
				break;
			} catch (RemoteAccessException e) {
				// the worker's HTTP API is not listening yet
				if (log.isTraceEnabled()) {
					log.trace("====== Worker " + lifeCycle.getName() + " not reachable yet (attempt " + attempt + ")", e);
				}
				pause(lifeCycle.getOneSecondMillis());
			}
		}
		// The first heartbeat is passed through handleHeartbeat. It is kept only if its process id
		// matches the current process.
		final Heartbeat heartbeat = lifeCycle.getApi().state();
		lifeCycle.handleHeartbeat(heartbeat);
		log.debug("====== Worker " + lifeCycle.getName() + " initialized after " + attempt + " attempt(s)");
	}
}
