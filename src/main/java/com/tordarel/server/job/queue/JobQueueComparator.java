package com.tordarel.server.job.queue;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.util.Comparator;

import org.apache.commons.collections4.iterators.ReverseListIterator;
import org.jetel.util.EqualsUtil;

/**
 * Comparator of queued jobs. Their {@link QueueEntry} lists are compared pairwise from the top level
 * down to the queued job; the first pair that differs decides the order.
 */
class JobQueueComparator implements Comparator {
	
	public int compareQueuedJobs(QueuedJob thisQueuedJob, QueuedJob thatQueuedJob) {
		
		// Reverse iteration starts at the topmost parent, so shared ancestors are compared first.
		ReverseListIterator<QueueEntry> thisIter = new ReverseListIterator<>(thisQueuedJob.getEntries());
		ReverseListIterator<QueueEntry> thatIter = new ReverseListIterator<>(thatQueuedJob.getEntries());

		// level counts the non-sub-job entries already passed, matching the indexing of getRunIds.
		int level = 0;
		//check from top level down
		while(thisIter.hasNext()) {
			QueueEntry thisEntry = thisIter.next();
			// A job with more levels sorts after a job that shares all its ancestors with it.
			if (!thatIter.hasNext()) { // thisQueuedJob has more levels than thatQueuedJob, so thisQueuedJob is greater
				return 1;
			}
			QueueEntry thatEntry = thatIter.next();
			
			int result;
			try {
				result = compareEntries(thisEntry, thatEntry);
			} catch (Exception ex) {
				throw new CloverServerException("Job Queue comparison error - thisRunId=" + thisQueuedJob.getRunId()
					+ "; thatRunId=" + thatQueuedJob.getRunId(), ex);
			}
			if (result != 0) {
				// When only one job still has run ids below this level, that depth decides the
				// order and the entry comparison is ignored.
				if (thisQueuedJob.getRunIdCount() == level && thatQueuedJob.getRunIdCount() == level) {
					//both jobs have no more run ids below this level
					return result;
				} else if (thisQueuedJob.getRunIdCount() > level && thatQueuedJob.getRunIdCount() > level) {
					//both jobs have more run ids below this level
					return result;
				} else {
					//only one of the jobs has more run ids below this level
					return thatQueuedJob.getRunIdCount() > level ? 1 : -1 ;
				}
			}
			
			//only entries which are not sub jobs count as a level
			if (!thisEntry.isSubJob()) {
				level++;
			}
		}
		if (thatIter.hasNext()) {
			return -1;
		}
		return 0;
	}
	
	private int compareEntries(QueueEntry thisEntry, QueueEntry thatEntry) {
		// Entries at the same depth must share a parent; anything else means the two chains are
		// inconsistent.
		if (!EqualsUtil.areEqual(thisEntry.getParentRunId(), thatEntry.getParentRunId())) {
			throw new IllegalStateException("Unexpected enqueued job comparison - thisRunId=" + thisEntry.getRunId()
				+ "; thisParentRunId=" + thisEntry.getParentRunId() + "; thatRunId=" + thatEntry.getRunId()
				+ "; thatParentRunId=" + thatEntry.getParentRunId());
		}
		
		int result = Long.compare(thisEntry.getSubmitTime(), thatEntry.getSubmitTime());
		if (result == 0) {
			// runId breaks ties in submit time, so two different entries never compare as equal.
			result = Long.compare(thisEntry.getRunId(), thatEntry.getRunId());
		
		}
		// if the job is a nested job then explicit order has greater priority than submit time
		// if the job is full job then ordering is only based on submitTime and runId
		if (result == 0 || thisEntry.isTopLevel()) {
			return result;
		}
		
		// A source order index counts only when both entries have one that is not negative;
		// otherwise the time order stands.
		if (thisEntry.hasSourceOrderIndex() && thatEntry.hasSourceOrderIndex()) {
			int orderResult = thisEntry.getSourceOrderIndex().compareTo(thatEntry.getSourceOrderIndex());
			if (orderResult != 0) {
				return orderResult;
			}
		}
		
		return result;
	}

	@Override
	public int compare(Object thisQueuedJob, Object thatQueuedJob) {
		return compareQueuedJobs((QueuedJob) thisQueuedJob, (QueuedJob) thatQueuedJob);
	}

}
