/*
 * Checks that a listener whose only task registered and finished, and whose event was marked done,
 * all before the wait, still reports completion within two seconds.
 */
package com.tordarel.server.archivator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Waiting for the tasks started for one JMS message.
 */
public class JmsEventCompletionListenerTest {

	@Test(timeout = 5000)
	public void completionIsSeenWhenTasksFinishedBeforeWaiting() {
		JmsEventCompletionListener listener = new JmsEventCompletionListener(null, null, null, null);
		listener.onTaskRegistered();
		listener.onTaskFinished();
		listener.onEventDone();

		assertTrue(listener.waitForCompletion(2000));
	}
}
