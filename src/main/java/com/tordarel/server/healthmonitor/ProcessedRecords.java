package com.tordarel.server.healthmonitor;

import com.tordarel.server.persistent.InvocationRecord;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Caches IDs of InvocationRecord objects, so that they are processed only once.
 */
class ProcessedRecords {
	
	/**
	 * Keys are creation times truncated to whole seconds, so records from the same second share
	 * one ID set.
	 */
	private final NavigableMap<Instant, Set<Long>> recordsByTime = new TreeMap<Instant, Set<Long>>();

	ProcessedRecords() {
	}

    /**
     * Duplicate IDs within a second collapse in the set, so adding a record twice is harmless.
     */
    public void add(InvocationRecord record) {
        Instant dateStartDate = truncateToSecond(record);
        recordsByTime.computeIfAbsent(dateStartDate, key -> new HashSet<>()).add(record.getId());
    }
    
    /**
     * Removes the cached records older than the given amount of time
     * before the last cached record.
     */
    private void removeEventsOlderThan(int amountToSubtract, TemporalUnit unit) {
    	if (recordsByTime.isEmpty()) {
    		// no cached data, do nothing
    		return;
    	}
    	Instant lastReceivedEventTime = recordsByTime.lastKey();
    	// The cutoff is relative to the newest cached second, not the wall clock. headMap excludes
    	// the cutoff itself, so with newest key 10:00:05 and one second, only keys before 10:00:04
    	// are dropped.
    	Instant date = lastReceivedEventTime.minus(amountToSubtract, unit);
        recordsByTime.headMap(date).clear();
    }
    
    /**
     * Removes events older than one second since the last cached event.
     */
    public void removeOldEvents() {
    	removeEventsOlderThan(1, ChronoUnit.SECONDS);
    }
    
    /**
     * Returns true if the record is cached and false otherwise.
     */
    public boolean contains(InvocationRecord record) {
    	// A record is found only if its creation time truncates to the same second it was stored
    	// under, so a changed timestamp makes it look unprocessed.
    	Instant truncatedDate = truncateToSecond(record);
        Set<Long> recordIds = recordsByTime.get(truncatedDate);
        return recordIds != null && recordIds.contains(record.getId());
    }
    
    private Instant truncateToSecond(InvocationRecord record) {
    	// getCreated must not be null here, or this throws.
    	return record.getCreated().truncatedTo(ChronoUnit.SECONDS);
    }
    
}
