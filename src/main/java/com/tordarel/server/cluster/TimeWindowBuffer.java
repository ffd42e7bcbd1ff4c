package com.tordarel.server.cluster;

import com.tordarel.server.facade.api.misc.TimestampedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread-safe buffer of items whose time window never exceeds a specified value.
 */
public class TimeWindowBuffer<T extends TimestampedObject> implements Serializable {

    private static final long serialVersionUID = 2270392574149050046L;

    /**
     * Window value in milliseconds.
     */
    private final long windowMillis;
    
    private final LinkedList<T> items = new LinkedList<T>();
    
    /**
     * Create new time window buffer.
     * 
     * @param windowMillis already normalized window in milliseconds
     */
    public TimeWindowBuffer(long windowMillis) {
    	this.windowMillis = windowMillis;
    }
    
    /**
     * Add given item to the end of the buffer; null items are ignored. Removes all items that are out of time window after
     * given item is added.
     * 
     * @param item new item to be added
     */
    public synchronized void add(T item) {
        if (item == null) {
            return;
        }
        
        items.addLast(item);
        evictExpired();
    }
    
    /**
     * Remove all items out of the time window, from the time point of the last item added.
     * 
     * @return number of items removed
     */
    public synchronized int evictExpired() {
    	int itemsRemoved = 0;
    	
        // The window is measured from the newest item's timestamp, not from the current clock.
        // Items must be added in timestamp order for the head to be the oldest.
        while (!items.isEmpty() &&
        		items.getLast().getTimestamp() - items.getFirst().getTimestamp() > windowMillis) {
        	
        	items.removeFirst();
        	itemsRemoved++;
        }
        
        return itemsRemoved;
    }
    
    /**
     * @return current snapshot of items in the buffer
     */
    public synchronized List<T> snapshot() {
        return new ArrayList<T>(items);
    }
    
    public synchronized int size() {
        return items.size();
    }
}
