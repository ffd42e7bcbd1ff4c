/*
 * Stand-in for the ETL engine's SynchronizeUtils: lets other threads run while a thread waits
 * in a busy loop.
 */
package org.jetel.util;

public final class SynchronizeUtils {

	private SynchronizeUtils() {
	}

	/** Yields the processor; an interruption while doing so is kept on the thread. */
	public static void cloverYield() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
