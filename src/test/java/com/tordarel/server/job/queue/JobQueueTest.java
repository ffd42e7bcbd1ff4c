package com.tordarel.server.job.queue;

import static org.junit.Assert.assertEquals;

import com.tordarel.server.settings.NodeSettingsManager;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Load-step bounds of the job queue (job J12): the configured minimum, initial and maximum step
 * are repaired at start, and a stored step outside them is replaced and stored again.
 */
public class JobQueueTest {

	/** Node settings holding one stored load step and recording what is stored. */
	static class StoredLoadStep extends NodeSettingsManager {
		final Integer stored;
		final List<Integer> saved = new ArrayList<>();

		StoredLoadStep(Integer stored) {
			this.stored = stored;
		}

		@Override
		public Integer getJobQueueLoadStep() {
			return stored;
		}

		@Override
		public Response<Void> setJobQueueLoadStep(int step) {
			saved.add(step);
			return new Response<>();
		}
	}

	private static List<Integer> start(int min, int initial, int max, Integer stored) {
		JobQueue queue = new JobQueue();
		queue.setMinLoadStep(min);
		queue.setInitialLoadStep(initial);
		queue.setMaxLoadStep(max);
		queue.setLoadStepIncreaseThreshold(3);
		StoredLoadStep settings = new StoredLoadStep(stored);
		queue.setSettingsNodeManager(settings);
		queue.init();
		queue.postInit();
		return settings.saved;
	}

	@Test
	public void storedStepAboveMaximumIsReplacedByInitialStepAndStored() {
		assertEquals(List.of(4), start(2, 4, 10, 50));
	}

	@Test
	public void minimumAboveMaximumMakesAllBoundsTheMinimum() {
		// min=5, max=3: initial, min and max all become 5, so a stored 4 is out of bounds
		assertEquals(List.of(5), start(5, 1, 3, 4));
	}
}
