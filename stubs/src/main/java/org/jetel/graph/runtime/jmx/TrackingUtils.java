// Stand-in for the ETL engine's tracking helpers.
package org.jetel.graph.runtime.jmx;

import java.util.concurrent.TimeUnit;

public final class TrackingUtils {

	private TrackingUtils() {
	}

	/** Converts a tracking time (milliseconds) into the given unit. */
	public static long convertTime(long millis, TimeUnit unit) {
		return unit.convert(millis, TimeUnit.MILLISECONDS);
	}
}
