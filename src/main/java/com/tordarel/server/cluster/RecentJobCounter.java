package com.tordarel.server.cluster;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Maintains a history of recently sent jobs so that two jobs within a short time interval are not sent to the same node.
 * Otherwise the job queue statistics received by the client would not be actual and the jobs would be sent to the same
 * node due to its low queue length.
 */
public class RecentJobCounter {

	private static class RecentJobEntry {
		
		// generate time instantly  
		private final long timestamp = System.nanoTime();

		private final String nodeId;

		public RecentJobEntry(String nodeId) {
			this.nodeId = nodeId;
		}

		/**
		 * @return the timestamp
		 */
		public long getTimestamp() {
			return timestamp;
		} 
		
		/**
		 * @return the node id
		 */
		public String getNodeId() {
			return nodeId;
		} 
		
	}

	// index the recently executed jobs by their nodeId
	private HashMap<String, Integer> recentJobCounts = new HashMap<>();
	
	// keep the timing of recent jobs so that old records may be expired
	private LinkedList<RecentJobEntry> recentJobEntries = new LinkedList<>();

	// maximum window size in nanos of recently executed jobs 
	private long windowNanos;

	/**
	 * Create new recent jobs window of size given by <tt>windowNanos</tt>.
	 * 
	 * @param windowNanos window size in nanoseconds
	 */
	public RecentJobCounter(long windowNanos) {
		this.windowNanos = windowNanos;
	}
	
	/**
	 * Return the latest counts for recently sent jobs.
	 * 
	 * @return
	 */
	public synchronized HashMap<String, Integer> snapshotCounts() {
		
        // calculate the time before which the window intervals will be removed
        long expireNanos = System.nanoTime() - windowNanos;
        
        expireOldJobs(expireNanos);
        
		// A copy is returned so callers can read it without holding the lock.
		return new HashMap<>(recentJobCounts);
	}
	
	/**
	 * Record the current node and timestamp.
	 * 
	 * @param nodeId
	 */
	public synchronized void recordJob(String nodeId) {
		RecentJobEntry entry = new RecentJobEntry(nodeId);
		
		// Entries are appended in time order, so expiry only ever needs to check the head of the
		// list.
		recentJobEntries.add(entry);
		
		Integer count = recentJobCounts.get(nodeId);
		if (count == null) {
			recentJobCounts.put(nodeId, 1);
		} else {
			recentJobCounts.put(nodeId, count + 1);
		}
	}
	
	/**
	 * Get upper bound for number of jobs recently sent for the given node id.
	 * 
	 * @param nodeId
	 * @return
	 */
	public synchronized Integer countFor(String nodeId) {
		Integer count = recentJobCounts.get(nodeId);
		if (count == null)
			return 0;
		else
			return count;
	}
	
	/**
	 * Removes jobs that are older than <tt>expireNanos</tt>.
	 * 
	 * @param expireNanos
	 */
	private void expireOldJobs(long expireNanos) {
		// Entries are checked with a subtraction rather than a direct comparison so the result
		// stays correct if nanoTime wraps around.
		while (!recentJobEntries.isEmpty() && isExpired(recentJobEntries.getFirst().getTimestamp(), expireNanos)) {
			String nodeId = recentJobEntries.removeFirst().getNodeId();
			Integer count = recentJobCounts.get(nodeId);
			recentJobCounts.put(nodeId, count - 1);
		}
	}
	
	/**
	 * Determine if entry timestamp has expired.
	 * 
	 * @param entryTimestamp
	 * @param expireTimestamp
	 * @return
	 */
	private boolean isExpired(long entryTimestamp, long expireTimestamp) {
		// the difference is zero or negative if the entry expired
		return entryTimestamp - expireTimestamp <= 0;
	}
	
}
