/*
 * Checks the order in which the job queue's comparator starts waiting jobs, using a real
 * PriorityBlockingQueue. Run records go into a map that the JobManager override serves by id, so a
 * parent that is never queued can still be found from its child. The JobRegistry override reports
 * a running-jobs map that stays empty. Each QueuedJob wraps an environment proxy that returns its
 * record and a command carrying a source-order index, and startOrder polls the queue until it is
 * empty to read the order.
 */
package com.tordarel.server.job.queue;

import static org.junit.Assert.assertEquals;

import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.JobRequestStrategy;
import com.tordarel.server.persistent.RunRecord;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.jetel.graph.JobType;
import org.junit.Test;

/**
 * Order in which the job queue starts waiting jobs: the queue's own priority queue with
 * its comparator, fed with queued jobs whose parent chains are looked up as the server does.
 */
public class JobQueueComparatorTest {

	/**
	 * Every record built by record() is kept here by run id, parents included; a parent that is
	 * not queued can be reached only through this map.
	 */
	private final Map<Long, RunRecord> records = new HashMap<>();
	/**
	 * Nothing is ever put here, so no job is reported as running.
	 */
	private final Map<Long, IRuntimeEnvironment> running = new HashMap<>();

	private final JobRegistry registry = new JobRegistry() {
		@Override
		public Map<Long, IRuntimeEnvironment> getRunningJobsUnmodifiable() {
			return running;
		}
	};

	/**
	 * Looks up run ids in the records map instead of a database; an id that was never recorded
	 * gives null.
	 */
	private final JobManager jobManager = new JobManager() {
		@Override
		public RunRecord tryToFindRunRecord(long runId) {
			return records.get(runId);
		}
	};

	/**
	 * Every call returns null; the proxy only fills the strategy argument of the QueuedJob
	 * constructor.
	 */
	private final JobRequestStrategy strategy = (JobRequestStrategy) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { JobRequestStrategy.class }, (p, m, a) -> null);

	/**
	 * submitTime is in milliseconds since the epoch, so 1000 and 2000 are one second apart; a null
	 * parentRunId makes a top-level run.
	 */
	private RunRecord record(long id, long submitTime, Long parentRunId, JobType type) {
		RunRecord r = new RunRecord();
		r.setId(id);
		r.setSubmitTime(new Date(submitTime));
		r.setParentRunId(parentRunId);
		r.setJobType(type);
		records.put(id, r);
		return r;
	}

	/**
	 * Exposes only the record, a command with the given source-order index (null is allowed) and a
	 * readable toString; every other method returns null.
	 */
	private static IRuntimeEnvironment environment(RunRecord record, Integer sourceOrderIndex) {
		GraphExecutionCommand cmd = new GraphExecutionCommand("test", null, "Examples", "graph/g.grf");
		cmd.setSourceOrderIndex(sourceOrderIndex);
		return (IRuntimeEnvironment) Proxy.newProxyInstance(IRuntimeEnvironment.class.getClassLoader(),
				new Class<?>[] { IRuntimeEnvironment.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRunRecord":
						return record;
					case "getJobExecutionCommand":
						return cmd;
					case "toString":
						return "env#" + record.getId();
					default:
						return null;
					}
				});
	}

	/**
	 * Gives the job the record lookup and the running-jobs registry, so the parent records kept in
	 * the maps above can be reached from it.
	 */
	private QueuedJob queued(RunRecord record, Integer sourceOrderIndex) {
		QueuedJob job = new QueuedJob(environment(record, sourceOrderIndex), strategy);
		job.setExecutionManager(jobManager);
		job.setLocalExecutionManager(registry);
		return job;
	}

	/** Polls the jobs in the order the job queue would start them. */
	private static List<Long> startOrder(QueuedJob... jobs) {
		// The capacity of 8 only sets the starting size, since the queue grows. The order is read
		// with poll, because a priority queue's iterator does not follow the comparator.
		PriorityBlockingQueue<QueuedJob> queue = new PriorityBlockingQueue<>(8, new JobQueueComparator());
		for (QueuedJob job : jobs) {
			queue.add(job);
		}
		List<Long> order = new ArrayList<>();
		while (!queue.isEmpty()) {
			order.add(queue.poll().getRunId());
		}
		return order;
	}

	@Test
	public void childrenOfOneParentStartBySourceOrderBeforeSubmitTime() {
		record(10, 1000, null, JobType.JOBFLOW);
		QueuedJob submittedFirst = queued(record(11, 2000, 10L, JobType.ETL_GRAPH), 2);
		QueuedJob submittedLater = queued(record(12, 3000, 10L, JobType.ETL_GRAPH), 1);

		// Jobs 11 and 12 share parent 10. Job 11 was submitted at 2000 with index 2 and job 12 at
		// 3000 with index 1, so the lower index wins and 12 starts first despite its later submit
		// time.
		assertEquals(List.of(12L, 11L), startOrder(submittedFirst, submittedLater));
	}

	@Test
	public void childOfAnEarlierParentStartsBeforeALaterTopLevelJob() {
		record(20, 1000, null, JobType.JOBFLOW);
		QueuedJob child = queued(record(21, 5000, 20L, JobType.ETL_GRAPH), null);
		QueuedJob laterTopLevel = queued(record(30, 2000, null, JobType.ETL_GRAPH), null);

		// Child 21 was submitted at 5000, after top-level job 30 at 2000, but its parent 20 was
		// submitted at 1000, so 21 starts first. The jobs are added in the opposite order, so
		// insertion order cannot produce this result.
		assertEquals(List.of(21L, 30L), startOrder(laterTopLevel, child));
	}
}
