package com.tordarel.server.job.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobRequestStrategy;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.settings.NodeSettingsManager;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.jetel.graph.Result;
import org.junit.Test;

/**
 * Load-step bounds of the job queue: the configured minimum, initial and maximum step
 * are repaired at start, and a stored step outside them is replaced and stored again; a forced
 * enqueued job is started.
 */
public class JobQueueTest {

	/** Node settings holding one stored load step and recording what is stored. */
	static class StoredLoadStep extends NodeSettingsManager {
		/**
		 * The step the queue finds stored at start.
		 */
		final Integer stored;
		/**
		 * Every step the queue stores, in order. Empty means nothing was stored.
		 */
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

	/**
	 * Starts a queue with the given bounds and stored step and returns what it stored.
	 */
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
		// Min 2, initial 4, max 10, stored 50. Since 50 > 10, the initial step 4 replaces it and
		// is stored.
		assertEquals(List.of(4), start(2, 4, 10, 50));
	}

	@Test
	public void minimumAboveMaximumMakesAllBoundsTheMinimum() {
		// min=5, max=3: initial, min and max all become 5, so a stored 4 is out of bounds
		assertEquals(List.of(5), start(5, 1, 3, 4));
	}

	/** forcing an enqueued job that is not a transformation job starts it */
	@Test
	@SuppressWarnings("unchecked")
	public void forcedJobThatIsNotATransformationJobIsStarted() throws Exception {
		RunRecord record = new RunRecord();
		record.setId(40);
		// Enqueued, as a job still waiting in the queue is.
		record.setStatus(Result.ENQUEUED);
		// A jobflow file, so the job is not a transformation job.
		GraphExecutionCommand cmd = new GraphExecutionCommand("test", null, "Examples", "jobflow/j.jbf");
		IRuntimeEnvironment env = (IRuntimeEnvironment) Proxy.newProxyInstance(IRuntimeEnvironment.class.getClassLoader(),
				new Class<?>[] { IRuntimeEnvironment.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRunRecord":
						return record;
					case "getJobExecutionCommand":
						return cmd;
					default:
						return null;
					}
				});
		JobRequestStrategy strategy = (JobRequestStrategy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { JobRequestStrategy.class }, (p, m, a) -> null);
		List<IRuntimeEnvironment> started = new ArrayList<>();
		JobQueue queue = new JobQueue();
		// Records the environment instead of running the job, and answers OK with the run record.
		queue.setJobExecutor(new JobExecutor() {
			@Override
			public Response<RunRecord> executeJobAsync3rdPhase(IRuntimeEnvironment envi, JobRequestStrategy s) {
				started.add(envi);
				return new Response<>(envi.getRunRecord());
			}
		});
		// The job goes straight into the private queue field, so the test does not go through the
		// queue's own enqueuing.
		Field queued = JobQueue.class.getDeclaredField("queue");
		queued.setAccessible(true);
		((Queue<QueuedJob>) queued.get(queue)).add(new QueuedJob(env, strategy));

		Response<RunRecord> response = queue.forceJobExecution(record);

		assertTrue(response.toString(), response.isOk());
		assertEquals(List.of(env), started);
		// Forcing marks the command itself, which the started environment carries.
		assertTrue(cmd.isForceExecution());
	}
}
