// Stand-in for the ETL engine's management bean of the engine: keeps the watchdogs of known runs and broadcasts the
// notifications about them (started, tracking updated, phase finished, finished/error/aborted).
package org.jetel.graph.runtime.jmx;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.JMXNotificationMessage;
import org.jetel.graph.runtime.WatchDog;

public class CloverJMX extends NotificationBroadcasterSupport implements CloverJMXMBean {

	private static final Logger logger = LogManager.getLogger(CloverJMX.class);

	/** How long a finished run stays known when nobody releases it. */
	public static final long OBSOLETE_WATCHDOG_MILLIS = 24L * 60 * 60 * 1000;

	private static final CloverJMX INSTANCE = new CloverJMX();

	private final Map<Long, WatchDog> watchDogs = new ConcurrentHashMap<>();
	private final AtomicLong sequence = new AtomicLong();

	private CloverJMX() {
		super(new MBeanNotificationInfo[] { new MBeanNotificationInfo(
				new String[] { GRAPH_STARTED, TRACKING_UPDATED, PHASE_FINISHED, GRAPH_FINISHED, GRAPH_ERROR, GRAPH_ABORTED, INIT_ERROR },
				Notification.class.getName(), "Run events of the engine") });
	}

	public static CloverJMX getInstance() {
		return INSTANCE;
	}

	/** Registers the bean in the platform MBean server under its name, once. */
	public static synchronized void registerMBean() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName(MBEAN_NAME);
			if (!server.isRegistered(name)) {
				server.registerMBean(INSTANCE, name);
			}
		} catch (Exception e) {
			logger.warn("Engine management bean could not be registered", e);
		}
	}

	public void registerWatchDog(WatchDog watchDog) {
		watchDogs.put(watchDog.getRunId(), watchDog);
	}

	public WatchDog getWatchDog(long runId) {
		return watchDogs.get(runId);
	}

	/** Sends a notification of the given type about a run. */
	public void sendNotification(long runId, String type, Object payload) {
		Notification notification = new Notification(type, MBEAN_NAME, sequence.incrementAndGet(), System.currentTimeMillis(), type);
		notification.setUserData(new JMXNotificationMessage(runId, payload));
		sendNotification(notification);
	}

	@Override
	public void setApprovedPhaseNumber(long runId, int phaseNumber, DictionaryValuesContainer dictionary) {
		WatchDog watchDog = watchDogs.get(runId);
		if (watchDog == null) {
			throw new IllegalArgumentException("Unknown run " + runId);
		}
		watchDog.setApprovedPhaseNumber(phaseNumber, dictionary);
	}

	@Override
	public void releaseJob(long runId) {
		WatchDog watchDog = watchDogs.remove(runId);
		if (watchDog != null && !watchDog.getGraphTracking().getResult().isStop()) {
			watchDog.abort();
		}
	}

	@Override
	public void cleanObsoleteWatchDogs() {
		long now = System.currentTimeMillis();
		for (Iterator<WatchDog> it = watchDogs.values().iterator(); it.hasNext();) {
			WatchDog watchDog = it.next();
			long end = watchDog.getGraphTracking().getEndTime();
			if (watchDog.getGraphTracking().getResult().isStop() && end > 0 && now - end > OBSOLETE_WATCHDOG_MILLIS) {
				it.remove();
			}
		}
	}

	@Override
	public GraphTracking getGraphTracking(long runId) {
		WatchDog watchDog = watchDogs.get(runId);
		return watchDog == null ? null : watchDog.getGraphTracking();
	}

	@Override
	public void abortGraphExecution(long runId) {
		WatchDog watchDog = watchDogs.get(runId);
		if (watchDog != null) {
			watchDog.abort();
		}
	}
}
