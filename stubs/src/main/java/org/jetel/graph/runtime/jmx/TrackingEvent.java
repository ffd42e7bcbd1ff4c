// Stand-in for the ETL engine's events of a run that a caller can wait for, with their notification types.
package org.jetel.graph.runtime.jmx;

public enum TrackingEvent {
	GRAPH_STARTED(CloverJMXMBean.GRAPH_STARTED),
	PHASE_FINISHED(CloverJMXMBean.PHASE_FINISHED),
	TRACKING_UPDATED(CloverJMXMBean.TRACKING_UPDATED),
	GRAPH_FINISHED(CloverJMXMBean.GRAPH_FINISHED),
	JOBFLOW_FINISHED("clover.jobflow.finished");

	private final String notificationType;

	TrackingEvent(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getNotificationType() {
		return notificationType;
	}

	/** The event of a notification type or event name; null when none matches. */
	public static TrackingEvent fromNotificationTypeSafely(String type) {
		if (type == null) {
			return null;
		}
		for (TrackingEvent event : values()) {
			if (event.notificationType.equals(type) || event.name().equalsIgnoreCase(type)) {
				return event;
			}
		}
		return null;
	}
}
