/*
 * Stand-in for the worker program's event channel to the server: every notification of an
 * engine bean in the worker is sent, in order, to the server's JmxProxyApi, which republishes it
 * on the server's bean of the same kind - CloverJMX (run started, tracking updated, phase
 * finished, run finished/error/aborted ...), where the server's job registry handles it, and
 * DebugJMX (CTL debugger events).
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.JmxProxyApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import java.util.function.Consumer;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.ctl.debug.DebugJMX;
import org.jetel.exception.SerializableException;
import org.jetel.graph.runtime.JMXNotificationMessage;
import org.jetel.graph.runtime.jmx.CloverJMX;

public class NotificationForwarder implements NotificationListener {

	private static final Logger logger = LogManager.getLogger(NotificationForwarder.class);

	private final NotificationBroadcaster source;
	private final Consumer<Notification> sink;

	/** One thread, so the server gets the notifications in the order the engine sent them. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "JmxNotificationForwarder");
		thread.setDaemon(true);
		return thread;
	});

	private NotificationForwarder(NotificationBroadcaster source, Consumer<Notification> sink) {
		this.source = source;
		this.sink = sink;
	}

	/** Forwards the notifications of the engine's CloverJMX. */
	public static NotificationForwarder forCloverJmx(JmxProxyApi jmxProxyApi) {
		return new NotificationForwarder(CloverJMX.getInstance(), jmxProxyApi::sendCloverJmxNotification);
	}

	/** Forwards the notifications of the engine's CTL debugger. */
	public static NotificationForwarder forDebugJmx(JmxProxyApi jmxProxyApi) {
		return new NotificationForwarder((NotificationBroadcaster) DebugJMX.getInstance(), jmxProxyApi::sendDebugJmxNotification);
	}

	public void start() {
		source.addNotificationListener(this, null, null);
	}

	@Override
	public void handleNotification(Notification received, Object handback) {
		final Notification notification = serializable(received);
		sender.execute(() -> {
			try {
				sink.accept(notification);
			} catch (RuntimeException e) {
				logger.error("Notification " + notification.getType() + " #" + notification.getSequenceNumber()
						+ " could not be sent to the server", e);
			}
		});
	}

	/**
	 * A failure carried by a notification (e.g. an initialisation error) may be of a class the
	 * server cannot read or may hold what cannot be serialised; such a notification is sent with
	 * the failure wrapped so it crosses the JVM boundary.
	 */
	private static Notification serializable(Notification notification) {
		Object userData = notification.getUserData();
		if (userData instanceof JMXNotificationMessage && ((JMXNotificationMessage) userData).getUserData() instanceof Throwable) {
			JMXNotificationMessage message = (JMXNotificationMessage) userData;
			Notification copy = new Notification(notification.getType(), notification.getSource(), notification.getSequenceNumber(),
					notification.getTimeStamp(), notification.getMessage());
			copy.setUserData(new JMXNotificationMessage(message.getRunId(), SerializableException.wrap((Throwable) message.getUserData())));
			return copy;
		}
		return notification;
	}

	/** Stops listening and sends what is still queued, waiting up to the given time. */
	public void stop(long timeoutMillis) {
		try {
			source.removeNotificationListener(this);
		} catch (ListenerNotFoundException e) {
			logger.debug("Notification listener was not registered");
		}
		sender.shutdown();
		try {
			if (!sender.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
				sender.shutdownNow();
			}
		} catch (InterruptedException e) {
			sender.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
