/*
 * Once initialized and while the node is not stopped, asks the injected JobQueue to process its
 * queue on each run. The same JobQueue type is cleaned up by GarbageManJob. Failures go through
 * ExceptionUtils.handleThreadDeath and are then warned about.
 */
package com.tordarel.server.timing;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.job.queue.JobQueue;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Job checking periodically if runnable jobs exist in the job queue and processes them.
 */
public class JobQueueJob extends AbstractTimingJob {

	public static final String BEAN_NAME = "jobQueueJob";

	private static final Logger LOGGER = Logger.getLogger(JobQueueJob.class);
	
	private JobQueue jobQueue;
	
	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("Job Queue STOPPED");
			} else if (isInitialized()) {
				// Unlike most jobs here, a successful pass writes no debug message.
				jobQueue.processQueue();
			} else {
				LOGGER.debug("Job Queue still not enabled");
			}
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
			LOGGER.warn("Could not process Job Queue", e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("Job Queue enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setJobQueue(JobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}
	
}
